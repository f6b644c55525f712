/*
 * Wraps the platform TextToSpeech engine. init creates the engine with a slower rate and a higher
 * pitch. The engine later calls onInit, which sets US English, marks the helper ready and notifies
 * the TaskCallback. speak queues text only after that, and stop and shutdown pass through when an
 * engine exists.
 */
package com.nornelin.math.four.android.custom;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.nornelin.math.four.android.callback.TaskCallback;

import java.util.Locale;

public class TextToSpeechHelper {
    private TextToSpeech tts = null;
    private boolean ready = false;
    private TaskCallback listener ;

    private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {

        @Override
        public void onInit(int status) {
            // On failure ready stays false, so speak only logs and the listener is never called.
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.US);
                ready = true;
                listener.onReady();
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("error", "This Language is not supported");
                    tts.setLanguage(Locale.US);
                }
            } else
                Log.e("error", "Initialization Failed!");
        }

    };

    public void shutdown(){
        if (tts != null)
            tts.shutdown();
    }

    public void init (Context ctx, TaskCallback listener){
        try {
            tts = new TextToSpeech(ctx, initListener);
            tts.setSpeechRate(0.8F);
            tts.setPitch(1.1F);
            this.listener = listener ;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void speak(String text) {
        if (ready) {
            // QUEUE_ADD plays the text after any utterance already queued rather than interrupting
            // it.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null);
        } else {
            Log.e("error", "TTS Not Initialized");
        }
    }

    public void stop(){
        if (tts != null)
            tts.stop();
    }


}
