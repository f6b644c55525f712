/*
 * Handles incoming Firebase messages. onMessageReceived pulls the notification body and a "url"
 * data field, then showMessage decides how to show them. If Globals.activityTracker reports a
 * current activity, the text appears in a snackbar that stays until its single button is tapped;
 * the button opens the link or only dismisses. Otherwise showNotification posts a system
 * notification that launches SplashScreenActivity with the body and url as extras. The static
 * messageReceived flag is set on every message and is only read for logging.
 */
package com.nornelin.math.four.android.services;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.SplashScreenActivity;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static boolean messageReceived = false;

	// Shows the message as a snackbar on the current activity, or as a notification when there is none.
	private void showMessage(String body, final String url) {
		Log.e("MyFirebaseMsgService", "Short lived task is done." + messageReceived);
		Activity activity = Globals.activityTracker.getCurrentActivity();
		if (activity != null) {
			try {
				// The snackbar sits on the activity's decor view, so it overlays that whole
				// screen. The LENGTH_LONG given here is replaced below by LENGTH_INDEFINITE.
				final Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView(), body, Snackbar.LENGTH_LONG);
				Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
				TextView textView = layout.findViewById(R.id.snackbar_text);
				Button btn = layout.findViewById(R.id.snackbar_action);

				textView.setVisibility(View.VISIBLE);
				textView.setLineSpacing(5, 1f);
				textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
				// A link counts as absent when url is null, empty or the literal text "null". For
				// example, url "null" gets the dismiss-only label, and a tap only dismisses.
				final boolean noLink = url == null || Objects.equals(url, "") || Objects.equals(url, "null");
				layout.setBackgroundColor(getResources().getColor(R.color.snackbar_color));
				btn.setText(noLink ? "ẨN" : "XEM");
				btn.setVisibility(View.VISIBLE);
				btn.setTextColor(getResources().getColor(R.color.white));
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!noLink) {
							// Play Store detail links go through Globals.rateApp instead of
							// the raw url.
							if (url.contains("play.google.com/store/apps/details?id")) {
								Globals.rateApp();
							} else {
								Globals.openUrl(url);
							}
						}

						snackbar.dismiss();
					}
				});
				snackbar.show();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("MyFirebaseMsgService", e.getLocalizedMessage());
			}
		} else {
			showNotification(body, url);
		}
	}

	private void showNotification(String body, String url) {
		Log.e("MyFirebaseMsgService", "SendNotify.");
		Intent intent = new Intent(this, SplashScreenActivity.class);
		intent.putExtra("message", body);
		intent.putExtra("url", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each new notification overwrite the extras
		// of the previous pending intent. FLAG_ONE_SHOT lets it fire once.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		//Creating the notification object
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); //get the notification sound

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "math_four")
				.setSmallIcon(R.drawable.splash_icon)
				.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
				.setContentText(body)
				.setAutoCancel(true).setSound(soundUri)
				.setContentIntent(pIntent);

		//notify to android system with the notification
		NotificationManager nManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Android 8 and later show a notification only in a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id matches the "math_four" given to the builder. Creating a channel that
			// already exists with the same id does not duplicate it, so this can run on every
			// call.
			nManager.createNotificationChannel(new NotificationChannel("math_four", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The fixed id 0 makes each new message replace the notification still shown from an
		// earlier one instead of stacking.
		nManager.notify(0, notificationBuilder.build()); //0 as the notification id
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		messageReceived = true;
		Log.e("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
		Log.e("MyFirebaseMsgService", "" + AppUtils.isProcessRunning(getApplicationContext(), "com.nornelin.math.four.android"));
		String id = "" + System.currentTimeMillis();
		String body = null;
		String url = null;
		if (remoteMessage.getNotification() != null) {
			body = remoteMessage.getNotification().getBody();
		}
		if (remoteMessage.getData().size() > 0) {
			Log.e("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
			remoteMessage.getData();
			// getData is a string map, so the JSONObject only wraps it to read "url". When that
			// key is missing, getString throws JSONException, which is logged and leaves url null.
			JSONObject message = new JSONObject(remoteMessage.getData());
			try {
				url = message.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("MyFirebaseMsgService", e.getLocalizedMessage());
			}
		}
		// This runs even when body is still null, as with a data-only message that has no
		// notification part.
		showMessage(body, url);
		Log.e("MyFirebaseMsgService", "" + AppUtils.readTextFile(Globals.instance, "math_four_notify.json"));

		if (remoteMessage.getNotification() != null) {
			Log.e("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.e("MyFirebaseMsgService", String.valueOf(rootIntent.getExtras()));
	}
}
