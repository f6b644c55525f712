package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the connector's internal validation (no public name; the code calls it b). Only
 * Firebase's own SDK origins may log through the connector; events and user properties whose
 * names are reserved for automatic collection are refused, and so are parameters that the
 * measurement SDK sets itself.
 */
public final class b {
    private static final List<String> ORIGINS = Arrays.asList("fcm", "fiam", "fdl", "frc", "crash");
    private static final List<String> RESERVED_PREFIXES = Arrays.asList("firebase_", "google_", "ga_");
    private static final List<String> RESERVED_EVENTS = Arrays.asList(
            "app_clear_data", "app_remove", "app_update", "first_open", "session_start", "user_engagement");
    private static final List<String> RESERVED_PROPERTIES = Arrays.asList("first_open_time", "last_deep_link_referrer");

    private b() {
    }

    /** True for an origin that may log through the connector. */
    public static boolean a(String origin) {
        return origin != null && ORIGINS.contains(origin);
    }

    /** True for an event name that is not reserved, with no reserved parameter names. */
    public static boolean a(String name, Bundle params) {
        if (name == null || name.isEmpty() || reserved(name) || RESERVED_EVENTS.contains(name)) return false;
        for (String key : params.keySet()) {
            if (reserved(key)) return false;
        }
        return true;
    }

    /** True unless a campaign event ("_cmp") comes from an origin that has no campaigns. */
    public static boolean a(String origin, String name, Bundle params) {
        return !"_cmp".equals(name) || "fcm".equals(origin) || "fiam".equals(origin) || "fdl".equals(origin);
    }

    /** True for a user property name that is not reserved and fits in 24 characters. */
    public static boolean a(String origin, String name) {
        return name != null && !name.isEmpty() && name.length() <= 24 && !reserved(name)
                && !RESERVED_PROPERTIES.contains(name);
    }

    private static boolean reserved(String name) {
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
