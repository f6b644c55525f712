package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.android:facebook-core), which does
 * not resolve here: activateApp sends no app event.
 */
public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
