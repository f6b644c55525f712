package com.google.firebase.analytics.connector;

import android.os.Bundle;

/** Stand-in for Firebase's AnalyticsConnector interface (not served here). */
public interface AnalyticsConnector {
    void logEvent(String origin, String name, Bundle params);

    void setUserProperty(String origin, String name, Object value);
}
