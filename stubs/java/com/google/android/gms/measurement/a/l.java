package com.google.android.gms.measurement.a;

import android.os.Bundle;

/**
 * Stand-in for the measurement SDK's internal initialisation options (no public name; the code
 * calls it l): the bundle the connector builds.
 */
public class l {
    final Bundle options;

    private l(Bundle options) {
        this.options = options;
    }

    public static l a(Bundle options) {
        return new l(options);
    }
}
