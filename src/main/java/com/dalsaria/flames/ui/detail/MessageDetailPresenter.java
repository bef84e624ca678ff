/*
 * Mediates between the detail viewer and the message and app interactors: it loads the locally
 * stored message list, builds download combs, starts app operations and records messages as saved.
 * Stream results are observed on the main thread and returned through viewer callbacks. Observer
 * errors are logged by RxCompatObserver, and a failed save is also reported to the viewer.
 */
package com.dalsaria.flames.ui.detail;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import com.dalsaria.flames.provider.bll.interactor.comb.appcomb.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.comb.message.MessageDataComb;
import com.dalsaria.flames.provider.bll.interactor.contract.AppInteractor;
import com.dalsaria.flames.provider.bll.interactor.contract.MessageInteractor;
import com.dalsaria.flames.provider.bll.interactor.impl.AppInteractorImpl;
import com.dalsaria.flames.provider.bll.interactor.impl.MessageInteractorImpl;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.market.DalviNo;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.support.bridge.compat.RxCompatObserver;
import com.dalsaria.flames.provider.support.bridge.compat.subscriber.RxCompatException;

public class MessageDetailPresenter {

    private MessageDetailContract.IMessageDetailViewer viewer;
    private MessageInteractor messageInteractor = new MessageInteractorImpl();
    private AppInteractor appInteractor = new AppInteractorImpl();

    public MessageDetailPresenter(MessageDetailContract.IMessageDetailViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * The Disposable is dropped, so the load can't be cancelled; an error is only logged and the
     * viewer gets no callback.
     */
    public void requestLocalMessageData() {
        messageInteractor.requestLocalMessageList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxCompatObserver<ALLMessagePageData>() {
                    @Override
                    public void onSubscribeCompat(Disposable d) {

                    }

                    @Override
                    public void onNextCompat(ALLMessagePageData allMessagePageData) {
                        // Called once for each emitted page, on the main thread because of the
                        // observeOn above.
                        viewer.onRequestLocalMessageData(allMessagePageData);
                    }
                });
    }

    /**
     * Type "4" messages offer the market app, so their comb is built from the market's fields.
     */
    public AppDownloadComb requestFormatDownloadComb(MessageData data, DalviNo dalviNo) {
        // Market fields are used only when the message is type "4" and market data exists. A type
        // "4" message with a null dalviNo falls through to its own fields, and in both cases the
        // openid comes from the message.
        if (TextUtil.isEquals("4", data.getType()) && dalviNo != null) {
            return appInteractor.requestFormatDownloadComb(Integer.valueOf(data.getOpenid()),
                    dalviNo.getAppname(),
                    dalviNo.getLitpic(),
                    dalviNo.getAppver(),
                    dalviNo.getLength() == null ? 0L : dalviNo.getLength(),
                    dalviNo.getDownurl(),
                    dalviNo.getBaoming(),
                    dalviNo.getAppcode() == null ? 0 : dalviNo.getAppcode());
        }
        // Null length and appcode default to 0L and 0 in both branches, so a message without size
        // data still yields a comb.
        return appInteractor.requestFormatDownloadComb(Integer.valueOf(data.getOpenid()),
                data.getAppname(),
                data.getLitpic(),
                data.getAppver(),
                data.getLength() == null ? 0L : data.getLength(),
                data.getDownurl(),
                data.getBaoming(),
                data.getAppcode() == null ? 0 : data.getAppcode());
    }

    public void operateApp(MessageDataComb messageDataComb) {
        // A null comb does nothing, so callers may pass an item that has no comb yet.
        if (messageDataComb == null) {
            return;
        }
        appInteractor.autoNetAppOperate(viewer.context(), messageDataComb.getAppDownloadComb());
    }

    public void saveMessageHistory(final MessageData data) {
        // The flag is set before the asynchronous write starts, so the passed object already reads
        // as saved while the write is pending.
        data.setIsSave(true);
        messageInteractor.saveMessageHistory(new MessageHistory(data.getOpenid()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxCompatObserver<MessageHistory>() {
                    @Override
                    public void onSubscribeCompat(Disposable d) {

                    }

                    @Override
                    public void onNextCompat(MessageHistory messageHistory) {
                        // Reports success once per emitted item; if the save emits nothing, the
                        // viewer is not told.
                        viewer.onSaveMessageHistory(data, true);
                    }

                    @Override
                    public void onErrorCompat(RxCompatException e) {
                        // Keeps the base log line before reporting the failure.
                        super.onErrorCompat(e);
                        viewer.onSaveMessageHistory(data, false);
                    }
                });
    }
}
