/*
 * Keeps one process-wide IOExceptionListener behind a lazily created singleton; the listener is
 * null until setListenr stores one, and each call replaces the one before.
 */
package com.dalsaria.blankdoor.downloader.notify;

public class IOExceptionListenManager {
    public IOExceptionListener listenr;
    private static volatile IOExceptionListenManager instance=null;
    private IOExceptionListenManager()
    {

    }
    public IOExceptionListener getListenr() {
        return listenr;
    }

    public static IOExceptionListenManager getInstance()
    {
        if (instance==null)
        {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each building an instance.
            synchronized(IOExceptionListenManager.class)
            {
                if (instance==null)
                {
                    instance=new IOExceptionListenManager();
                }
            }
        }
        return instance;
    }
    public void setListenr(IOExceptionListener listen)
    {
        this.listenr=listen;
    }
}
