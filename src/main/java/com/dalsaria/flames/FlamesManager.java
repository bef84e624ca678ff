/*
 * Entry point of the messaging SDK: it is configured with chained setters and then started with
 * initProvider. initProvider hands the context, channel and device id to ProviderApplication. It
 * also registers a receiver that turns package install and update broadcasts into CarpoEvent posts
 * on RxBus2. getMessageDataList fetches the message list and delivers it, or an error, to a
 * listener on the main thread. setApplicationContext must be called before initProvider, which
 * casts the stored context to Application.
 */
package com.dalsaria.flames;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalsaria.flames.provider.bll.application.ProviderApplication;
import com.dalsaria.flames.provider.bll.application.configuration.carpo.CarpoEvent;
import com.dalsaria.flames.provider.bll.application.configuration.carpo.EmCarpoEventResultType;
import com.dalsaria.flames.provider.bll.application.configuration.carpo.EmCarpoEventType;
import com.dalsaria.flames.provider.bll.application.configuration.message.IFlamesMessageListener;
import com.dalsaria.flames.provider.bll.interactor.impl.MessageInteractorImpl;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.support.bridge.compat.RxCompatObserver;
import com.dalsaria.flames.provider.support.bridge.compat.subscriber.RxCompatException;
import com.dalsaria.flames.provider.support.rxbus.RxBus2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class FlamesManager {

    private static FlamesManager instance;

    private Context context;
    private String channel;
    private String deviceId;

    private FlamesManager() {
    }

    /**
     * Creates the single instance lazily; every caller shares it.
     */
    public static synchronized FlamesManager getInstance() {
        if (instance == null) {
            instance = new FlamesManager();
        }
        return instance;
    }

    /**
     * Keeps the application context, which initProvider later casts to Application.
     */
    public FlamesManager setApplicationContext(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public FlamesManager setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public FlamesManager setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public void initProvider() {
        // The values are passed as stored, so channel and device id are still null if their
        // setters were never called.
        ProviderApplication.getInstance().init((Application) context, channel, deviceId);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry the package as a package: data uri, so without this scheme the
        // filter would match none of them.
        filter.addDataScheme("package");
        // Each call to initProvider registers another receiver, so after a second call every
        // broadcast posts its event twice.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The package name is the uri's scheme-specific part, e.g. com.example.app from
                // package:com.example.app; it is null when the intent has no data.
                String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
                // An update is reported once, as UPDATE from PACKAGE_REPLACED. A PACKAGE_ADDED
                // with EXTRA_REPLACING true is skipped, so only a fresh install posts INSTALL.
                if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                    RxBus2.get().post(new CarpoEvent(packageName, EmCarpoEventType.UPDATE, EmCarpoEventResultType.SUCCESS));
                } else if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // an update also sends PACKAGE_ADDED with EXTRA_REPLACING, then PACKAGE_REPLACED
                    RxBus2.get().post(new CarpoEvent(packageName, EmCarpoEventType.INSTALL, EmCarpoEventResultType.SUCCESS));
                }
            }
        }, filter);
    }

    /**
     * Builds a new interactor for each call and delivers both results and errors on the main
     * thread. The Disposable is not kept, so the request cannot be cancelled from here.
     */
    public void getMessageDataList(final IFlamesMessageListener listener) {
        new MessageInteractorImpl().requestNetMessageList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxCompatObserver<ALLMessagePageData>() {
                    @Override
                    public void onSubscribeCompat(Disposable d) {

                    }

                    @Override
                    public void onNextCompat(ALLMessagePageData allMessagePageData) {
                        listener.onRequestAllMessage(allMessagePageData);
                    }

                    @Override
                    public void onErrorCompat(RxCompatException e) {
                        // The base handler runs first, then the listener is told; the error itself
                        // is not passed to the listener.
                        super.onErrorCompat(e);
                        listener.onRequestAllMessageError();
                    }
                });
    }
}
