package com.google.android.gms.measurement.a;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;

/**
 * Stand-in for the measurement SDK's internal service holder (no public name; the code calls it
 * av): one per process, handing out one AppMeasurement. Measurement starts enabled unless the
 * options say data collection is off by default.
 */
public class av {
    private static av instance;
    private final AppMeasurement measurement = new AppMeasurement();

    public static synchronized av a(Context context, l options) {
        if (instance == null) {
            instance = new av();
            instance.measurement.setMeasurementEnabled(
                    options.options.getBoolean("dataCollectionDefaultEnabled", true));
        }
        return instance;
    }

    public AppMeasurement i() {
        return measurement;
    }
}
