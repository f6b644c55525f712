/*
 * Plays videos in VideoActivity as the library and a section's lecture list open it.
 * ShadowMediaPlayer reports every source as a 2-second clip, and the stub server serves the file.
 * Before each test the cached video sections are dropped and a guest of course 13 is set in
 * Globals; signedIn replaces the guest with the seeded user where a report is needed.
 * WalletActivityTest imports the static helpers fromLibrary, signedIn, send, lectureVideo and
 * watchLectureVideo, so their behaviour is part of that file's setup too.
 */
package com.nornelin.math.four.android.activities;

import static com.nornelin.math.four.android.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.data.ContentInfo;
import com.nornelin.math.four.android.data.Lecture;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** The player as the video library and a section's video lecture open it; the clip lasts 2 s. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Where the player stores course 13's downloaded clip; the tests compare it with the stub's
     * file and look beside it for files that must not appear.
     */
    private static final File CLIP = new File(Globals.instance.getFilesDir(), "unzipped/data/13/video/clip.mp4");

    @Before public void start() throws Exception {
        StubServer.start();
        // MediaInfo(2000, 0) gives a duration of 2000 ms and no preparation delay, so preparing
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Globals.videoSections = null;
        Globals.profile = new SettingsInfo("", 13);
        Globals.token = new ResultInfo("");
    }

    @After public void stop() {
        StubServer.stop();
    }

    /** The intent the library's tap on its first video gives. */
    static Intent fromLibrary() throws InterruptedException {
        VideoLibraryActivity library = Robolectric.buildActivity(VideoLibraryActivity.class).setup().get();
        // The library fills its list asynchronously; a count of two means the server's list has
        // arrived.
        waitUntil(() -> ((android.widget.ListView) library.findViewById(R.id.video_list)).getCount() == 2);
        android.widget.ListView list = library.findViewById(R.id.video_list);
        // getView builds a fresh row, so the click reaches the listener the adapter attaches.
        list.getAdapter().getView(0, null, list).performClick();
        // The intent is returned without being started; callers build VideoActivity from it
        // themselves.
        return shadowOf(library).getNextStartedActivity();
    }

    private static VideoActivity play(Intent intent) throws InterruptedException {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // Playback begins only after the clip has downloaded, so this also waits for the download.
        waitUntil(video::isPlaying);
        return video;
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test public void aLibraryVideoIsDownloadedThenPlaysUnderTheControls() throws Exception {
        VideoActivity video = play(fromLibrary());
        // The downloaded file has the same byte length as the stub's clip.
        assertEquals(new File("stubs/data/media/13/video/clip.mp4").length(), CLIP.length());
        tap(video, R.id.media_controller_play_pause);
        assertFalse(video.isPlaying());
        SeekBar seek = video.findViewById(R.id.media_controller_seek);
        // The listener is called directly with fromUser true, as a drag would call it, to 1500 ms
        // of the 2000 ms clip.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1500, true); // a drag on the bar
        waitUntil(() -> video.getCurrentPosition() == 1500);
        tap(video, R.id.media_controller_play_pause);
        assertTrue(video.isPlaying());
        tap(video, R.id.media_controller_fullscreen);
        // Fullscreen switches to landscape and hides the info panel; the second tap switches back.
        assertTrue(video.isLandscape());
        assertEquals(View.GONE, video.findViewById(R.id.activity_video_info).getVisibility());
        tap(video, R.id.media_controller_fullscreen);
        assertFalse(video.isLandscape());
        waitUntil(video::isCompleted);
        // A library video has no next lecture, so the next button stays hidden at the end, unlike
        // the guest lecture case below.
        assertEquals(View.GONE, video.findViewById(R.id.video_activity_next_btn).getVisibility());
    }

    @Test public void aDownloadFinishingAfterThePlayerWasRecreatedStillPlays() throws Exception {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, fromLibrary()).setup().get();
        video.surfaceDestroyed(video.videoSurface.getHolder()); // the screen goes away and back while the clip downloads
        video.surfaceCreated(video.videoSurface.getHolder());
        shadowOf(video.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        // Passes only if the player that survived the surface change is the one prepared once the
        // download lands.
        waitUntil(() -> video.findViewById(R.id.activity_video_poster).getVisibility() == View.GONE && video.isPlaying());
    }

    @Test public void aVideoTheServerLacksLeavesNoFileAndOffersARetry() throws Exception {
        Intent intent = fromLibrary();
        ContentInfo gone = (ContentInfo) intent.getSerializableExtra("video");
        // The title carries the video URL as JSON; pointing it at a file the stub server lacks
        // makes the download fail.
        gone.setTitle("{\"VideoUrl\":\"/data/13/video/gone.mp4\"}");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent.putExtra("video", gone)).setup().get();
        waitUntil(() -> video.findViewById(R.id.activity_video_warning).getVisibility() == View.VISIBLE);
        // A failed download must leave no partial file behind.
        assertFalse(new File(CLIP.getParentFile(), "gone.mp4").exists());
        assertFalse(video.isPlaying());
        // Tapping the warning retries: it hides at once and shows again when the second download
        // also fails.
        tap(video, R.id.video_warnning_text);
        assertEquals(View.GONE, video.findViewById(R.id.activity_video_warning).getVisibility());
        waitUntil(() -> video.findViewById(R.id.activity_video_warning).getVisibility() == View.VISIBLE);
        assertFalse(new File(CLIP.getParentFile(), "gone.mp4").exists());
    }

    /** Signs in as the seeded user through LoginActivity. */
    static void signedIn() throws InterruptedException {
        LoginActivity login = login();
        signIn(login, "hocsinh", "matkhau123");
        // The login finishing marks a successful sign-in.
        waitUntil(login::isFinishing);
    }

    /** The body of a request sent the app's way (parameters in the URL), or "" on an error. */
    static String send(int method, String url) throws InterruptedException {
        // A one-element array lets the listeners store the reply; null means no reply yet, and the
        // error path stores "" so the wait always ends.
        String[] body = new String[1];
        Globals.requestQueue.add(new GzipStringRequest(method, url, null, response -> body[0] = response, error -> body[0] = ""));
        waitUntil(() -> body[0] != null);
        return body[0];
    }

    /** Section 102's video lecture, opened as MainActivity and SectionActivity open it, once it plays. */
    static VideoActivity lectureVideo() throws InterruptedException {
        // Set again because WalletActivityTest calls this without this class's @Before.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ContentInfo> sections = new Gson().fromJson(send(Request.Method.GET, "https://apis.mathcourses.example/v1/courses/sections?courseId=13"),
                new TypeToken<List<ContentInfo>>() {}.getType());
        // Index 1 is section 102 in the stub data, and its lecture at index 1 is the video,
        // checked below.
        ContentInfo section = sections.get(1);
        Globals.setCurrentSection(section);
        Lecture lecture = section.getLectures().get(1);
        assertEquals("Video", lecture.getType());
        return play(new Intent(Globals.instance, VideoActivity.class).putExtra("SectionName", section.getName())
                .putExtra("Lecture", lecture).putExtra("SectionImage", section.getImage()));
    }

    /** Plays the video lecture to the end and waits for the report's last step. */
    static VideoActivity watchLectureVideo() throws InterruptedException {
        VideoActivity video = lectureVideo();
        // Waiting on this entry also guarantees the point entry checked by the test below is
        // already in the file.
        waitUntil(() -> file("math_four_user_courses13.json").contains("\"Type\":\"Progress\",\"Key\":102,\"Value\":1"));
        return video;
    }

    @Test public void aLectureVideoPlayedToTheEndPostsItsPointAndTheSectionsProgress() throws Exception {
        signedIn();
        VideoActivity video = watchLectureVideo();
        // The lecture's point, key 1004 with value 1, is in the file alongside the section's
        // progress.
        assertTrue(file("math_four_user_courses13.json").contains("\"Type\":\"Point\",\"Key\":1004,\"Value\":1"));
        tap(video, R.id.video_activity_next_btn);
        // The next button returns RESULT_OK with finishLecture true.
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        assertTrue(shadowOf(video).getResultIntent().getBooleanExtra("finishLecture", false));
    }

    @Test public void aGuestsLectureVideoEndsWithNextAndNoReport() throws Exception {
        VideoActivity video = lectureVideo();
        waitUntil(video::isCompleted);
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_activity_next_btn).getVisibility());
        // A guest's lecture starts nothing and stays open once it completes; only the next button
        // is shown.
        assertNull(shadowOf(video).getNextStartedActivity());
        assertFalse(video.isFinishing());
    }
}
