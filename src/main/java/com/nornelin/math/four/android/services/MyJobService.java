/*
 * Runs a scheduled JobDispatcher job that shows the job's "Message" extra as a snackbar on
 * MainActivity. It acts only when AppUtils.isProcessRunning reports the app's package process and
 * that extra is present. The button sends a Play Store detail link to Globals.rateApp, opens any
 * other link with an ACTION_VIEW intent, and dismisses the snackbar in every case. All work is
 * done inside onStartJob, which returns false to report the job finished.
 */
package com.nornelin.math.four.android.services;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.MainActivity;
import com.nornelin.math.four.android.R;

public class MyJobService extends JobService {
	@Override
	public boolean onStartJob(final JobParameters jobParameters) {
		Log.e("MyJobService", "Performing long running task in scheduled job");
		Bundle data = jobParameters.getExtras();
		if (AppUtils.isProcessRunning(getApplicationContext(), "com.nornelin.math.four.android")) {
			if (data != null && data.getString("Message") != null) {
				Log.e("MyJobService", "Message # null");
				// The link comes from the "url" extra, and only a null value counts as no link
				// here; an empty string still gets the open-link behaviour.
				final String url = data.getString("url");
				// MainActivity.instance must be set when this runs, because the snackbar is
				// anchored to its decor view and the view intent is started from it.
				final Snackbar snackbar = Snackbar.make(MainActivity.instance.getWindow().getDecorView(), "" + data.getString("Message"), Snackbar.LENGTH_LONG);
				Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
				TextView textView = layout.findViewById(R.id.snackbar_text);
				Button btn = layout.findViewById(R.id.snackbar_action);

				textView.setVisibility(View.VISIBLE);
				snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
				layout.setBackgroundColor(getResources().getColor(R.color.snackbar_color));
				btn.setText(url != null ? "XEM" : "ẨN");
				btn.setVisibility(View.VISIBLE);
				btn.setTextColor(getResources().getColor(R.color.white));
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (url != null) {
							if (url.contains("play.google.com/store/apps/details?id")) {
								Globals.rateApp();
							} else {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								MainActivity.instance.startActivity(i);
							}
						}
						snackbar.dismiss();
					}
				});
				snackbar.show();
			}
		}
		return false;
	}
	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// Returning false tells the dispatcher not to retry the job when it is stopped.
		return false;
	}
}
