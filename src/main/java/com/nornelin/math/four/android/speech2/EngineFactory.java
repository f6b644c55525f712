/*
 * Eagerly created singleton that builds a new engine on each call, a TtsEngine for TEXT_TO_SPEECH
 * and a RecognitionEngine for SPEECH_TO_TEXT, each given the caller's listener.
 */
package com.nornelin.math.four.android.speech2;

import com.nornelin.math.four.android.speech.engine.RecognitionEngine;
import com.nornelin.math.four.android.speech.engine.SpeechEngine;
import com.nornelin.math.four.android.speech.engine.TtsEngine;
import com.nornelin.math.four.android.speech.SpeechResultListener;

public class EngineFactory {

	public enum EngineType {
		TEXT_TO_SPEECH, SPEECH_TO_TEXT
	}

	private static EngineFactory instance = new EngineFactory();

	public static EngineFactory getInstance() {
		return instance;
	}

	private EngineFactory() {
	}

	public SpeechEngine createEngine(EngineType type,
			SpeechResultListener callback) {

		// A null type makes this switch throw NullPointerException rather than return null.
		switch (type) {
		case TEXT_TO_SPEECH: {
			return new TtsEngine(callback);
		}
		case SPEECH_TO_TEXT: {
			return new RecognitionEngine(callback);
		}
		default:
			return null;
		}
	}
}
