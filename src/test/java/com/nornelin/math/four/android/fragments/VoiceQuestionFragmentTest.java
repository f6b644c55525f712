/*
 * Tests lecture 1005's voice page. listen opens the page, taps the mic and returns the shadow of
 * the newest SpeechRecognizer; the test then feeds that shadow results or an error and checks the
 * hint, Next and the points. Each test calls listen once, directly or through hear, so each opens
 * the lecture afresh.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.nornelin.math.four.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lecture 1005's second page (a VIP lecture, which SectionActivity opens for VIP users): say
 * "Seven times eight is fifty six" (1 point). The mic starts RecognitionEngine's recogniser; the
 * test hands it what it heard, as the recogniser does.
 */
public class VoiceQuestionFragmentTest extends Pages {

    private ShadowSpeechRecognizer listen() throws Exception {
        open(1005, 1);
        assertEquals("Seven times eight is fifty six", ((TextView) view(R.id.vqDescription)).getText().toString());
        view(R.id.vqMic).performClick();
        idle(100);
        assertEquals(lecture.getString(R.string.speech_prompt), ((TextView) view(R.id.vqHint)).getText().toString());
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private void hear(String phrase) throws Exception {
        Bundle results = new Bundle();
        // A single hypothesis. The first test shows that lower case and "fifty-six" for "fifty
        // six" still count as the sentence.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(phrase)));
        listen().triggerOnResults(results);
        assertEquals(phrase, ((TextView) view(R.id.vqHint)).getText().toString());
    }

    @Test public void sayingTheSentenceEarnsThePoint() throws Exception {
        hear("seven times eight is fifty-six");
        check(R.id.vqNextButton, true, 1, 1);
        assertTrue(page() instanceof CheckPointFragment);
    }

    @Test public void anotherSentenceIsWrong() throws Exception {
        // Dropping "six" makes the answer wrong, which earns 0 of the page's 1 point.
        hear("seven times eight is fifty");
        check(R.id.vqNextButton, false, 0, 1);
    }

    @Test public void hearingNothingAsksAgainAndKeepsNextOff() throws Exception {
        // With no match there is nothing to check, so the hint asks again and Next stays off.
        listen().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(lecture.getString(R.string.no_voice), ((TextView) view(R.id.vqHint)).getText().toString());
        assertFalse(view(R.id.vqNextButton).isEnabled());
    }
}
