/*
 * Firebase calls this when the instance ID token changes: it reads the new token, logs it and
 * hands it to sendTokenToServer.
 */
package com.nornelin.math.four.android.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.e("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

		sendTokenToServer(refreshedToken);
	}
	private void sendTokenToServer(String token) {
		// Not implemented; the token is not sent anywhere.
	}
}
