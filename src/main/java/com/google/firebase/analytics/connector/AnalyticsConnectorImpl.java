/*
 * Connects callers to one shared AppMeasurement object: getInstance builds a single connector
 * under a class lock, and logEvent and setUserProperty forward to it only after a chain of static
 * checks passes. For the default app it also subscribes to DataCollectionDefaultChange events,
 * each of which turns measurement on or off on the shared object. It also passes the app's
 * data-collection default in a one-key Bundle when building that object.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.a.av;
import com.google.android.gms.measurement.a.l;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.analytics.connector.internal.b;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The Google Analytics connector. */
public class AnalyticsConnectorImpl implements AnalyticsConnector {

    /**
     * Shared by every FirebaseApp and assigned once. Volatile so that the unlocked read in
     * getInstance sees a fully built connector.
     */
    private static volatile AnalyticsConnector instance;
    /**
     * Created empty in the constructor as a ConcurrentHashMap, so several threads can use it
     * without a lock.
     */
    final Map<String, Object> listeners;
    private final com.google.android.gms.measurement.AppMeasurement appMeasurement;

    /**
     * Initialize an AnalyticsConnector instance.
     *
     * @param appMeasurement com.google.android.gms.measurement.AppMeasurement instance.
     */
    private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
        this.listeners = new ConcurrentHashMap<>();
    }

    /**
     * Retrieve an {@link AnalyticsConnector} instance.
     *
     * @param app {@link FirebaseApp} instance.
     * @param context Application context.
     * @return {@link AnalyticsConnector} instance.
     */
    public static AnalyticsConnector getInstance(
            FirebaseApp app, Context context, Subscriber broker) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(broker);
        Preconditions.checkNotNull(context.getApplicationContext());
        // The unlocked check skips the lock once a connector exists. The second check inside the
        // lock stops two threads that both saw null from building two connectors.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.isDefaultApp()) {
                        // Runnable::run runs the handler on the thread that publishes the event.
                        // The handler takes the same class lock as this block, so a handler on
                        // another thread waits until instance has been assigned below.
                        broker.subscribe(DataCollectionDefaultChange.class,
                                Runnable::run,
                                event -> {
                                    boolean enabled = event.getPayload().enabled;
                                    synchronized (AnalyticsConnectorImpl.class) {
                                        AnalyticsConnectorImpl connector = (AnalyticsConnectorImpl) instance;
                                        connector.appMeasurement.setMeasurementEnabled(enabled);
                                    }
                                });
                        // The bundle gets this key only for the default app; otherwise an empty
                        // bundle is passed on.
                        bundle.putBoolean(
                                "dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    // The measurement object comes from the context and the bundle through av and
                    // l. The constructor throws if the result is null, and instance then stays
                    // null.
                    instance = new AnalyticsConnectorImpl(av.a(context,
                            l.a(bundle)).i());
                }
            }
        }

        return instance;
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        // A null bundle becomes an empty one, so the checks and the logging call never receive
        // null.
        Bundle validatedBundle;
        if (bundle == null) {
            validatedBundle = new Bundle();
        }

        else {
            validatedBundle = bundle;
        }

        // Each of the three checks can end the call silently. The event is logged only when all of
        // them return true, and the caller is not told when it was dropped.
        if (!b.a(origin)) {
            return;
        }

        if (!b.a(name, validatedBundle)) {
            return;
        }

        if (!b.a(origin, name, validatedBundle)) {
            return;
        }

        appMeasurement.logEventInternal(origin, name, validatedBundle);
    }

    @Override
    public void setUserProperty(
            String origin, String name, Object value) {
        // Both checks must return true before the property is set; otherwise the call returns
        // without notice.
        if (!b.a(origin)) {
            return;
        }

        if (!b.a(origin, name)) {
            return;
        }
        appMeasurement.setUserPropertyInternal(origin, name, value);
    }
}
