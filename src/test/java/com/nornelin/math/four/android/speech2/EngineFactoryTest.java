/*
 * Tests the two engines EngineFactory makes by recording every SpeechResultListener call in heard
 * and comparing the whole list. The text-to-speech engine is started, made ready through the
 * shadow's init listener and finished through its progress listener. The recogniser is started,
 * and its shadow then fires readiness, results and an error.
 */
package com.nornelin.math.four.android.speech2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.nornelin.math.four.android.speech.SpeechResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineFactoryTest {
    /**
     * Kept as strings in call order, so one list assert checks both which callbacks came and in
     * what order.
     */
    private final List<String> heard = new ArrayList<>();
    private final SpeechResultListener listener = new SpeechResultListener() {
        public void onStart() { heard.add("start"); }
        public void onResult(String results) { heard.add("result " + results); }
        public void onError(String error) { heard.add("error " + error); }
        public void onStop() { heard.add("stop"); }
    };

    @Test
    public void textToSpeechSpeaksTheMessageOnceReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EngineFactory.getInstance().createEngine(EngineFactory.EngineType.TEXT_TO_SPEECH, listener)
                .start("Xin chào", activity);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertEquals("Xin chào", tts.getLastSpokenText());
        // Finishing the utterance adds nothing: only onStart reached the listener.
        tts.getUtteranceProgressListener().onDone("MessageId");
        assertEquals(Arrays.asList("start"), heard);
    }

    @Test
    public void recognitionHandsReadinessTheFirstHypothesisAndErrorsToTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EngineFactory.getInstance().createEngine(EngineFactory.EngineType.SPEECH_TO_TEXT, listener)
                .start("Nói đi", activity);
        // Runs anything that start posted to the main looper before the newest recogniser is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("hai cộng ba", "hai công ba")));
        recognizer.triggerOnResults(results);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // ERROR_NO_MATCH reaches onError as "No match", and onStop never arrives in this sequence.
        assertEquals(Arrays.asList("start", "result hai cộng ba", "error No match"), heard);
    }
}
