package com.norradex.chofer.db;

/**
 * A queued post: the full url to call (or a queue marker such as "FinishNewTripActivity") and its
 * url-encoded data. The url is never null, so ServerPostQueue can compare it with equals.
 */
public class PostItem {
    private long id;
    private String url = "";
    private String dataString = "";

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
        this.url = url != null ? url : "";
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }
}
