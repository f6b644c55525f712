/*
 * Exercises the static state in Globals under Robolectric, with Globals.instance as the running
 * Application. The tests cover how the user-data answer splits into course info, wallets and
 * points, and how token expiry follows the Expires field. They also cover saving profile and token
 * to files and reading them back in onCreate, what logout deletes, the subscription check on
 * lectures, and the bulk-download bookkeeping across sections. Every test shares Globals' static
 * fields, so each one sets the fields it reads before acting. File writes run on AsyncTask's
 * serial executor, so a test calls flushWrites before reading a file back.
 */
package com.nornelin.math.four.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.Gson;
import com.nornelin.math.four.android.data.ContentInfo;
import com.nornelin.math.four.android.data.Lecture;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Globals as the running Application: user data, token expiry, saved profile and token, downloads. */
@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {
    /**
     * Builds ResultInfo, SettingsInfo, Lecture and ContentInfo values from JSON text shaped like
     * the server's answers.
     */
    private final Gson gson = new Gson();

    /** saveTextToFile writes on the serial executor: wait until the writes queued so far are done. */
    static void flushWrites() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in the order they were queued, so this
        // latch task runs only after every write queued before it. The 10 s bound turns a stuck
        // write into a failed assertion instead of a hung test.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static String read(String name) throws Exception {
        // Reads the whole file from the app's files directory as UTF-8. A missing file throws, so
        // the test fails rather than comparing against nothing.
        return new String(Files.readAllBytes(new File(Globals.instance.getFilesDir(), name).toPath()), "UTF-8");
    }

    @Test public void loadUserDataSplitsTheAnswerAndNullClearsIt() {
        // One answer carries User, Wallets, UserCourses and Course together. The Point row with
        // Key 11 and Value 30 is what getPoints(11) returns below.
        Globals.loadUserData("{\"User\":{\"Id\":7,\"UserName\":\"lan\",\"CourseId\":13},"
                + "\"Wallets\":[{\"UserId\":7,\"Type\":\"Point\",\"Balance\":40}],"
                + "\"UserCourses\":[{\"Type\":\"Point\",\"Key\":11,\"Value\":30}],\"Course\":{\"Enabled\":true}}");
        assertTrue(Globals.getUserCourseInfo().isValid());
        assertEquals(40, Globals.getWallets().get(0).getBalance());
        assertEquals(30, Globals.getPoints(11));
        assertTrue(Globals.getCourseInfo().getEnabled());

        // The literal JSON null resets every derived value: user course info and course info
        // become null, wallets become an empty list rather than null, and points read 0.
        Globals.loadUserData("null");
        assertNull(Globals.getUserCourseInfo());
        assertTrue(Globals.getWallets().isEmpty());
        assertEquals(0, Globals.getPoints(11));
        assertNull(Globals.getCourseInfo());
    }

    private boolean expiredWith(String expires) {
        // With a null argument the token has no Expires field at all, which is the third case
        // below.
        Globals.token = gson.fromJson(expires == null ? "{\"UserId\":7}"
                : "{\"UserId\":7,\"Expires\":\"" + expires + "\"}", ResultInfo.class);
        return Globals.isTokenExpired();
    }

    @Test public void tokenExpiryFollowsTheExpiresDate() {
        // Dates use the same zone-less pattern as the Expires values in the token JSON. One hour
        // either side of now keeps each case well clear of the comparison boundary.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        assertTrue(expiredWith(format.format(new Date(now - 3600_000))));
        assertFalse(expiredWith(format.format(new Date(now + 3600_000))));
        // A token without an Expires value counts as expired.
        assertTrue(expiredWith(null));
    }

    @Test public void profileAndTokenAreSavedAndReadBackOnStart() throws Exception {
        // This profile JSON has no CourseId, yet the reloaded profile reports 13, so the read on
        // start supplies the course id.
        Globals.profile = gson.fromJson("{\"Id\":7,\"Name\":\"Lan\",\"Email\":\"lan@mail.example\"}", SettingsInfo.class);
        Globals.token = gson.fromJson("{\"Message\":\"abc\",\"UserId\":7,\"Expires\":\"2030-01-01T00:00:00\"}", ResultInfo.class);
        Globals.saveProfile();
        Globals.saveToken();
        // saveProfile and saveToken only queue their writes, so the files are read only after the
        // queue drains.
        flushWrites();
        assertTrue(read("profile_math_four.json").contains("\"Name\":\"Lan\""));
        assertTrue(read("token_math_four.json").contains("\"Message\":\"abc\""));

        // Clearing both fields first proves that the values asserted next come from the files and
        // not from memory left over.
        Globals.profile = null;
        Globals.token = null;
        // Calling onCreate again runs the application's start-up read of the saved profile and
        // token.
        Globals.instance.onCreate();
        assertEquals("Lan", Globals.profile.getName());
        assertEquals(7, Globals.profile.getId());
        assertEquals(13, Globals.profile.getCourseId());
        assertEquals("abc", Globals.token.getMessage());
        assertEquals(7, Globals.token.getUserId());
    }

    @Test public void logoutDeletesTheSavedTokenAndUserCourses() throws Exception {
        AppUtils.saveTextToFile(Globals.instance, "{\"Message\":\"abc\"}", "token_math_four.json");
        // The user-courses file name ends with the course id, 13 here.
        AppUtils.saveTextToFile(Globals.instance, "{}", "math_four_user_courses13.json");
        flushWrites();
        // clearUserData deletes both files, and readTextFile returns null for a missing file. The
        // token also counts as expired afterwards.
        Globals.clearUserData();
        assertNull(AppUtils.readTextFile(Globals.instance, "token_math_four.json"));
        assertNull(AppUtils.readTextFile(Globals.instance, "math_four_user_courses13.json"));
        assertTrue(Globals.isTokenExpired());
    }

    @Test public void aSectionWithAnyVipLectureIsSubscribed() {
        // Each Description is itself a JSON string holding IsSubscription. One true among the two
        // lectures is enough to make the section subscribed.
        List<Lecture> lectures = gson.fromJson("[{\"Description\":\"{\\\"IsSubscription\\\":true}\"},"
                + "{\"Description\":\"{\\\"IsSubscription\\\":false}\"}]", new com.google.gson.reflect.TypeToken<List<Lecture>>(){}.getType());
        // The list is copied into an ArrayList, the type isSubscribed is given.
        assertTrue(Globals.isSubscribed(new ArrayList<>(lectures)));
    }

    @Test public void theLastSectionEndsTheBulkDownloadWhenAnEarlierOneFailed() throws Exception {
        StubServer.start();
        try {
            // The bulk download covers two sections, and 102 is the last one.
            Globals.setSections(gson.fromJson("[{\"Id\":101},{\"Id\":102}]",
                    new com.google.gson.reflect.TypeToken<ArrayList<ContentInfo>>(){}.getType()));
            Globals.setCurrentIndex(1); // section 101 failed, so only 102 is recorded
            Globals.setDownloading(true);
            // Asks for the zip info of section 102 in course 13, with an empty list passed as the
            // last argument.
            Globals.fetchZipInfo(Robolectric.buildActivity(Activity.class).get(), 102, 13, new ArrayList<>());
            // Polls for up to 200 × 50 ms = 10 s. Each round idles the main looper, so response
            // callbacks posted there get to run and can clear isDownloading.
            for (int i = 0; i < 200 && Globals.isDownloading; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(Globals.isDownloading);
            // Only the section that answered adds a zip info, and the failed one adds none.
            assertEquals(1, Globals.getZipInfos().size());
        } finally {
            StubServer.stop();
        }
    }

    @Test public void aFailedSectionDownloadEndsTheBulkDownload() throws Exception {
        // Nothing answers the offline host here, so the zip request fails.
        Globals.setSections(gson.fromJson("[{\"Id\":99,\"Name\":\"Chương 1\"}]",
                new com.google.gson.reflect.TypeToken<ArrayList<ContentInfo>>(){}.getType()));
        // An empty zip-info list keeps entries left by another test out of this run.
        Globals.setZipInfos(new ArrayList<>());
        Globals.setCurrentIndex(0);
        Globals.setDownloading(true);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Id 99 matches the only section set above.
        Globals.downloadSection(activity, 99);
        for (int i = 0; i < 200 && Globals.isDownloading; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(Globals.isDownloading);
        // The section whose download failed stays marked not ready.
        assertFalse(Globals.getSections().get(0).getReady());
    }
}
