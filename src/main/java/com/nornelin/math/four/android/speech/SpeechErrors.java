/*
 * Turns a SpeechRecognizer error code into a short English text for display, with one case for
 * each listed recognizer constant.
 */
package com.nornelin.math.four.android.speech;

import android.speech.SpeechRecognizer;

public class SpeechErrors {
	public static String getErrorMessage(int error) {
		String message;
		switch (error) {
			case SpeechRecognizer.ERROR_AUDIO:
				message = "Audio recording error";
				break;
			case SpeechRecognizer.ERROR_SERVER:
				message = "error from server";
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				message = "Client side error";
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				message = "No speech input";
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				message = "No match";
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				message = "RecognitionService busy";
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				message = "Insufficient permissions";
				break;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				message = "Network timeout";
				break;
			case SpeechRecognizer.ERROR_NETWORK:
				message = "Network error";
				break;
			// Any code outside the nine listed cases, including ones from newer platform versions,
			// gets this retry prompt, so the method never returns null.
			default:
				message = "Didn't understand, please try again.";
				break;
		}
		return message;
	}
}
