/*
 * Drives lecture 1003's video page through the Pages helpers. The first test sets a 5 s media
 * length, waits for playing, compares the downloaded file with the stub server's copy, toggles
 * play and pause, waits for completion and taps Next. The second test only checks that playback
 * starts while the media player shadow follows a real player's state rules.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import android.view.View;

import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.Screens;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/** Lecture 1003's first page: its clip (5 s here) is downloaded, played under the controls, then Next (1 point). */
public class VideoFragmentTest extends Pages {

    @Test public void theDownloadedClipPlaysToTheEndAndNextMovesOnWithItsPoint() throws Exception {
        // Set here because startServer's 100 ms provider runs earlier and would otherwise apply to
        // the clip; it must precede open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        open(1003, 0);
        VideoFragment video = page();
        Screens.waitUntil(video::isPlaying);
        assertEquals(new File("stubs/data/media/13/video/clip.mp4").length(),
                new File(lecture.getFilesDir(), "unzipped/data/13/video/clip.mp4").length());
        // Next stays hidden while the clip plays and is shown only after completion, as the
        // asserts on both sides of the wait check.
        assertEquals(View.GONE, view(R.id.video_next_btn).getVisibility());
        view(R.id.media_controller_play_pause).performClick();
        assertFalse(video.isPlaying());
        view(R.id.media_controller_play_pause).performClick();
        assertTrue(video.isPlaying());
        Screens.waitUntil(video::isCompleted);
        assertEquals(View.VISIBLE, view(R.id.video_next_btn).getVisibility());
        view(R.id.video_next_btn).performClick();
        idle(1000);
        assertTrue(page() instanceof WordChoiceQuestionFragment);
        assertEquals(1, points("points"));
        assertEquals(1, points("pointsTotal"));
    }

    /** With a real player's state checks, the downloaded clip is started once it is prepared. */
    @Test public void theClipStartsOnceThePlayerIsPrepared() throws Exception {
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
            open(1003, 0);
            VideoFragment video = page();
            Screens.waitUntil(video::isPlaying);
            assertEquals(View.GONE, view(R.id.video_next_btn).getVisibility());
        } finally {
            // Cleared in finally so that a failing assert does not leave the setting on for later
            // tests in the JVM.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }
}
