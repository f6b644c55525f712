/*
 * Walks the app's screens in the order they start each other. It builds the launcher activity and
 * prints it. It then repeatedly takes the next intent the current screen started, builds that
 * activity from the intent, lets main-looper work and network answers settle, and prints it. The
 * walk ends once a screen starts nothing further. StubServer stays up for the whole walk and is
 * stopped in the finally block, even when a screen throws.
 */
package com.nornelin.math.four.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornelin.math.four.android.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The start command (README): runs the app from its launcher under Robolectric with the stand-in
 * server up, and prints each screen that opens with its visible texts. Its name keeps it out of
 * the test suite; `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        try {
            Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            print(activity);
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // built once. Only the screen built last is asked, so a screen started by an earlier
            // one after it was left is not followed.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // The screen class is loaded by name from the intent's component, so the intent
                // must name one.
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                // 100 rounds of idling plus a 20 ms sleep give background requests about 2 s to
                // answer and post their callbacks to the main looper.
                for (int i = 0; i < 100; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                print(activity);
            }
        } finally {
            StubServer.stop();
        }
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // The header line gives the activity's simple class name. "(finished)" marks a screen that
        // closed itself, such as a splash that moved on.
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        for (String text : texts) System.out.println("   " + text);
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE skips its whole subtree, because its children are never
        // visited either.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextViews with empty text are left out. Buttons and EditTexts are TextView subclasses,
        // so their texts are collected too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Traversal is depth-first in child order, so the texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
