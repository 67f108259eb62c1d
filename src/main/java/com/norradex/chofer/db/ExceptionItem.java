package com.norradex.chofer.db;

/**
 * A failed request kept by ExceptionDbHelper until it is reported: the url called, the error
 * text and the url-encoded data that was posted.
 */
public class ExceptionItem {
    private long id;
    private String url;
    private String error;
    private String dataString;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }
}
