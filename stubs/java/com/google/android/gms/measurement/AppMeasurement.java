package com.google.android.gms.measurement;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Google Analytics' AppMeasurement (not served here). It sends nothing: each event
 * and user property it is handed is written to the log under the tag "FA", while measurement is
 * enabled.
 */
public class AppMeasurement {
    private boolean enabled = true;

    public void logEventInternal(String origin, String name, Bundle params) {
        if (enabled) Log.i("FA", "event " + origin + " " + name + " " + params);
    }

    public void setUserPropertyInternal(String origin, String name, Object value) {
        if (enabled) Log.i("FA", "user property " + origin + " " + name + "=" + value);
    }

    public void setMeasurementEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
