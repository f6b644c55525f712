package com.nornelin.math.four.android.data;

/**
 * The fields are public and set directly. Only getters exist, and the defaults are null and 0.
 */
public class StatusInfo {
    public String label;
    public int width;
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
