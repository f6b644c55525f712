package com.nornelin.math.four.android.callback;

/**
 * Interface for result delivery
 */

public interface StringArrayCallback {
    /**
     * Receives a string array result once an operation completes.
     */
    public void deliver(String[] result);
}
