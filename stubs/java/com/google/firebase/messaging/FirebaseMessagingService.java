// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served): a plain Service.
// A message is delivered by calling onMessageReceived(RemoteMessage) on it, as Firebase would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
