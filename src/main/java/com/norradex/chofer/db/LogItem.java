package com.norradex.chofer.db;

import java.util.Date;

/**
 * One log line: when it was written, its type, the class and function that wrote it, the text
 * and the number of posts pending at that moment. A new item is stamped with the current time,
 * which LogDbHelper.addItem needs.
 */
public class LogItem {
    private long id;
    private Date datetime = new Date();
    private String type;
    private String source;
    private String function;
    private String message;
    private long pending;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getPending() {
        return pending;
    }

    public void setPending(long pending) {
        this.pending = pending;
    }
}
