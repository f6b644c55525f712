/*
 * Plain mutable holder for a count, a total and a long timestamp. Unlike the neighbouring data
 * classes, it has no Gson key names and is not Serializable.
 */
package com.nornelin.math.four.android.data;

public class ProgressInfo {
    public int count;
    public int total;
    public long timestamp;

    /**
     * All three values stay 0 until they are set.
     */
    public ProgressInfo() {
    }

    public ProgressInfo(int count, int total, long timestamp) {
        this.count = count;
        this.total = total;
        this.timestamp = timestamp;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
