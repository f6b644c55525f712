/*
 * Checks that VideoLibraryActivity lists course 13's videos from the stub server and opens
 * VideoActivity on a tap. It also checks that the list falls back to its cache file when the
 * server is gone. Each test clears Globals.videoSections so the list is fetched, not reused from a
 * previous test. open builds the activity from a plain intent, and list waits until the adapter
 * holds the two videos the stub serves.
 */
package com.nornelin.math.four.android.activities;

import static com.nornelin.math.four.android.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ContentInfo;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The video library as MainActivity's menu opens it, for a guest of course 13. */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryActivityTest {
    @Before public void start() throws Exception {
        StubServer.start();
        // videoSections is static; clearing it forces a fresh load in each test.
        Globals.videoSections = null;
        Globals.profile = new SettingsInfo("", 13);
        Globals.token = new ResultInfo("");
    }

    @After public void stop() {
        StubServer.stop();
    }

    private static VideoLibraryActivity open() {
        return Robolectric.buildActivity(VideoLibraryActivity.class, new Intent(Globals.instance, VideoLibraryActivity.class)).setup().get();
    }

    private static ListView list(VideoLibraryActivity library) throws InterruptedException {
        ListView list = library.findViewById(R.id.video_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    private static View row(ListView list, int position) {
        // Builds a row with no recycled view, so each call gets a new view with its own listeners.
        return list.getAdapter().getView(position, null, list);
    }

    @Test public void theServersVideosAreListedAndATapOpensOne() throws Exception {
        VideoLibraryActivity library = open();
        ListView list = list(library);
        assertEquals("So sánh số", ((TextView) row(list, 1).findViewById(R.id.video_item_name)).getText().toString());
        row(list, 1).performClick();
        Intent video = shadowOf(library).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // Row 1 carries video 202 to the player as the serializable video extra.
        assertEquals(202, ((ContentInfo) video.getSerializableExtra("video")).getId());
    }

    @Test public void theCacheFileListsThemWithoutTheServerAndAFailedRefreshKeepsTheList() throws Exception {
        list(open());
        // The first open must have written its list to the cache file before the server stops.
        waitUntil(() -> file("video_math_four13.json").contains("So sánh số"));
        // With the server down, the second open has only the cache file to fill its list from.
        StubServer.stop();
        VideoLibraryActivity library = open();
        ListView list = list(library);
        SwipeRefreshLayout swipe = library.findViewById(R.id.activity_videolibrary_swipe);
        // SwipeRefreshLayout offers no getter for its listener, so reflection reads the private
        // mListener field to fire a refresh directly.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh(); // what a pull-down ends in
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.", toastText());
        // The failed refresh keeps both cached rows.
        assertEquals(2, list.getAdapter().getCount());
    }
}
