/*
 * Tests the settings screen's "download all" button for a guest. Without VIP it opens
 * ShopActivity, where a buy keeps the shop open unless `BillingClient.setTestPaid(true)` was
 * called, in which case the shop finishes with RESULT_OK and VIP turns on. With VIP, a tap
 * downloads every section and the zip info file lists counts 101 to 103; a second early tap
 * downloads nothing twice; a reply that is not a list starts nothing; and a run that failed at 0%
 * resumes to 100% on the next tap. Before resets Globals' static state, and After clears the paid
 * flag and stops the server.
 */
package com.nornelin.math.four.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ProgressInfo;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.zip.GZIPOutputStream;

import stubserver.StubServer;

/**
 * "Download all" of the settings screen for a guest, with Globals' sections and zip infos as
 * MainActivity restores them from the cache files, and the shop it opens for a user without VIP.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Set in `openSetting`, so every test calls that first and the other helpers rely on it.
     */
    private SettingActivity setting;

    @Before public void start() throws Exception {
        // A fresh process: no VIP, no download running, the chain at its first section.
        Globals.setEnabled(false);
        // These Globals fields are static, so each one is reset here rather than left from an
        // earlier test.
        Globals.setDownloading(false);
        Globals.setCurrentIndex(0);
        // An empty profile for course 13 and a token with an empty message make up the guest's
        // state.
        Globals.profile = new SettingsInfo("", 13);
        Globals.token = new ResultInfo("");
    }

    @After public void stop() {
        // Clears the paid flag so a purchase from one test does not unlock VIP in the next.
        BillingClient.setTestPaid(false);
        StubServer.stop();
    }

    private void openSetting() {
        // Globals is filled from the cache files before the activity is built, since the screen
        // reads sections and zip infos from Globals.
        Globals.setSections(Globals.loadSections(13));
        Globals.setZipInfos(Globals.loadZipInfo(13));
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private void tapDownloadAll() {
        setting.findViewById(R.id.math8_download_btn).performClick();
    }

    /** Taps "download all" without VIP and buys in the shop it opens; returns the shop. */
    private ShopActivity buyInShop() {
        tapDownloadAll();
        // Without VIP, the tap starts ShopActivity instead of downloading.
        Intent shop = shadowOf(setting).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // The shop is built from the exact intent the settings screen started, so it gets the same
        // extras.
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class, shop).setup().get();
        activity.findViewById(R.id.shop_buy_btn).performClick();
        // Idling handles the billing answer, which is posted to the main looper, before the test
        // inspects the shop.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String text(int id) {
        return ((TextView) setting.findViewById(id)).getText().toString();
    }

    private boolean runEnded() {
        // The progress view turns GONE when a run ends, whether it succeeded or failed.
        return setting.findViewById(R.id.math8_download_progress).getVisibility() == View.GONE;
    }

    @Test public void anUnpaidUserIsSentToTheShopWhichStaysLocked() {
        openSetting();
        ShopActivity shop = buyInShop();
        assertFalse(shop.isFinishing());
        // The shop writes a result message instead of finishing.
        assertFalse(((TextView) shop.findViewById(R.id.shop_result_text)).getText().toString().isEmpty());
        assertFalse(Globals.isEnabled());
        assertFalse(Globals.isDownloading);
    }

    @Test public void afterAPaidAnswerEverySectionIsDownloadedAndListedInTheZipInfoFile() throws Exception {
        // The server is started only in tests that download; the unpaid test makes no requests.
        StubServer.start();
        openSetting();
        BillingClient.setTestPaid(true);
        ShopActivity shop = buyInShop();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        assertTrue(Globals.isEnabled());

        tapDownloadAll();
        // The wait covers both the end of the run and three saved entries, because the file can
        // lag behind the view.
        Screens.waitUntil(() -> runEnded() && Globals.loadZipInfo(13).size() == 3);
        assertEquals("100%", text(R.id.math8_percent));
        assertEquals("Đã tải xong", text(R.id.math8_downloading_text));
        HashSet<Integer> listed = new HashSet<>();
        // Counts go into a set, so the order of the file's entries does not matter.
        for (ProgressInfo info : Globals.loadZipInfo(13)) listed.add(info.getCount());
        assertEquals(new HashSet<>(java.util.Arrays.asList(101, 102, 103)), listed);
    }

    @Test public void aSecondTapBeforeTheSectionListArrivesDownloadsEachSectionOnce() throws Exception {
        StubServer.start();
        openSetting();
        BillingClient.setTestPaid(true);
        buyInShop();
        tapDownloadAll();
        tapDownloadAll(); // the list's reply has not come yet
        Screens.waitUntil(this::runEnded);
        // Three sections, not six, so the second tap did not add the list again.
        assertEquals(3, Globals.getSections().size());
        assertEquals("100%", text(R.id.math8_percent));
    }

    @Test public void aSectionListReplyThatIsNoListStartsNoDownload() throws Exception {
        openSetting();
        BillingClient.setTestPaid(true);
        buyInShop();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The reply is gzip-compressed JSON holding only a Message: an object, not a list of
        // sections.
        try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
            gzip.write("{\"Message\":\"Lỗi máy chủ\"}".getBytes(StandardCharsets.UTF_8));
        }
        // Replaces the queue with one that has no cache and a network answering every request with
        // that body on a single thread, so no server is involved.
        Globals.requestQueue = new RequestQueue(new NoCache(), request -> new NetworkResponse(body.toByteArray()), 1);
        Globals.requestQueue.start();
        int[] answered = new int[1];
        // Counting finished requests gives the test a point at which to stop waiting, since a
        // rejected reply changes nothing on screen.
        Globals.requestQueue.addRequestFinishedListener(request -> answered[0]++);
        tapDownloadAll();
        Screens.waitUntil(() -> answered[0] == 1);
        assertFalse(Globals.isDownloading);
    }

    @Test public void aFailedSectionEndsTheRunAndATapResumesItToTheEnd() throws Exception {
        // Writes the section cache directly, so `openSetting` finds three sections without a
        // server.
        AppUtils.saveTextToFile(RuntimeEnvironment.getApplication(),
                "[{\"Id\":101,\"Name\":\"Chương 1\"},{\"Id\":102,\"Name\":\"Chương 2\"},{\"Id\":103,\"Name\":\"Chương 3\"}]",
                "section_math_four13.json");
        // Waits until the cache file reads back with three entries before the screen loads it.
        Screens.waitUntil(() -> Globals.loadSections(13).size() == 3);
        openSetting();
        BillingClient.setTestPaid(true);
        buyInShop();
        tapDownloadAll(); // the server is down: the first section fails
        Screens.waitUntil(this::runEnded);
        // The first section failed and the run stopped, so no progress was counted.
        assertEquals("0%", text(R.id.math8_percent));

        StubServer.start();
        tapDownloadAll();
        // Right after the tap the progress is visible again, which shows that a new run started
        // rather than the old one being reported as ended.
        assertEquals(View.VISIBLE, setting.findViewById(R.id.math8_download_progress).getVisibility());
        Screens.waitUntil(this::runEnded);
        // The resumed run reaches 100% once the server answers.
        assertEquals("100%", text(R.id.math8_percent));
    }
}
