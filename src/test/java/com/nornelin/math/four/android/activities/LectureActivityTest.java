/*
 * Drives the lecture screens end to end against StubServer, signed in through the login screen in
 * @Before. Each tap's started intent is taken with nextStarted and built by hand into the next
 * activity, and results go back up the chain with receiveResult. The tests cover the home grid,
 * the section screen and the lecture pages. They also cover the check point that posts Point and
 * Progress rows, a certificate row, a title edge case and the flash-card bookmark. Assertions read
 * the user courses, wallets, flash cards and request queue that Globals shares across screens.
 */
package com.nornelin.math.four.android.activities;

import static com.nornelin.math.four.android.activities.MainActivityTest.*;
import static com.nornelin.math.four.android.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.MainActivity;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.Achievement;
import com.nornelin.math.four.android.data.Lecture;
import com.nornelin.math.four.android.data.StatusInfo;
import com.nornelin.math.four.android.fragments.ArticleFragment;
import com.nornelin.math.four.android.fragments.CheckPointFragment;
import com.nornelin.math.four.android.fragments.FillQuestionFragment;
import com.nornelin.math.four.android.fragments.FlashCardFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LectureActivityTest {
    /**
     * The home and section screens and the intents that opened them are kept so the first test can
     * hand results back in reverse order: lecture to section, then section to home.
     */
    private MainActivity home;
    private SectionActivity section;
    private Intent toSection, toLecture;

    @Before public void start() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so audio on the
        // pages can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        StubServer.start();
        LoginActivity login = login();
        signIn(login, "hocsinh", "matkhau123");
        waitUntil(login::isFinishing);
    }

    @After public void stop() {
        StubServer.stop();
    }

    static Fragment page(LectureActivity lecture) {
        // The current page is the fragment in frame_layout, which each page change replaces.
        return lecture.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    static void next(LectureActivity lecture, int button) throws InterruptedException {
        // The test waits for the page to enable the button before clicking it.
        waitUntil(() -> page(lecture).getView().findViewById(button).isEnabled());
        page(lecture).getView().findViewById(button).performClick();
    }

    /** The first grid cell's progress bar, as drawn now. */
    private static int progress(Activity activity, int grid) {
        View cell = ((RecyclerView) activity.findViewById(grid)).getLayoutManager().findViewByPosition(0);
        return ((ProgressBar) cell.findViewById(R.id.section_progress_bar)).getProgress();
    }

    static boolean hasRow(String type, int key, int value) {
        // Null user courses mean no rows have been loaded yet, which counts as not found.
        if (Globals.getUserCourses() == null) return false;
        for (StatusInfo row : Globals.getUserCourses()) {
            if (row.getType().equals(type) && row.getKey() == key && row.getValue() == value) return true;
        }
        return false;
    }

    /** Home, its first section, and that section's first lecture, each opened as the tap before it opens it. */
    private LectureActivity openLecture() throws InterruptedException {
        home = home();
        section = openSection(home, 0);
        toSection = section.getIntent();
        cell(section, R.id.recycler_view, 0).findViewById(R.id.sectionImage).performClick();
        // 11411 is the request code the section screen uses to start a lecture.
        toLecture = nextStarted(section, 11411);
        LectureActivity lecture = Robolectric.buildActivity(LectureActivity.class, toLecture).setup().get();
        // The lecture opens on its article page, and the article's next button leads to the flash
        // card.
        waitUntil(() -> page(lecture) instanceof ArticleFragment);
        next(lecture, R.id.aNextButton);
        waitUntil(() -> page(lecture) instanceof FlashCardFragment);
        return lecture;
    }

    @Test public void aLecturesLastPagePostsTheProgressRowsWhichTheHomeGridCounts() throws Exception {
        LectureActivity lecture = openLecture();
        next(lecture, R.id.fcNextButton); // its point: 1
        waitUntil(() -> page(lecture) != null && !(page(lecture) instanceof FlashCardFragment));
        // openPage jumps straight ahead, leaving both question pages unanswered, so the score
        // stays at the flash card's 1 point.
        lecture.openPage(2); // the two question pages, left unanswered
        lecture.openPage(3);
        waitUntil(() -> page(lecture) instanceof CheckPointFragment);
        View checkPoint = page(lecture).getView(); // 1 point of 5: the first tier, locked
        assertEquals("1 / 5", ((TextView) checkPoint.findViewById(R.id.checkPointPoint)).getText().toString());
        assertEquals("Cố gắng thêm nhé!", ((TextView) checkPoint.findViewById(R.id.checkPointDescription)).getText().toString());
        assertFalse(checkPoint.findViewById(R.id.checkPointNext).isEnabled());
        // The check point posts a Point row with key 1001 (this lecture) and value 1, plus a
        // Progress row with key 101 (its section) and one done lecture.
        waitUntil(() -> hasRow("Point", 1001, 1) && hasRow("Progress", 101, 1));

        // Pressing back asks for confirmation. The positive button closes the lecture with
        // finishLecture set in its result.
        lecture.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(lecture::isFinishing);
        assertTrue(shadowOf(lecture).getResultIntent().getBooleanExtra("finishLecture", false));
        // The lecture's result is handed to the section screen as if the lecture had returned to
        // it.
        shadowOf(section).receiveResult(toLecture, Activity.RESULT_OK, shadowOf(lecture).getResultIntent());
        // The section grid's first cell is the finished lecture, and its bar shows 100.
        waitUntil(() -> progress(section, R.id.recycler_view) == 100);
        section.onBackPressed();
        shadowOf(home).receiveResult(toSection, Activity.RESULT_OK, shadowOf(section).getResultIntent());
        waitUntil(() -> progress(home, R.id.sectionRecycler) == 50); // 1 of its 2 lectures
    }

    @Test public void aCertificateCheckPointReachedWithEnoughPointsGivesTheUserTheCertificate() throws Exception {
        SectionActivity chapter = openSection(home(), 0);
        // The section's second cell is lecture 1002.
        cell(chapter, R.id.recycler_view, 1).findViewById(R.id.sectionImage).performClick();
        LectureActivity lecture = Robolectric.buildActivity(LectureActivity.class, nextStarted(chapter, 11411)).setup().get();
        waitUntil(() -> page(lecture) instanceof FillQuestionFragment); // lecture 1002
        lecture.addProgress(4); // the Fill and Matching pages answered right (their own tests answer them)
        List<String> progress = new ArrayList<>(); // the values each chain posts
        // Records the value parameter of each Progress request as it finishes. The regex keeps
        // only the digits after value=.
        Globals.requestQueue.addRequestFinishedListener(r -> {
            if (r.getUrl().contains("type=Progress")) progress.add(r.getUrl().replaceAll(".*[?&]value=(\\d+).*", "$1"));
        });
        lecture.openPage(2);
        waitUntil(() -> page(lecture) instanceof CheckPointFragment);
        assertTrue(page(lecture).getView().findViewById(R.id.checkPointNext).isEnabled());
        // The certificate row has key 1002 (the lecture) and value 10009.
        waitUntil(() -> hasRow("Certificate", 1002, 10009));
        waitUntil(() -> progress.size() == 2); // the point's chain, then the certificate's
        assertEquals(Arrays.asList("1", "1"), progress); // 1 done lecture each time
        Achievement certificate = Globals.getWallets().stream().filter(w -> w.getType().equals("Certificate")).findFirst().get();
        assertEquals(101, certificate.getValue()); // its section, as MyAchievementActivity links it
    }

    @Test public void aTitleEndingWithAColonOpensTheLectureWithAnEmptyTitle() {
        Lecture bare = new Gson().fromJson("{\"Title\":\"Bài 1:\",\"Items\":[]}", Lecture.class);
        LectureActivity lecture = Robolectric.buildActivity(LectureActivity.class,
                new Intent(Globals.instance, LectureActivity.class).putExtra("Lecture", bare)).setup().get();
        // A title whose text ends at its colon gives an empty screen title rather than the whole
        // string.
        assertEquals("", lecture.getTitle().toString());
    }

    /** Taps the star and confirms; returns once the server has answered the Favourite post. */
    private void toggleBookmark(LectureActivity lecture) throws InterruptedException {
        int[] posted = new int[1];
        // Counts the Favourite requests that finish from here on. Each call adds its own listener
        // with its own counter.
        Globals.requestQueue.addRequestFinishedListener(r -> posted[0] += r.getUrl().contains("type=Favourite") ? 1 : 0);
        Dialog before = ShadowDialog.getLatestDialog(); // taps within 2 s of the last one are ignored
        // The test clicks again on every poll until a dialog newer than the one before appears,
        // which gets past taps ignored within 2 s.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before || !lecture.findViewById(R.id.action_bookmark).performClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> posted[0] == 1);
    }

    /** The flash-card bookmarks as a new home screen rebuilds them from the server's Favourite rows. */
    private int storedBookmarks() throws InterruptedException {
        // Waiting for a fresh home screen's first cell gives it time to reload the Favourite rows
        // into the flash-card list.
        cell(home(), R.id.sectionRecycler, 0);
        return Globals.getFlashCards().size();
    }

    @Test public void aFlashCardBookmarkIsStoredAndRemoved() throws Exception {
        LectureActivity lecture = openLecture();
        MenuItem star = ((ActionMenuItemView) lecture.findViewById(R.id.action_bookmark)).getItemData();
        assertTrue(star.isVisible());
        assertEquals("Đánh dấu", star.getTitle().toString());
        toggleBookmark(lecture);
        assertEquals("Bỏ đánh dấu", star.getTitle().toString());
        assertEquals(1, storedBookmarks());
        // The bookmarked card is 10002, the flash card on the lecture's second page.
        assertEquals(10002, Globals.getFlashCards().get(0).getId());

        // A second toggle removes the bookmark: the title switches back and the server's Favourite
        // rows rebuild to none.
        toggleBookmark(lecture);
        assertEquals("Đánh dấu", star.getTitle().toString());
        assertEquals(0, storedBookmarks());
    }
}
