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

import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.MainActivity;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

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
        Globals.token = new ResultInfo("");
        Globals.profile = new SettingsInfo("", 13);
    }

    /** The home screen as FirstActivity starts it. */
    static MainActivity home() {
        Intent intent = new Intent(Globals.instance, MainActivity.class).putExtra("courseIdFromSplash", 13);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static View cell(Activity activity, int grid, int i) throws InterruptedException {
        RecyclerView view = activity.findViewById(grid);
        waitUntil(() -> view.getLayoutManager().findViewByPosition(i) != null);
        return view.getLayoutManager().findViewByPosition(i);
    }

    static String name(Activity activity, int grid, int i) throws InterruptedException {
        return ((TextView) cell(activity, grid, i).findViewById(R.id.sectionName)).getText().toString();
    }

    /** Taps the home cell's image; returns the section screen started as the tap starts it. */
    static SectionActivity openSection(MainActivity home, int i) throws InterruptedException {
        cell(home, R.id.sectionRecycler, i).findViewById(R.id.sectionImage).performClick();
        return Robolectric.buildActivity(SectionActivity.class, nextStarted(home, 111)).setup().get();
    }

    @Test public void homeShowsTheServersSectionsThenTheCachedOnesWithoutTheServer() throws Exception {
        StubServer.start();
        guest();
        MainActivity home = home();
        assertEquals("Chương 1: Số tự nhiên", name(home, R.id.sectionRecycler, 0));
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.sectionRecycler)).getAdapter().getItemCount());
        assertEquals(0, home.findViewById(R.id.adView).getLayoutParams().height); // no fill
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view_main)).getMenu();
        assertEquals("Đăng nhập", menu.findItem(R.id.nav_login_logout).getTitle().toString());
        assertFalse(menu.findItem(R.id.nav_profile).isVisible());
        waitUntil(() -> file("section_math_four13.json").contains("Chương 3"));

        StubServer.stop();
        MainActivity again = home();
        assertEquals("Chương 2: Phép cộng và phép trừ", name(again, R.id.sectionRecycler, 1));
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
        cell(home, R.id.sectionRecycler, 0);
        assertEquals("Nguyễn Minh An", ((TextView) home.findViewById(R.id.profileName)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.profile_warning).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.vipGroup).getVisibility());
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
        shadowOf(Globals.instance).clearNextStartedActivities(); // the permission request
        for (Object[] action : actions) {
            drawer.openDrawer(Gravity.START, false);
            nav.getMenu().performIdentifierAction((Integer) action[0], 0);
            drawer.closeDrawer(Gravity.START, false); // the close animation's end replays the tap
            Intent[] started = new Intent[1];
            waitUntil(() -> started[0] != null || (started[0] = shadowOf(Globals.instance).getNextStartedActivity()) != null);
            Intent next = started[0];
            String opened = next.getComponent() != null ? next.getComponent().getClassName()
                    : next.getData() != null ? next.getData().toString() : next.getAction();
            assertEquals(action[1], opened);
        }
        assertTrue(home.isFinishing());
        assertNull(Globals.token);
        assertEquals("", file("token_math_four.json"));
        assertEquals("", file("profile_math_four.json"));
    }
}
