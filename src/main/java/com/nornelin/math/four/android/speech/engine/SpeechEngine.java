/*
 * Contract for speech engines: start takes a message and an activity, and stop ends the work.
 */
package com.nornelin.math.four.android.speech.engine;

import android.app.Activity;

public interface SpeechEngine {

	public SpeechEngine start(String message, Activity activity);

	public void stop();
}
