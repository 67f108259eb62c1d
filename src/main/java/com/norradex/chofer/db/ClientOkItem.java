package com.norradex.chofer.db;

import java.util.Date;

/**
 * One trip's client confirmation: acceptance, signature, signer name, comments and the trip
 * data shown when it was accepted. A new item is stamped with the current time and holds empty
 * strings, never null, so ClientOkDbHelper can store it and callers can compare the texts with
 * equals("").
 */
public class ClientOkItem {
    private long id;
    private long tripId;
    private Date datetime = new Date();
    private boolean accepted;
    private boolean signed;
    private String signName = "";
    private String comments = "";
    private String acceptedData = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public String getSignName() {
        return signName;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getAcceptedData() {
        return acceptedData;
    }

    public void setAcceptedData(String acceptedData) {
        this.acceptedData = acceptedData;
    }
}
