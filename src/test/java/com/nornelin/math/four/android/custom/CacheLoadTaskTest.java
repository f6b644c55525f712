/*
 * Checks that CacheLoadTask turns a JSON cache file into a list of ContentInfo sections with their
 * nested lectures. It also checks that an absent file gives an empty list rather than null. The
 * load helper runs the task synchronously and then drains the main looper, so the callback's
 * result is in hand when it returns.
 */
package com.nornelin.math.four.android.custom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.data.ContentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CacheLoadTaskTest {

    private ArrayList<ContentInfo> load(String file) {
        // A one-slot array, because the lambda can only write to an effectively final local.
        final ArrayList<ContentInfo>[] got = new ArrayList[1];
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // As MainActivity runs it: the raw task with the file name.
        CacheLoadTask task = new CacheLoadTask(activity, r -> got[0] = r, true);
        // Runnable::run does the background work on this thread, but the result is posted to the
        // main looper, which the idle call then runs so the callback fills got[0].
        task.executeOnExecutor(Runnable::run, file);
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test public void deliversTheSectionsOfACacheFile() throws Exception {
        // Only the name is passed to load, so the task finds the file in the same files directory
        // that Globals.instance reports here.
        Files.write(new File(Globals.instance.getFilesDir(), "section_math_four13.json").toPath(),
                ("[{\"Id\":1,\"Name\":\"Chương 1\",\"Lectures\":[{\"Id\":11,\"Name\":\"Bài 1\"}]},"
                        + "{\"Id\":2,\"Name\":\"Chương 2\"}]").getBytes("UTF-8"));
        ArrayList<ContentInfo> sections = load("section_math_four13.json");
        assertEquals(2, sections.size());
        assertEquals("Chương 1", sections.get(0).getName());
        assertEquals("Bài 1", sections.get(0).getLectures().get(0).getName());
        assertEquals(2, sections.get(1).getId());
    }

    @Test public void aMissingFileDeliversAnEmptyList() {
        assertTrue(load("video_math_four13.json").isEmpty());
    }
}
