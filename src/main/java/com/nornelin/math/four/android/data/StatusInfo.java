package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * The fields are public and set directly. Only getters exist, and the defaults are null and 0.
 */
public class StatusInfo {
    @SerializedName("Type")
    public String label;
    @SerializedName("Key")
    public int width;
    @SerializedName("Value")
    public int height;

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public String getLabel() {
        return this.label;
    }
}
