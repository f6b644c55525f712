// Stand-in for Firebase's FirebaseInstanceIdService (not served): a plain Service. A token refresh
// is delivered by calling onTokenRefresh() on it, as Firebase would.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
