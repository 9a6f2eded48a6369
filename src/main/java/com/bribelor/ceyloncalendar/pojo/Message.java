/*
 * Plain holder for one row of the messages table. The messaging service fills it before insert,
 * and readMessage fills it from a cursor. Nothing is validated, so the text fields may be null
 * when a push lacked a key.
 */
package com.bribelor.ceyloncalendar.pojo;

/**
 * One stored push message; msgIsRead is 1 once it has been opened.
 */
public class Message {

    /**
     * Stays 0 on a message built for insert; addMessage returns the new id instead of setting it
     * here.
     */
    private int msgId;
    private String msgTitle;
    private String msgText;
    private String msgPicUrl;
    /**
     * Already formatted text, stored and shown as is.
     */
    private String msgDate;
    /**
     * Mirrors the is_read column: 0 unread, 1 read.
     */
    private int msgIsRead;

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public String getMsgPicUrl() {
        return msgPicUrl;
    }

    public void setMsgPicUrl(String msgPicUrl) {
        this.msgPicUrl = msgPicUrl;
    }

    public String getMsgDate() {
        return msgDate;
    }

    public void setMsgDate(String msgDate) {
        this.msgDate = msgDate;
    }

    public int getMsgIsRead() {
        return msgIsRead;
    }

    public void setMsgIsRead(int msgIsRead) {
        this.msgIsRead = msgIsRead;
    }
}
