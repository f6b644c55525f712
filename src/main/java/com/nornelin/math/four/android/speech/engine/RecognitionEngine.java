/*
 * Runs one Android speech recognition pass for US English free-form speech and relays its events
 * to a SpeechResultListener. startRecognizing builds the intent, creates a recognizer with a fresh
 * ResultListener and begins listening. The listener maps readiness to onStart, the start of speech
 * to onStop, errors to onError with text from SpeechErrors, and results to onResult with the first
 * string. Both the error path and the result path call stop first, which cancels and destroys the
 * recognizer before the callback runs.
 */
package com.nornelin.math.four.android.speech.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.nornelin.math.four.android.speech.SpeechErrors;
import com.nornelin.math.four.android.speech.SpeechResultListener;

import java.util.ArrayList;
import java.util.Locale;

public class RecognitionEngine implements SpeechEngine {
	/**
	 * Raw list holding the latest recognition strings, replaced on each onResults.
	 */
	private ArrayList results;
	private SpeechResultListener callback; 
	ResultListener listener;
	SpeechRecognizer recognizer;

	public RecognitionEngine(SpeechResultListener callback) {
		this.callback = callback;
	}
	
	@Override
	public SpeechEngine start (String message, Activity activity) {
		return startRecognizing (message, activity);
	}

	@Override
	public void stop() {
		if (recognizer != null) {
			// Exceptions from cancel or destroy are printed rather than thrown to the listener
			// callbacks that call stop.
			try {
				recognizer.cancel();
				recognizer.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public RecognitionEngine startRecognizing(String message, final Activity activity) {
		final Intent recognizeIntent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		
		recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
				Locale.US.toString());
		recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
				Locale.US.toString());
		recognizeIntent.putExtra(
				RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
				true);

		recognizeIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, message);
		// At most one result is requested, though onResults logs whatever count arrives and passes
		// on only the first.
		recognizeIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		recognizeIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
				activity.getPackageName());

		listener = new ResultListener();
		// Each call makes a new recognizer and listener and overwrites both fields, so stop acts
		// only on the most recent recognizer.
		recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
		recognizer.setRecognitionListener(listener);
		recognizer.startListening(recognizeIntent);
		
		return this;
	} 
	
	class ResultListener implements RecognitionListener {       
		@Override
		public void onBeginningOfSpeech() {
			// The start of speech is reported to the callback as onStop, not as an event of its
			// own.
			callback.onStop();
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onError(int errorCode) {
			stop();
			callback.onError(SpeechErrors.getErrorMessage (errorCode));
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
			callback.onStart();
		}

		@Override
		public void onResults(Bundle results) {        
			String str = new String();
			Log.d("RecognitionListener", "onResults " + results);
			
			RecognitionEngine.this.results = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			
			for (int i = 0; i < RecognitionEngine.this.results.size(); i++) {
				Log.d("RecognitionListener", "result " + RecognitionEngine.this.results.get(i));
				str += RecognitionEngine.this.results.get(i) + "\n";
			}
			
			stop();
			callback.onResult(RecognitionEngine.this.results.get(0).toString());
		}

		@Override 
		public void onRmsChanged(float rmsdB) {
		}
	}
}
