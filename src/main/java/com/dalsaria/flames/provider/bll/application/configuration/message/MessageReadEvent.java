/*
 * Event carrying a message's openid, the same key MessageData uses.
 */
package com.dalsaria.flames.provider.bll.application.configuration.message;

public class MessageReadEvent {

    private String openid;

    public MessageReadEvent(String openid) {
        this.openid = openid;
    }

    public String getOpenid() {
        return openid;
    }
}
