/*
 * Callbacks for a speech session's start, text result, error text and stop.
 */
package com.nornelin.math.four.android.speech;

public interface SpeechResultListener {
	void onStart();
	void onResult(String results);
	void onError(String error);
	void onStop();
}
