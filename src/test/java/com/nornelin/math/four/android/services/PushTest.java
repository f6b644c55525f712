/*
 * Tests push handling by calling MyFirebaseMessagingService, FirebaseDataReceiver and MyJobService
 * directly. freshTracker registers a new ActivityTracker before each test, so only the activities
 * that test starts decide whether the app is in front. With FirstActivity resumed, a message shows
 * a snackbar whose action opens the link. With it stopped, the message leaves a notification that
 * leads through SplashScreenActivity and FirstActivity to the link. The receiver test polls for
 * the file it writes, and the job test runs the stub server for MainActivity.
 */
package com.nornelin.math.four.android.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.MainActivity;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.FirstActivity;
import com.nornelin.math.four.android.activities.SplashScreenActivity;
import com.nornelin.math.four.android.callback.ActivityTracker;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.StubServer;

/** Push messages and jobs delivered by calling the services as Firebase and the job dispatcher would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String LINK = "https://www.mathapp.example/hoc/bai-moi/";

    @Before
    public void freshTracker() {
        // The tracker is static: a new one, so activities that earlier tests left started don't count.
        Globals.activityTracker = new ActivityTracker();
        // Registering on Globals.instance lets the tracker see every activity that Robolectric
        // starts in this test.
        Globals.instance.registerActivityLifecycleCallbacks(Globals.activityTracker);
    }

    /** Firebase hands the message to the service on a worker thread of its own. */
    private static void deliver(String body, String url) throws InterruptedException {
        // The keys follow a topic message: a notification body under "gcm.notification.body" and a
        // "url" data field.
        Bundle extras = new Bundle();
        extras.putString("from", "/topics/all");
        extras.putString("gcm.notification.body", body);
        extras.putString("url", url);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The worker is joined before the looper is idled, so anything the service posted to the
        // main thread runs before the asserts.
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(extras)));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView snackbarText(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
    }

    private static Intent nextStarted() {
        // Each call takes the next intent off the application's queue of started activities, so
        // repeated calls return later starts.
        return shadowOf(Globals.instance).getNextStartedActivity();
    }

    @Test
    public void aMessageWithTheAppInFrontShowsItsLinkOnTheScreen() throws Exception {
        Activity screen = Robolectric.buildActivity(FirstActivity.class).setup().get();
        deliver("Bài học mới", LINK);
        assertEquals("Bài học mới", snackbarText(screen).getText().toString());
        screen.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        assertEquals(LINK, nextStarted().getDataString());
    }

    @Test
    public void aMessageWithTheAppInTheBackgroundIsANotificationThatOpensTheLauncherWithItsOwnLink() throws Exception {
        // Resumed, then paused and stopped, so no activity of the app is in front when the
        // messages arrive.
        Robolectric.buildActivity(FirstActivity.class).setup().pause().stop();
        // An earlier message's notification is left untapped; the newer one must open its own link.
        deliver("Bài học cũ", "https://www.mathapp.example/hoc/bai-cu/");
        deliver("Bài học mới", LINK);
        NotificationManager manager = (NotificationManager) Globals.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // getSavedIntent gives the intent that the notification's PendingIntent wraps.
        Intent splash = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());

        Activity launcher = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
        Intent first = shadowOf(launcher).getNextStartedActivity();
        Robolectric.buildActivity(FirstActivity.class, first).setup();
        // The splash screen has started FirstActivity with the intent taken above; after 1.5 s of
        // looper time, the next started intent must carry LINK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(LINK, nextStarted().getDataString());
    }

    @Test
    public void theDataReceiverStoresTheMessage() throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("gcm.notification.body", "Bài học mới");
        intent.putExtra("url", LINK);
        new FirebaseDataReceiver().onReceive(Globals.instance, intent);
        // The file is written by an AsyncTask.
        String stored = null;
        // Up to 100 tries 20 ms apart, about 2 s in all. Each try idles the main looper so the
        // task's posted work runs, and the loop stops once the file can be read.
        for (int i = 0; i < 100 && stored == null; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            stored = AppUtils.readTextFile(Globals.instance, "math_four_notify.json");
        }
        assertTrue(stored, stored.contains("\"message\":\"Bài học mới\"") && stored.contains(LINK));
    }

    @Test
    public void aJobShowsItsMessageOnTheHomeScreen() throws Exception {
        // Only this test builds MainActivity, so only it starts the stub server; finally stops the
        // server even when an assert fails.
        StubServer.start();
        try {
            Globals.profile = new SettingsInfo("", 13);
            Globals.token = new ResultInfo("");
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            Bundle extras = new Bundle();
            extras.putString("Message", "Bài học mới");
            extras.putString("url", LINK);
            // The lambda supplies the job's parameters as just the extras bundle.
            Robolectric.setupService(MyJobService.class).onStartJob(() -> extras);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Bài học mới", snackbarText(home).getText().toString());
            home.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
            assertEquals(LINK, shadowOf(home).getNextStartedActivity().getDataString());
        } finally {
            StubServer.stop();
        }
    }
}
