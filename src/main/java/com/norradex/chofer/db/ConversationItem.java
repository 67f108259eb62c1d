/*
 * Plain data holder with no logic: each field has one getter and one setter that store the value
 * as given, with no checks and no copy of the Date.
 */
package com.norradex.chofer.db;

import java.util.Date;

/**
 * One row of the conversation list: the conversation's latest message (its local id, sender,
 * text, attachment type, send time and delivery/read flags) plus the number of unread messages.
 * Filled from a MessageItem by MessageDbHelper.updateConversationItem.
 */
public class ConversationItem {
    /**
     * This row's own id, separate from messageItemId; both stay 0 until set.
     */
    private long id;
    private long messageItemId;
    /**
     * The strings and datetimeSent start as null, not empty, so readers must handle null until
     * they are filled.
     */
    private String userName;
    private String conversationCode;
    private String conversationTitle;
    private String message;
    private String attachmentType;
    private Date datetimeSent;
    /**
     * Count of unread messages; it starts at 0, so a new item shows nothing unread until set.
     */
    private int unread;
    /**
     * All five flags start as false.
     */
    private boolean itsFromMe;
    /**
     * The delivery and read flags come in some/all pairs; no setter keeps a pair consistent, so
     * whoever fills the item decides both.
     */
    private boolean receivedSome;
    private boolean receivedAll;
    private boolean readSome;
    private boolean readAll;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMessageItemId() {
        return messageItemId;
    }

    public void setMessageItemId(long messageItemId) {
        this.messageItemId = messageItemId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getConversationCode() {
        return conversationCode;
    }

    public void setConversationCode(String conversationCode) {
        this.conversationCode = conversationCode;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public Date getDatetimeSent() {
        return datetimeSent;
    }

    public void setDatetimeSent(Date datetimeSent) {
        this.datetimeSent = datetimeSent;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public boolean isItsFromMe() {
        return itsFromMe;
    }

    public void setItsFromMe(boolean itsFromMe) {
        this.itsFromMe = itsFromMe;
    }

    public boolean isReceivedSome() {
        return receivedSome;
    }

    public void setReceivedSome(boolean receivedSome) {
        this.receivedSome = receivedSome;
    }

    public boolean isReceivedAll() {
        return receivedAll;
    }

    public void setReceivedAll(boolean receivedAll) {
        this.receivedAll = receivedAll;
    }

    public boolean isReadSome() {
        return readSome;
    }

    public void setReadSome(boolean readSome) {
        this.readSome = readSome;
    }

    public boolean isReadAll() {
        return readAll;
    }

    public void setReadAll(boolean readAll) {
        this.readAll = readAll;
    }
}
