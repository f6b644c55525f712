package com.nornelin.math.four.android.data;

import java.io.Serializable;

public class ResultInfo implements Serializable {
    public String title;
    public String message;
    public int code;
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
