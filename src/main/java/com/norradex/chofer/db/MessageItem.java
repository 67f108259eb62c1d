/*
 * Plain holder with a getter and setter per field and no logic: every rule the class comment
 * states is kept by the code that fills it, not here.
 */
package com.norradex.chofer.db;

import java.util.Date;

/**
 * One chat message as stored by MessageDbHelper. id is the local row id (0 until stored);
 * idMessage and idMessageUser are the server's ids of the message and of its copy for this user;
 * idUser is the sender. attachmentType is "AUDIO" for an audio message, whose file is
 * attachmentName. Dates are null when unknown.
 */
public class MessageItem {
    /**
     * The long ids start at 0 until set.
     */
    private long id;
    private long idMessage;
    private long idMessageUser;
    private long idUser;
    /**
     * Strings and the four Dates start as null; the class comment's null for unknown dates is
     * simply this default.
     */
    private String userName;
    /**
     * Four separate timestamps; setting one never changes another.
     */
    private Date datetime;
    private String conversationCode;
    private String conversationTitle;
    private String message;
    private Date datetimeSent;
    private Date datetimeReceived;
    private Date datetimeRead;
    /**
     * Kept apart from datetimeRead and readSome/readAll: no setter links them, so each must be set
     * on its own.
     */
    private boolean read;
    private boolean itsFromMyTeam;
    /**
     * Compared as text against "AUDIO", so the exact spelling and case matter.
     */
    private String attachmentType;
    private String attachmentName;
    /**
     * Starts false, so a new item reads as not yet downloaded until set.
     */
    private boolean attachmentDownloaded;
    /**
     * Two some/all pairs for delivery and reading; nothing here keeps "all" from being true while
     * "some" is false.
     */
    private boolean receivedSome;
    private boolean receivedAll;
    private boolean readSome;
    private boolean readAll;
    private String sentFrom;
    /**
     * Held as a String, unlike the long ids above.
     */
    private String ongoingIdViaje;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdMessage() {
        return idMessage;
    }

    public void setIdMessage(long idMessage) {
        this.idMessage = idMessage;
    }

    public long getIdMessageUser() {
        return idMessageUser;
    }

    public void setIdMessageUser(long idMessageUser) {
        this.idMessageUser = idMessageUser;
    }

    public long getIdUser() {
        return idUser;
    }

    public void setIdUser(long idUser) {
        this.idUser = idUser;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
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

    public Date getDatetimeSent() {
        return datetimeSent;
    }

    public void setDatetimeSent(Date datetimeSent) {
        this.datetimeSent = datetimeSent;
    }

    public Date getDatetimeReceived() {
        return datetimeReceived;
    }

    public void setDatetimeReceived(Date datetimeReceived) {
        this.datetimeReceived = datetimeReceived;
    }

    public Date getDatetimeRead() {
        return datetimeRead;
    }

    public void setDatetimeRead(Date datetimeRead) {
        this.datetimeRead = datetimeRead;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isItsFromMyTeam() {
        return itsFromMyTeam;
    }

    public void setItsFromMyTeam(boolean itsFromMyTeam) {
        this.itsFromMyTeam = itsFromMyTeam;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public boolean isAttachmentDownloaded() {
        return attachmentDownloaded;
    }

    public void setAttachmentDownloaded(boolean attachmentDownloaded) {
        this.attachmentDownloaded = attachmentDownloaded;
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

    public String getSentFrom() {
        return sentFrom;
    }

    public void setSentFrom(String sentFrom) {
        this.sentFrom = sentFrom;
    }

    public String getOngoingIdViaje() {
        return ongoingIdViaje;
    }

    public void setOngoingIdViaje(String ongoingIdViaje) {
        this.ongoingIdViaje = ongoingIdViaje;
    }
}
