/*
 * Drives MyAchievementActivity against StubServer for a signed-in user. Before each test,
 * `signedIn` runs, and then a point row and a certificate row for course 13 are posted through
 * `send`, so the screen has something to fetch when it opens. `open` builds the activity with
 * courseId 13 and runs it through setup, and `text` reads a TextView's string. Replies come back
 * on network threads, so each test polls with `waitUntil` before asserting. The retry test stops
 * the server first, so the first load fails.
 */
package com.nornelin.math.four.android.activities;

import static com.nornelin.math.four.android.activities.Screens.*;
import static com.nornelin.math.four.android.activities.VideoActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The seeded user's achievements as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class MyAchievementActivityTest {
    @Before public void start() throws Exception {
        StubServer.start();
        // The token is cleared before `signedIn`, so the token read in the loop below is the one
        // this sign-in produced; the loop calls `Globals.token.getMessage()` and depends on it
        // being set.
        Globals.token = null;
        signedIn();
        // 5 points and section 102's certificate, reported as a lecture reports them
        for (String row : new String[]{"type=Point&key=1001&value=5", "type=Certificate&key=1004&value=1"}) {
            // Each row adds its type, key and value as query parameters to the same course 13
            // request, with the token appended last.
            send(Request.Method.POST, "https://apis.courses.example/v1/courses/usercourse?courseId=13&" + row + "&token=" + Globals.token.getMessage());
        }
    }

    @After public void stop() {
        StubServer.stop();
    }

    private static MyAchievementActivity open() {
        return Robolectric.buildActivity(MyAchievementActivity.class,
                new Intent(Globals.instance, MyAchievementActivity.class).putExtra("courseId", 13)).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test public void pointsAndTheEarnedCertificateAreListedAndOpen() throws Exception {
        MyAchievementActivity achievements = open();
        ViewGroup certificates = achievements.findViewById(R.id.cerList);
        // The certificate list fills only after the reply arrives; waiting for exactly one child
        // keeps the text checks from reading an unloaded screen.
        waitUntil(() -> certificates.getChildCount() == 1);
        assertEquals("Nguyễn Minh An", text(achievements, R.id.mName));
        assertEquals("Đạt được 5 điểm", text(achievements, R.id.pointValue));
        assertEquals("1", text(achievements, R.id.certificateNumber));
        assertEquals("Chứng nhận: Chương 2: Phép cộng và phép trừ", text(achievements, R.id.cerName));
        // A click on the only certificate row is expected to start an ACTION_VIEW intent whose URL
        // carries userId=1 and sectionId=102, not to open another activity.
        certificates.getChildAt(0).performClick();
        Intent link = shadowOf(achievements).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://learning.example/hoc/course/certificate?userId=1&sectionId=102", link.getDataString());
        achievements.findViewById(R.id.mAvatar).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(achievements).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void aTapOnTheWarningRetriesAfterANetworkError() throws Exception {
        // Stopping the server before the screen opens makes its first load fail, and that failure
        // is what shows the warning.
        StubServer.stop();
        MyAchievementActivity achievements = open();
        View warning = achievements.findViewById(R.id.achieve_warning_text);
        waitUntil(() -> warning.getVisibility() == View.VISIBLE);
        StubServer.start(); // a fresh server: the user has earned nothing there
        // The tap on the warning triggers the reload. The test waits for the scroll view, not the
        // list, because an empty result adds no certificate rows to wait on.
        warning.performClick();
        waitUntil(() -> achievements.findViewById(R.id.mScrollView).getVisibility() == View.VISIBLE);
        assertEquals("Bạn chưa đạt được thành tích nào.", text(achievements, R.id.empty_text));
        assertEquals("0", text(achievements, R.id.certificateNumber));
    }
}
