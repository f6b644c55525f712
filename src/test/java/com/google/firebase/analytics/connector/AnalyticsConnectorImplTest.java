/*
 * Robolectric test of AnalyticsConnectorImpl's filtering. It sends a mix of allowed and rejected
 * events and user properties, then counts the messages logged under the tag "FA". It then fires
 * the data-collection switch through the captured handler and shows that later events are dropped.
 */
package com.google.firebase.analytics.connector;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorImplTest {

    /**
     * Messages under the "FA" tag only, in logged order, collected fresh on each call.
     */
    private static List<String> logged() {
        return ShadowLog.getLogsForTag("FA").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void validatesEventsAndPropertiesAndFollowsTheDataCollectionSwitch() {
        List<EventHandler<DataCollectionDefaultChange>> handlers = new ArrayList<>();
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(
                new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, true), RuntimeEnvironment.getApplication(),
                new com.google.firebase.events.Subscriber() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> void subscribe(Class<T> type, java.util.concurrent.Executor executor,
                                              EventHandler<? super T> handler) {
                        handlers.add((EventHandler<DataCollectionDefaultChange>) handler);
                    }
                });
        Bundle params = new Bundle();
        params.putString("campaign", "week1");
        connector.logEvent("fcm", "_cmp", params);           // a Firebase origin: logged
        connector.logEvent("app", "_cmp", params);           // not an SDK origin: dropped
        connector.logEvent("frc", "_cmp", params);           // campaign from an origin without campaigns
        connector.logEvent("fcm", "first_open", null);       // reserved event name
        Bundle reserved = new Bundle();
        reserved.putString("firebase_id", "x");
        connector.logEvent("fiam", "lesson_done", reserved); // reserved parameter name
        connector.setUserProperty("fcm", "grade", "4");
        connector.setUserProperty("fcm", "google_id", "1");  // reserved property name
        // Of the seven calls, only the first event and the grade property reach the log.
        assertEquals(2, logged().size());
        assertTrue(logged().get(0).startsWith("event fcm _cmp"));
        assertEquals("user property fcm grade=4", logged().get(1));

        // The connector subscribes exactly once, at construction.
        assertEquals(1, handlers.size());
        // An event carrying false turns data collection off.
        handlers.get(0).handle(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));
        connector.logEvent("fcm", "_cmp", params);
        // The count is still 2, so the same event that passed earlier is now dropped.
        assertEquals(2, logged().size());
    }
}
