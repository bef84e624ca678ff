/*
 * Process-wide holder of the application, channel and device id given to init. The getters return
 * null until init runs, and a later init overwrites all three.
 */
package com.dalsaria.flames.provider.bll.application;

import android.app.Application;

public class ProviderApplication {

    private static ProviderApplication instance;

    private Application application;
    private String channel;
    private String deviceEid;

    private ProviderApplication() {
    }

    public static synchronized ProviderApplication getInstance() {
        if (instance == null) {
            instance = new ProviderApplication();
        }
        return instance;
    }

    /**
     * The device id is stored as deviceEid and read back through getDeviceEid.
     */
    public void init(Application application, String channel, String deviceId) {
        this.application = application;
        this.channel = channel;
        this.deviceEid = deviceId;
    }

    public Application getApplication() {
        return application;
    }

    public String getChannel() {
        return channel;
    }

    public String getDeviceEid() {
        return deviceEid;
    }
}
