/*
 * Runs the bulk download of every section of course 13 and shows how far it has got. When
 * Globals.isEnabled is true, a tap on the download button fetches the section list from the
 * server, or reuses the one already held. The list is handed to Globals, and the download starts
 * at Globals' current index. A two-second timer then redraws the percent, computed as the number
 * of entries in Globals.getZipInfos against the number of sections, until Globals.isDownloading
 * turns false. Reopening the screen while a download runs resumes the polling, and without
 * Globals.isEnabled a tap opens the shop once per resume.
 */
package com.nornelin.math.four.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.data.ContentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingActivity
        extends AppCompatActivity
        implements View.OnClickListener {

    final static String TAG = SettingActivity.class.getSimpleName();
    /**
     * True only between onStart and onStop of an instance. It is static, so it is shared by every
     * instance.
     */
    static boolean isStarted = false;
    private Activity activity;
    private LinearLayout downloadButton;
    private ImageView iconView;
    private TextView percentText;
    private TextView statusText;
    private ProgressBar progressBar;
    private TimerTask refreshTask;
    private Timer refreshTimer;
    private boolean downloadInProgress;
    /**
     * Cleared in onResume, so returning from the shop lets a later tap open it again, while
     * repeated taps before leaving open it only once.
     */
    private boolean shopOpened;
    private Gson gson;
    private ArrayList<ContentInfo> sections;
    /**
     * Last computed value from 0 to 100. Once it reaches 100, further taps start nothing.
     */
    private int percent;

    public SettingActivity() {
        sections = new ArrayList<>();
        percent = 0;
        downloadInProgress = false;
        shopOpened = false;
    }

    /**
     * Sends a GET with the token, the course id, an empty type and the app id. caching is switched
     * off, so every call goes to the network. A null or empty reply is logged and nothing is
     * saved. Any other reply is saved to section_math_four<courseId>.json before it is parsed. If
     * a JSON element fails to parse, the sections read before it are kept.
     */
    public void loadSections(final int courseId) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("token", Globals.token.getMessage());
        parameters.put("courseId", courseId + "");
        parameters.put("type", "");
        parameters.put("appId", "com.example.math.four.android");
        String url = AppUtils.appendQueryParams("https://apis.edu.example/v1/courses/sections", parameters);
        GzipStringRequest stringRequest = new GzipStringRequest(Request.Method.GET, url,
                parameters, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                if (response == null || response.isEmpty()) {
                    Globals.logError(new Exception("GetSections - Offline return: " + response));
                    return; // cancel updating ui
                }
                AppUtils.saveTextToFile(activity, response, "section_math_four" + courseId + ".json");
                ArrayList<ContentInfo> sections = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        ContentInfo section = gson.fromJson(array.get(i).toString(), ContentInfo.class);
                        sections.add(section);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only course 13 starts the bulk download, with at least one section read. The list
                // is appended to, so only the first reply while it is empty fills it: a second
                // tap's reply adds nothing.
                if (courseId == 13 && !sections.isEmpty() && SettingActivity.this.sections.isEmpty()) {
                    SettingActivity.this.sections.addAll(sections);
                    Globals.setSections(SettingActivity.this.sections);
                    startDownload();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showVolleyResponseError(error, activity);
            }
        });
        stringRequest.setShouldCache(false);
        Globals.requestQueue.add(stringRequest);
    }

    /**
     * Runs on the UI thread on each timer tick.
     */
    public void updateProgressUi() {
        // While the bulk download runs, the name of the section in progress is shown. Once it
        // stops, the final percent is drawn and polling ends.
        if (Globals.isDownloading) { // is downloading
            String text = Globals.getActiveSection().getName();
            statusText.setText(text);
            updatePercent();
            Log.e(TAG, " & " + Globals.getZipInfos().size());
        } else {
            updatePercent();
            progressBar.setVisibility(View.GONE);
            refreshTimer.cancel();
        }
    }

    /**
     * Uses integer division. For example, 5 saved entries out of 20 sections gives 25, and 1 out
     * of 3 gives 33. Values above 100 are capped at 100, and an empty section list gives 0. At 100
     * the icon, the text and the progress bar switch to the finished state.
     */
    public void updatePercent() {
        if (sections.size() > 0) {
            percent = Globals.getZipInfos().size() * 100 / sections.size();
            if (percent > 100)
                percent = 100;
        } else {
            percent = 0;
        }
        percentText.setText(percent + "%");
        Log.e(TAG, "percentDownloaded8 " + percent);
        if (percent == 100) {
            iconView.setImageResource(R.drawable.ic_updated);
            iconView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("Đã tải xong");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The section list must not be empty, and Globals.getCurrentIndex must be a valid position in
     * it, or the get call throws. onClick and loadSections call this only with a non-empty list.
     */
    public void startDownload() {
        Globals.setDownloading(true);
        Globals.downloadSection(activity, sections.get(Globals.getCurrentIndex()).getId());
        // A TimerTask can be scheduled only once, and a run that ended cancelled its timer, so every
        // run polls with a new timer and task.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new SettingRefreshTask(), 2000, 2000);
    }

    @Override
    public void onClick(View v) {
        if (Globals.isEnabled()) { // vip only
            // Only the download button counts, and only when no bulk download is running and the
            // percent is below 100.
            if (v == downloadButton && !Globals.isDownloading && percent < 100) {
                statusText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                if (sections.size() <= 0) {
                    loadSections(13);
                } else {
                    startDownload();
                }
            }
        } else {
            if (!shopOpened) {
                Intent iap = new Intent(this, ShopActivity.class);
                startActivity(iap);
                shopOpened = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupActionBar();
        // The screen stays on while this activity is shown, so the device does not sleep during a
        // long download.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        gson = new Gson();
        refreshTask = new SettingRefreshTask();
        activity = this;

        // download button
        if (Globals.getSections() != null) {
            // Reusing the list held by Globals lets the first updatePercent show the real percent
            // and avoids fetching the sections again.
            sections = Globals.getSections();
        }
        downloadButton = (LinearLayout) findViewById(R.id.math8_download_btn);
        percentText = (TextView) findViewById(R.id.math8_percent);
        statusText = (TextView) findViewById(R.id.math8_downloading_text);
        progressBar = (ProgressBar) findViewById(R.id.math8_download_progress);
        iconView = (ImageView) findViewById(R.id.icon_8);

        if (Globals.isDownloading) { // is downloading
            percentText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            downloadInProgress = true;
        }
        downloadButton.setOnClickListener(this);

        // First Loading
        updatePercent();

        // Resume download
        if (downloadInProgress && refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(refreshTask, 2000, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "RESUME");
        shopOpened = false;
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    public void setupActionBar() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // remove ActionBar shadow
            getSupportActionBar().setElevation(0.0F);
        } catch (Exception ex) {
            Log.e(TAG + "Exception", ex.toString());
        }
    }

    /**
     * === TIMER TICK ===
     */

    private class SettingRefreshTask
            extends TimerTask {

        @Override
        public void run() {
            // The tick arrives on the timer's thread, and updateProgressUi changes views, so it is
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    updateProgressUi();
                }
            });
        }
    }
}
