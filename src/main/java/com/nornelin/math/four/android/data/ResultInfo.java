/*
 * Holds a result that Gson reads from the keys "Title", "Message", "UserId" and "Expires"; expires
 * stays an unparsed string.
 */
package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResultInfo implements Serializable {
    @SerializedName("Title")
    public String title;
    @SerializedName("Message")
    public String message;
    @SerializedName("UserId")
    public int userId;
    @SerializedName("Expires")
    public String expires; 

    /**
     * Gson uses this constructor when present, so a reply missing "UserId" yields 0, not the -99
     * set by the other constructor.
     */
    public ResultInfo() {
    }

    /**
     * Sets userId to -99 and message to "". The no-argument constructor leaves userId 0 and message
     * null.
     */
    public ResultInfo(String title) {
        this.userId = -99;
        this.title = title;
        this.message = "";
    }

    public String getMessage() {
        return this.message;
    }

    public int getUserId() {
        return this.userId;
    }

    public String getExpires() {
        return this.expires;
    }
}
