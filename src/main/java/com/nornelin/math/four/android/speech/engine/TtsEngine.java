/*
 * Speaks one message through Android TextToSpeech and reports to a SpeechResultListener.
 * startSpeaking creates the engine, whose asynchronous init either configures pitch, rate and
 * language and then calls speak, or reports the init failure through onError. speak registers a
 * progress listener that turns the end of the utterance into onStart.
 */
package com.nornelin.math.four.android.speech.engine;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.nornelin.math.four.android.speech.SpeechResultListener;

import java.util.HashMap;
import java.util.Locale;

public class TtsEngine implements SpeechEngine {
	private TextToSpeech tts;
	private SpeechResultListener callback;
	
	public TtsEngine(SpeechResultListener callback) {
		this.callback = callback;
	}
	
	private void speak(final String message) {
		final HashMap<String, String> params = new HashMap<String, String>();
		// Every message is tagged with the same fixed utterance id, so the progress callbacks
		// cannot tell messages apart.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				"MessageId");

		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

			@Override
			public void onDone(String utteranceId) {
				callback.onStart();
			}

			@Override
			public void onError(String utteranceId) {
			}

			@Override
			public void onStart(String utteranceId) {
			}
			
		});
		
		// QUEUE_FLUSH drops anything still queued or playing on this engine before the new message
		// starts.
		tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);
	}
	
	@Override
	public SpeechEngine start (String message, Activity activity) {
		return startSpeaking (message, activity);
	}

	@Override
	public void stop() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
	}
	
	public TtsEngine startSpeaking (final String message, final Activity activity) {
		tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR) {
					// The later Locale.UK call overrides this setting.
					tts.setLanguage(Locale.getDefault());
					
					float pitch = 1.3f; 
					tts.setPitch (pitch);
					
					float speed = 1.0f;
					tts.setSpeechRate (speed);
					
					tts.setLanguage(Locale.UK);
					
					speak (message);
				} else {
					callback.onError("Filed to initilize TTS engine");
				}
			}
		});
		
		return this;
	}

}
