package com.dalsaria.flames.provider.bll.interactor.contract;

import b.a.n;

import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;

public interface MessageInteractor {

    /**
     * 从网络加载消息列表数据，并缓存到本地
     */
    n<ALLMessagePageData> requestNetMessageList();

    n<MessageHistory> saveMessageHistory(MessageHistory messageHistory);

    /**
     * 从本地缓存加载消息列表数据
     */
    n<ALLMessagePageData> requestLocalMessageList();

}
