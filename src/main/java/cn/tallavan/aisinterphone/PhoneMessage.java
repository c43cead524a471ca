/*
 * A mutable value holder for one chat message: the sender type starts at 0, and the send time and
 * text start as null until they are set.
 */
package cn.tallavan.aisinterphone;

import java.util.Date;

/**
 * One chat message: which side sent it (PhoneMessageAdapter.SENDER_TYPE_*), when, and its text.
 */
public class PhoneMessage {
    private int senderType = 0;
    private Date sendTime = null;
    private String content = null;

    public int getSenderType() {
        return senderType;
    }

    public void setSenderType(int senderType) {
        this.senderType = senderType;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
