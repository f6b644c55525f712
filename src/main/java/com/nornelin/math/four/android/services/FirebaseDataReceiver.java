/*
 * Receives broadcast intents and saves one MessageRecord through Globals.saveNotification for each
 * intent whose extras bundle is non-null. The body comes from the "gcm.notification.body" extra
 * and the link from the "url" extra, and each stays an empty string when its extra is missing. The
 * record id is the current time in milliseconds, so two arrivals in the same millisecond share an
 * id.
 */
package com.nornelin.math.four.android.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.data.MessageRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.e("FirebaseService", "I'm in!!! ");
		// Any exception while reading the extras or saving is logged and swallowed, so nothing is
		// rethrown to the broadcast system.
		try {
			if (intent.getExtras() != null) {
				String now = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
				String body = "";
				String url = "";

				if (intent.getExtras().get("gcm.notification.body") != null && intent.getExtras().get("gcm.notification.body") != "") {
					body = intent.getExtras().get("gcm.notification.body").toString();
				}
				if (intent.getExtras().get("url") != null && intent.getExtras().get("url") != "") {
					url = intent.getExtras().get("url").toString();
				}
				String id = "" + System.currentTimeMillis();
				MessageRecord messageRecord = new MessageRecord(id, body, url);
				Globals.saveNotification(messageRecord);
				Log.e("FirebaseService", "xong: " + body + " ::: " + url);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("FirebaseService", e.getLocalizedMessage());
		}
	}


}
