/*
 * Value holding one push message's id, text and the url it opens. It has no setters, so changing a
 * message means creating a new record.
 */
package com.nornelin.math.four.android.data;

/**
 * A received push message, kept in the local list math_four_notify.json.
 */
public class MessageRecord {
    private String id;
    private String message;
    private String url;

    public MessageRecord(String id, String message, String url) {
        this.id = id;
        this.message = message;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
