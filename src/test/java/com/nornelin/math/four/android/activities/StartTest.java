/*
 * Covers what a cold start does, both with no one signed in and with a saved profile. Robolectric
 * builds each activity from the intent its predecessor started. The next helper turns the latest
 * started intent into a live activity by its class name, and launch chains it from
 * SplashScreenActivity, so every test walks the launcher's path. The parents' gate test types a
 * birth year on the T9 keypad and answers two dialogs. It then feeds the gate's result back to
 * FirstActivity before following on to MainActivity, where sections load from the stub server.
 */
package com.nornelin.math.four.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.MainActivity;
import com.nornelin.math.four.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import stubserver.StubServer;

/** The start from the launcher: first-run choice, the parents' gate, a saved profile, the course picker (logout: MainActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Keypad buttons indexed by the digit they type, so KEYS[d] taps digit d; the array must stay
     * in 0 to 9 order.
     */
    private static final int[] KEYS = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3,
            R.id.t9_key_4, R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};

    @Before public void startServer() throws Exception {
        Globals.token = null; // a fresh process: nothing signed in (statics outlive other tests)
        Globals.profile = null;
        StubServer.start();
    }

    @After public void stopServer() {
        StubServer.stop();
    }

    /** Builds the activity that from started next, as the system would. */
    private static Activity next(Activity from) {
        // Takes the intent off Robolectric's record of started activities, so each one is consumed
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        try {
            // The class is loaded by the component's name, so any of the app's activities can be
            // followed; a name that doesn't load fails the test as an AssertionError.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Activity launch() {
        return next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
    }

    private static int sectionCount(MainActivity main) {
        RecyclerView.Adapter adapter = ((RecyclerView) main.findViewById(R.id.sectionRecycler)).getAdapter();
        // An adapter not set yet counts as zero sections, so waitUntil can poll before the load
        // finishes.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test public void aFirstRunShowsTheTwoChoices() {
        Activity first = launch();
        assertTrue(first instanceof FirstActivity);
        assertEquals(View.VISIBLE, first.findViewById(R.id.childrenBtn).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.parentsBtn).getVisibility());
    }

    @Test public void aGuestThroughTheParentsGateSeesTheServersSections() throws Exception {
        Activity first = launch();
        first.findViewById(R.id.parentsBtn).performClick();
        // Robolectric records a start-for-result in both its lists; the plain entry is discarded
        // on the next line so that next(first) later finds only MainActivity.
        Intent gateIntent = shadowOf(first).getNextStartedActivityForResult().intent;
        shadowOf(first).getNextStartedActivity();
        ParentsActivity gate = Robolectric.buildActivity(ParentsActivity.class, gateIntent).setup().get();
        // A year 35 years before the current one, typed digit by digit; a digit's char minus '0'
        // indexes KEYS, so '9' taps t9_key_9.
        for (char digit : String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 35).toCharArray()) {
            gate.findViewById(KEYS[digit - '0']).performClick();
        }
        for (int answer = 0; answer < 2; answer++) { // confirm the year, then "learn now"
            // Each dialog appears through the main looper, so the looper is idled before the
            // latest dialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Lets the gate finish so that its result code and intent are set before they are handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(first).receiveResult(gateIntent, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());

        MainActivity main = (MainActivity) next(first);
        Screens.waitUntil(() -> sectionCount(main) == 3);
        RecyclerView grid = main.findViewById(R.id.sectionRecycler);
        // Measuring and laying out the grid creates its row views, so getChildAt(0) has a first
        // row to read.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        assertEquals("Chương 1: Số tự nhiên", ((TextView) grid.getChildAt(0).findViewById(R.id.sectionName)).getText().toString());
        assertEquals(-99, Globals.token.getUserId());
    }

    @Test public void theCoursePickersMathButtonOpensTheHomeOnCourse13() throws Exception {
        Globals.profile = new com.nornelin.math.four.android.data.SettingsInfo("", 13); // a guest
        Globals.token = new com.nornelin.math.four.android.data.ResultInfo("");
        CourseActivity picker = Robolectric.buildActivity(CourseActivity.class).setup().get();
        picker.findViewById(R.id.math_13_btn).performClick(); // before its zoom-in: ignored
        assertNull(shadowOf(picker).getNextStartedActivity());
        // Advances the main looper's clock past the 700 ms zoom-in, after which the same tap is
        // handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        picker.findViewById(R.id.math_13_btn).performClick();
        assertTrue(picker.isFinishing());
        MainActivity main = (MainActivity) next(picker);
        // The chosen course reaches MainActivity as the courseIdFromSplash extra.
        assertEquals(13, main.getIntent().getIntExtra("courseIdFromSplash", 0));
        Screens.waitUntil(() -> sectionCount(main) == 3);
        assertEquals(main.getString(R.string.math_13), main.getTitle().toString());
    }

    @Test public void aSavedProfileGoesStraightToTheHomeScreen() {
        Globals.profile = new com.nornelin.math.four.android.data.SettingsInfo("", 13);
        // Both profile and token are saved here, as a returning user would have them; the next
        // test saves only the profile.
        Globals.saveProfile();
        Globals.token = new com.nornelin.math.four.android.data.ResultInfo("");
        Globals.saveToken();
        Activity first = launch();
        assertTrue(first.isFinishing());
        assertTrue(next(first) instanceof MainActivity);
    }

    @Test public void aSavedProfileTaggedGoFromMainOpensOnlyTheHomeScreen() {
        Globals.profile = new com.nornelin.math.four.android.data.SettingsInfo("", 13);
        Globals.saveProfile();
        // The GoFrom extra set to Main marks FirstActivity as reached from MainActivity rather
        // than from the launcher.
        Activity first = Robolectric.buildActivity(FirstActivity.class,
                new Intent(Globals.instance, FirstActivity.class).putExtra("GoFrom", "Main")).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(first).getNextStartedActivity()); // no parents' gate whose result nobody reads
    }
}
