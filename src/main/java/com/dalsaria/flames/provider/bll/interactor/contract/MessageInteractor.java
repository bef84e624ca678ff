/*
 * Declares loading the message list from the network or from a local cache, and saving a
 * MessageHistory record, each returned as an RxJava Observable.
 */
package com.dalsaria.flames.provider.bll.interactor.contract;

import io.reactivex.Observable;

import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;

public interface MessageInteractor {

    /**
     * 从网络加载消息列表数据，并缓存到本地
     */
    Observable<ALLMessagePageData> requestNetMessageList();

    Observable<MessageHistory> saveMessageHistory(MessageHistory messageHistory);

    /**
     * 从本地缓存加载消息列表数据
     */
    Observable<ALLMessagePageData> requestLocalMessageList();

}
