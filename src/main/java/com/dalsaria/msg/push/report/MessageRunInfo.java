/*
 * Serializable holder for the message ID and ctype that MessageReporter.reportMessage reads when
 * it builds its request. msgType and installType have no setters here, so toString always prints
 * them as null.
 */
package com.dalsaria.msg.push.report;

import java.io.Serializable;

public class MessageRunInfo implements Serializable {

    private String msgId;
    private String msgType;
    private String installType;
    private String ctype;

    public MessageRunInfo() {
    }

    public String getMsgId() {
        return this.msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getCtype() {
        // Maps null to "" so the value put into the request map is never null.
        return this.ctype == null ? "" : this.ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public String toString() {
        return "MessageRunInfo{msgid='" + this.msgId + '\'' + ", msgtype='" + this.msgType + '\'' + ", installtype='" + this.installType + '\'' + ", ctype='" + this.ctype + '\'' + '}';
    }
}
