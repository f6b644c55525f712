package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResultInfo implements Serializable {
    @SerializedName("Title")
    public String title;
    @SerializedName("Message")
    public String message;
    @SerializedName("UserId")
    public int code;
    @SerializedName("Expires")
    public String payload; 

    public ResultInfo() {
    }

    /**
     * Sets code to -99 and message to "". The no-argument constructor leaves code 0 and message
     * null.
     */
    public ResultInfo(String title) {
        this.code = -99;
        this.title = title;
        this.message = "";
    }

    public String getMessage() {
        return this.message;
    }

    public int getCode() {
        return this.code;
    }

    public String getPayload() {
        return this.payload;
    }
}
