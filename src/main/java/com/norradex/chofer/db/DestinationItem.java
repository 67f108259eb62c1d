/*
 * Plain holder with one getter and setter per field and no checks; id starts at 0 and the three
 * strings at null until set.
 */
package com.norradex.chofer.db;

/**
 * A message destination: its conversation code, name and the title shown for it.
 */
public class DestinationItem {
    private long id;
    private String code;
    private String name;
    private String title;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
