/*
 * One page of the message reply: the message list plus the market app's DalviNo.
 */
package com.dalsaria.flames.provider.dal.net.http.entity.message;

import com.dalsaria.flames.provider.dal.net.http.entity.market.DalviNo;

import java.util.List;

public class ALLMessagePageData {

    private List<MessageData> messageList;
    private DalviNo dalviNo;

    public List<MessageData> getMessageList() {
        return messageList;
    }

    /**
     * Only the list has a setter, so it is the one part that can be replaced after the page is
     * built.
     */
    public void setMessageList(List<MessageData> messageList) {
        this.messageList = messageList;
    }

    public DalviNo getDalviNo() {
        return dalviNo;
    }
}
