package com.dalsaria.blankdoor.downloader.observer;

import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;

import java.util.Observable;
import java.util.Observer;

/**
 * A base implementation of the {@code Observer} interface.
 * Implementers need only supply the implementation for {@code #onEntryUpdated(DownloadEntry3)}.
 */
public abstract class EntryObserver implements Observer {

    /**
     * <p>
     * Implement this method to handle any changes to an underlying download entry.
     *
     * @param entry The {@code DownloadEntry3} that will have been updated.
     */
    public abstract void onEntryUpdated(DownloadEntry3 entry);

    /**
     * <p>
     * Forwards updates that carry a {@code DownloadEntry3} to {@link #onEntryUpdated(DownloadEntry3)}.
     *
     * @param observable ignored.
     * @param data       the {@code DownloadEntry3} passed along through the {@code notifyObservers()} event.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof DownloadEntry3) {
            onEntryUpdated((DownloadEntry3) data);
        }
    }
}
