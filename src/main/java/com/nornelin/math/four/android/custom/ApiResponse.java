/*
 * Gson model of the GetOfflineMediaInfo answer, read only through getters. A key missing from the
 * JSON leaves status at 0, which is not the OK value 1, and leaves the strings null.
 */
package com.nornelin.math.four.android.custom;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of GetOfflineMediaInfo: Status 1 means OK, and Date is the zip's build time as
 * "/Date(<ms>)/".
 */
public class ApiResponse {
    @SerializedName("Status")
    private int status;
    @SerializedName("Message")
    private String message;
    @SerializedName("Date")
    private String date;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
