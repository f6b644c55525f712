/*
 * Tests the home screen and also holds the helpers that other screen tests import statically.
 * guest and home set up what FirstActivity would, cell waits for a grid position to be laid out
 * and name reads its title, openSection taps a cell and builds the SectionActivity it started, and
 * cacheSections writes a section cache file. The tests cover server sections against the cached
 * copy, every drawer action, reloading the grid on refresh and on a course change, and an
 * unreadable user-courses answer. Only @After stops StubServer, and each test starts it if it
 * needs it.
 */
package com.nornelin.math.four.android.activities;

import static com.nornelin.math.four.android.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.MainActivity;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

import android.support.v4.widget.SwipeRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After public void stop() {
        StubServer.stop();
    }

    /** A guest, as FirstActivity makes one for "learn now". */
    static void guest() {
        // A guest has an empty token message and a profile with an empty name on course 13.
        Globals.token = new ResultInfo("");
        Globals.profile = new SettingsInfo("", 13);
    }

    /** The home screen as FirstActivity starts it. */
    static MainActivity home() {
        // courseIdFromSplash picks course 13. setup runs create, start and resume before the
        // screen is returned.
        Intent intent = new Intent(Globals.instance, MainActivity.class).putExtra("courseIdFromSplash", 13);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static View cell(Activity activity, int grid, int i) throws InterruptedException {
        RecyclerView view = activity.findViewById(grid);
        // A cell exists only once the adapter has data and layout has run, so the helper waits for
        // it.
        waitUntil(() -> view.getLayoutManager().findViewByPosition(i) != null);
        return view.getLayoutManager().findViewByPosition(i);
    }

    static String name(Activity activity, int grid, int i) throws InterruptedException {
        return ((TextView) cell(activity, grid, i).findViewById(R.id.sectionName)).getText().toString();
    }

    /** Taps the home cell's image; returns the section screen started as the tap starts it. */
    static SectionActivity openSection(MainActivity home, int i) throws InterruptedException {
        cell(home, R.id.sectionRecycler, i).findViewById(R.id.sectionImage).performClick();
        // 111 is the request code home uses to start a section screen.
        return Robolectric.buildActivity(SectionActivity.class, nextStarted(home, 111)).setup().get();
    }

    @Test public void homeShowsTheServersSectionsThenTheCachedOnesWithoutTheServer() throws Exception {
        StubServer.start();
        guest();
        MainActivity home = home();
        assertEquals("Chương 1: Số tự nhiên", name(home, R.id.sectionRecycler, 0));
        // The server answers with three sections.
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.sectionRecycler)).getAdapter().getItemCount());
        assertEquals(0, home.findViewById(R.id.adView).getLayoutParams().height); // no fill
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view_main)).getMenu();
        assertEquals("Đăng nhập", menu.findItem(R.id.nav_login_logout).getTitle().toString());
        assertFalse(menu.findItem(R.id.nav_profile).isVisible());
        // The server's answer is saved as section_math_four13.json. Waiting for the third
        // section's name confirms the whole list is written before the server stops.
        waitUntil(() -> file("section_math_four13.json").contains("Chương 3"));

        StubServer.stop();
        // With the server down, the new home screen fills its grid from that cache.
        MainActivity again = home();
        assertEquals("Chương 2: Phép cộng và phép trừ", name(again, R.id.sectionRecycler, 1));
        // The first back press leaves the home screen open, and only the second one finishes it.
        again.onBackPressed();
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test public void everyDrawerActionOpensWhatItNames() throws Exception {
        StubServer.start();
        LoginActivity login = login();
        signIn(login, "hocsinh", "matkhau123");
        waitUntil(login::isFinishing);
        MainActivity home = home();
        // The first grid cell appearing shows the signed-in loads are done before the drawer
        // header is read.
        cell(home, R.id.sectionRecycler, 0);
        assertEquals("Nguyễn Minh An", ((TextView) home.findViewById(R.id.profileName)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.profile_warning).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.vipGroup).getVisibility());
        // Each drawer item is paired with what it should open: a class name for a screen, the URI
        // for a web link, or ACTION_CHOOSER for sharing. The logout item comes last because it
        // finishes home.
        Object[][] actions = {{R.id.nav_score_board, WalletActivity.class.getName()},
                {R.id.nav_achievement, MyAchievementActivity.class.getName()}, {R.id.nav_video, VideoLibraryActivity.class.getName()},
                {R.id.nav_profile, ProfileActivity.class.getName()}, {R.id.nav_setting, SettingActivity.class.getName()},
                {R.id.nav_active, ActiveActivity.class.getName()}, {R.id.nav_shop, ShopActivity.class.getName()},
                {R.id.nav_more, "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"},
                {R.id.nav_support, "https://www.mathapp.example/hoc/hotro/"}, {R.id.nav_share, Intent.ACTION_CHOOSER},
                {R.id.nav_rate, "https://play.google.com/store/apps/details?id=com.nornelin.math.four.android"},
                {R.id.nav_login_logout, FirstActivity.class.getName()}};
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout_main);
        NavigationView nav = home.findViewById(R.id.nav_view_main);
        // Home's own start-up already started a permission request, which would otherwise be read
        // as the first action's result.
        shadowOf(Globals.instance).clearNextStartedActivities(); // the permission request
        for (Object[] action : actions) {
            drawer.openDrawer(Gravity.START, false);
            nav.getMenu().performIdentifierAction((Integer) action[0], 0);
            drawer.closeDrawer(Gravity.START, false); // the close animation's end replays the tap
            Intent[] started = new Intent[1];
            // The array lets the lambda keep the first intent it takes. Once one is taken, the
            // condition no longer asks for another.
            waitUntil(() -> started[0] != null || (started[0] = shadowOf(Globals.instance).getNextStartedActivity()) != null);
            Intent next = started[0];
            // An explicit intent is named by its class, a link by its data URI, and anything else
            // by its action.
            String opened = next.getComponent() != null ? next.getComponent().getClassName()
                    : next.getData() != null ? next.getData().toString() : next.getAction();
            assertEquals(action[1], opened);
        }
        // Logging out finished home, cleared the token and emptied both saved files.
        assertTrue(home.isFinishing());
        assertNull(Globals.token);
        assertEquals("", file("token_math_four.json"));
        assertEquals("", file("profile_math_four.json"));
    }
    static int shown(Activity activity) {
        // The adapter's item count is used rather than laid-out cells, so it counts sections not
        // yet drawn.
        return ((RecyclerView) activity.findViewById(R.id.sectionRecycler)).getAdapter().getItemCount();
    }

    /** A section cache file as the section answer is saved: a list of sections. */
    static void cacheSections(int courseId, String... names) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < names.length; i++) {
            // Ids start at 900, and every section shares one image path.
            json.append(i > 0 ? "," : "").append("{\"Id\":").append(900 + i).append(",\"Name\":\"").append(names[i])
                    .append("\",\"Image\":\"/data/13/img/blue.png\"}");
        }
        AppUtils.saveTextToFile(Globals.instance, json.append("]").toString(), "section_math_four" + courseId + ".json");
        waitUntil(() -> file("section_math_four" + courseId + ".json").contains(names[0]));
    }

    @Test public void theGridShowsEachNewLoadOfSections() throws Exception {
        StubServer.start();
        guest();
        // The stale one-section cache is what home shows first.
        cacheSections(13, "Chương cũ");
        MainActivity home = home();
        assertEquals("Chương cũ", name(home, R.id.sectionRecycler, 0));

        home.fetchSectionsOnline(); // what a pull to refresh runs
        // The server's three sections replace the cached one.
        waitUntil(() -> shown(home) == 3);
        assertEquals("Chương 1: Số tự nhiên", name(home, R.id.sectionRecycler, 0));

        cacheSections(14, "Chương A", "Chương B");
        // Course 14's cache holds two sections, and changing course shows them.
        home.changeCourse(14);
        waitUntil(() -> shown(home) == 2);
        assertEquals("Chương B", name(home, R.id.sectionRecycler, 1));
    }

    @Test public void unreadableUserCoursesKeepTheSavedCopyAndStillShowTheSections() throws Exception {
        // The body is gzipped HTML, which does not parse as JSON.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(body)) {
            out.write("<html>Bảo trì</html>".getBytes("UTF-8"));
        }
        // Every request gets this same body with status 200, so the user-courses answer cannot be
        // read.
        RequestQueue queue = new RequestQueue(new NoCache(), request -> new NetworkResponse(body.toByteArray()));
        queue.start();
        Globals.requestQueue = queue;
        // An expiry far ahead keeps the token from counting as expired, so the user-courses
        // request is made.
        Globals.token = new Gson().fromJson("{\"Message\":\"abc\",\"UserId\":7,\"Expires\":\"2099-01-01T00:00:00\"}", ResultInfo.class);
        Globals.profile = new Gson().fromJson("{\"Id\":7,\"Name\":\"Lan\"}", SettingsInfo.class);
        AppUtils.saveTextToFile(Globals.instance, "{\"User\":{\"Id\":7}}", "math_four_user_courses13.json");
        cacheSections(13, "Chương cũ");
        try {
            MainActivity home = home();
            assertEquals("Chương cũ", name(home, R.id.sectionRecycler, 0));
            // The refresh indicator still stops after the unreadable answer.
            waitUntil(() -> !((SwipeRefreshLayout) home.findViewById(R.id.activity_main_swipe)).isRefreshing());
            // The saved user-courses copy is left exactly as it was written.
            assertEquals("{\"User\":{\"Id\":7}}", file("math_four_user_courses13.json"));
        } finally {
            // The queue's threads are stopped even when an assertion fails.
            queue.stop();
        }
    }
}
