package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which is not served: the
 * kit handed to Fabric.with, and logException, which only logs here instead of reporting.
 */
public class Crashlytics extends Kit<Void> {
    /**
     * Prints only the throwable's toString, without its stack trace.
     */
    public static void logException(Throwable throwable) {
        System.err.println("Crashlytics.logException: " + throwable);
    }
}
