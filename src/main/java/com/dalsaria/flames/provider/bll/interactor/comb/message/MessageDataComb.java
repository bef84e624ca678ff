/*
 * Pairs a MessageData with the AppDownloadComb that describes the app it offers, so the two are
 * passed around together.
 */
package com.dalsaria.flames.provider.bll.interactor.comb.message;

import com.dalsaria.flames.provider.bll.interactor.comb.appcomb.AppDownloadComb;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

/**
 * A message with the state of the app it offers.
 */
public class MessageDataComb {

    private MessageData messageData;
    private AppDownloadComb appDownloadComb;

    /**
     * Both values are kept as given.
     */
    public MessageDataComb(MessageData messageData, AppDownloadComb appDownloadComb) {
        this.messageData = messageData;
        this.appDownloadComb = appDownloadComb;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public AppDownloadComb getAppDownloadComb() {
        return appDownloadComb;
    }
}
