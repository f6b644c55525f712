/*
 * Base class for the question-page tests. Before each test it starts StubServer, fixes media
 * timings and sound sources, and resets the static token and profile; after each test it stops the
 * server. A test calls open first: it reads the course's sections, launches LectureActivity on the
 * lecture, fires the speech engine's init and steps to the page. The page, view, points and check
 * helpers all read the lecture field that open sets, so they work only after it. The tap, find and
 * texts helpers walk view trees by their visible text.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.data.ContentInfo;
import com.nornelin.math.four.android.data.Lecture;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import com.nornelin.math.four.android.activities.Screens;

import stubserver.StubServer;

/**
 * Shared steps of the question page tests: a guest opens a lecture of the stand-in server's course
 * 13 in LectureActivity as SectionActivity starts it, goes to one page and answers it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Pages {
    /**
     * Set by open and null before it; every helper below reads the current page and the counters
     * through it.
     */
    LectureActivity lecture;

    @Before public void startServer() throws Exception {
        StubServer.start();
        // The sounds have no real decoder here: every data source plays as a short clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // A sound is told by where its asset starts in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Globals fields are static and outlive a test, so they are set again before each one; the
        // 13 in the profile matches the courseId that open's sections request sends.
        Globals.token = new ResultInfo("");
        Globals.profile = new SettingsInfo("", 13);
    }

    @After public void stopServer() {
        StubServer.stop();
    }

    /**
     * Advances the main looper in 50 ms steps, sleeping 5 ms of real time between steps so that
     * replies on other threads can post back. idle(1000) runs 20 steps, and a value that is not a
     * multiple of 50 rounds up: idle(120) advances 150 ms.
     */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * Reads the course's sections as MainActivity does, starts LectureActivity on the lecture as
     * SectionActivity.openLecture does, and goes on to the page (0-based) as each page's Next does.
     */
    void open(int lectureId, int page) throws Exception {
        // Stays null until Volley answers; an error stores an empty string, so the wait below ends
        // either way.
        final String[] got = new String[1];
        GzipStringRequest request = new GzipStringRequest(0, "https://api.mathapp.example/v1/courses/sections"
                + "?appId=com.nornelin.math.four.android&type=&courseId=13&token=", null, s -> got[0] = s, e -> got[0] = "");
        // Without this, Volley could answer from its cache instead of asking the stub server.
        request.setShouldCache(false);
        Globals.requestQueue.add(request);
        Screens.waitUntil(() -> got[0] != null);
        List<ContentInfo> sections = new Gson().fromJson(got[0], new TypeToken<List<ContentInfo>>() {}.getType());
        // Every section is scanned. If no lecture has lectureId, the lecture field stays null and
        // page() fails below; if several match, the last one is shown.
        for (ContentInfo section : sections) {
            for (Lecture l : section.getLectures()) {
                if (l.getId() != lectureId) continue;
                Globals.setCurrentSection(section);
                Globals.setCurrentLecture(l);
                Intent intent = new Intent(Globals.instance, LectureActivity.class)
                        .putExtra("SectionName", section.getName()).putExtra("Lecture", l)
                        .putExtra("SectionImage", section.getImage());
                lecture = Robolectric.buildActivity(LectureActivity.class, intent).setup().get();
            }
        }
        // The speech engine reports it is ready, as it does once bound; the lecture shows 2 s later.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // This must come after the activity is built, since the last TextToSpeech instance is the
        // one LectureActivity made; the wait below ends once a fragment sits in frame_layout.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Screens.waitUntil(() -> page() != null);
        // Page 0 is what the lecture shows first; a later page is reached by openPage on the page
        // before it, so open(1003, 2) calls openPage(1) and lands on the third page.
        if (page > 0) lecture.openPage(page - 1);
        idle(1000);
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T page() {
        return (T) lecture.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    View view(int id) {
        return page().getView().findViewById(id);
    }

    /** A point counter of the lecture: "points" (earned) or "pointsTotal". */
    int points(String name) throws Exception {
        // Reads LectureActivity's private int field by reflection; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException and the test fails.
        java.lang.reflect.Field f = LectureActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(lecture);
    }

    /**
     * Taps Next to check the answer and sees the right or wrong popup (its sound, and the note only
     * when wrong), taps Next again and sees the lecture move on with the points it got.
     */
    void check(int nextId, boolean right, int earned, int total) throws Exception {
        assertTrue("Next is enabled", view(nextId).isEnabled());
        view(nextId).performClick();
        idle(1800);
        result(nextId, right, earned, total);
    }

    void result(int nextId, boolean right, int earned, int total) throws Exception {
        // Kept so that the assertNotSame below proves the second tap replaced the fragment.
        Fragment before = page();
        assertEquals(View.VISIBLE, view(R.id.popupLayout).getVisibility());
        String title = ((TextView) view(R.id.popupTitle)).getText().toString();
        assertTrue(title, Arrays.asList(right ? AppUtils.praiseTexts : AppUtils.encouragementTexts).contains(title));
        assertEquals(right ? View.GONE : View.VISIBLE, view(R.id.popupDesc).getVisibility());
        // The expected source is built from the asset's descriptor, offset and length, and
        // startServer's transform reduces it to the offset, so it matches the player's source only
        // when the right or wrong sound was set.
        AssetFileDescriptor sound = lecture.getAssets().openFd(right ? "sounds/right.mp3" : "sounds/wrong.mp3");
        assertEquals(DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength()),
                shadowOf(AppUtils.mediaPlayer).getDataSource());
        assertTrue(view(nextId).isEnabled());
        view(nextId).performClick();
        idle(1500);
        assertNotSame(before, page());
        assertEquals(earned, points("points"));
        assertEquals(total, points("pointsTotal"));
    }

    /** Taps the first shown view under root whose text is the given one (or the tile holding it). */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The loop above climbs from the text to the first ancestor with a click listener, so a
        // label inside a tile clicks the tile.
        v.performClick();
    }

    /**
     * Searches depth first in child order. A view that is not VISIBLE hides its whole subtree, and
     * the first TextView whose text matches exactly wins.
     */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The text of every TextView under a view, in order. */
    static String texts(View v) {
        // A TextView gives its text alone, while a group puts a space after each child's text, so
        // a group holding "a" and "b" gives "a b " and nested groups add more spaces; other views
        // give "".
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
        return b.toString();
    }
}
