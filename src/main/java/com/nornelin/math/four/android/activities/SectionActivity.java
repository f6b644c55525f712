/*
 * Shows one section's lectures in a three-column grid and keeps an offline copy of the section's
 * media up to date. About one second after the menu is built, startDownloadIfAllowed calls
 * startDownload. That asks the server for the section's media info and compares the returned
 * timestamp with the stored ProgressInfo. When the server copy is newer, downloadSection fetches
 * the zip, and its callback saves progress to a JSON file and unzips it. The downloading flag,
 * progress, progressList, sectionIndex and lastUpdated are shared by these steps, and
 * Globals.setSectionLoading copies the busy state into the shared section record. If this section
 * is already busy when the screen opens, a timer calls refreshProgress every two seconds until
 * that record is no longer marked ready.
 */
package com.nornelin.math.four.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.adapters.SectionAdapter;
import com.nornelin.math.four.android.callback.StringArrayCallback;
import com.nornelin.math.four.android.custom.ApiResponse;
import com.nornelin.math.four.android.custom.FileDownloadTask;
import com.nornelin.math.four.android.custom.ToastHelper;
import com.nornelin.math.four.android.custom.UpdateCheckTask;
import com.nornelin.math.four.android.data.ContentInfo;
import com.nornelin.math.four.android.data.Lecture;
import com.nornelin.math.four.android.data.ProgressInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class SectionActivity
        extends AppCompatActivity {

    final static String TAG = SectionActivity.class.getSimpleName();
    RecyclerView recyclerView;
    SectionAdapter adapter;
    private SectionActivity activity;
    private boolean vip;
    private Gson gson;
    private ArrayList<Lecture> lectures;
    private ImageView downloadIcon;
    private Animation rotateAnimation;
    private Timer refreshTimer;
    /**
     * Server timestamp from the last check that found newer data. saveProgress stores it with the
     * section, so it stays 0 if no check has reached a newer timestamp.
     */
    private long lastUpdated = 0;
    private ContentInfo section;
    /**
     * Stored download record for this section, matched by its count against the section id. A
     * timestamp of 0 means nothing has been saved yet.
     */
    private ProgressInfo progress;
    /**
     * Blocks a second check or download while one runs. Every path that ends a check or download
     * clears it, either directly or in the download callback.
     */
    private boolean downloading;
    /**
     * Index of this section in Globals.sections, found by checkIsDownloading. It stays 0 when
     * no entry matches.
     */
    private int sectionIndex;
    // set when the user taps download, so a missing network is reported once
    private boolean pendingUserRequest = false;
    /**
     * Grid position of the lecture opened last, so its cell can be redrawn when the reader
     * returns.
     */
    private int currentLecture;
    private ArrayList<ProgressInfo> progressList;
    private AdView adView;

    /**
     * Writes to files/zipped/section.<id>.zip under the app's files directory, creating the folder
     * first. The request sends the course id taken from the section and the given section id.
     * Neither callback branch retries; both end the busy state, so the icon can be tapped again.
     */
    public void downloadSection(final Activity activity, int sectionId) {
        String toPath = activity.getFilesDir().toString() + "/zipped/";
        final String fileName = "section." + sectionId + ".zip";
        File filePath = new File(toPath);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        File zipFile = new File(filePath, fileName);
        FileDownloadTask dt = new FileDownloadTask(activity, new StringArrayCallback() {
            @Override
            public void deliver(String[] result) {
                // A null result, or a first element that is not "done" (case ignored), counts as
                // failure. The icon then falls back to the stored state: a timestamp of 0 shows
                // the download icon (-1), and anything else shows the downloaded icon (1).
                if (result == null || !result[0].equalsIgnoreCase("done")) { // error
                    updateDownloadIcon(progress.getTimestamp() == 0 ? -1 : 1);
                } else {
                    ToastHelper tick = new ToastHelper(activity, Toast.LENGTH_SHORT);
                    tick.setBackgroundColor(R.color.web_color);
                    tick.show("Đã tải xuống\n\"" + section.getName() + "\"");
                    // saveProgress records lastUpdated, which startDownload set just before it
                    // called this method.
                    saveProgress();
                    Globals.unzipSection(fileName);
                }
                setDownloading(false);
                Globals.setSectionLoading(section.getCourseId(), sectionIndex, false);
            }
        }, zipFile, "Đang tải dữ liệu", true);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("courseId", section.getCourseId() + "");
        parameters.put("sectionId", sectionId + "");
        dt.setAppend(true);
        try {
            dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://edu.example/hoc/offline/GetOfflineMedia", AppUtils.buildQueryString(parameters));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Jump to lecture reader page

    public void openLecture(Lecture lecture, int position) {
        // Objects.equals does not throw on a null type. Only the exact type "Video" opens
        // VideoActivity, and every other value, including null, opens LectureActivity.
        Class goTo = (Objects.equals(lecture.getType(), "Video") ? VideoActivity.class : LectureActivity.class);
        Intent intent = new Intent(this, goTo);
        intent.putExtra("SectionName", section.getName());
        intent.putExtra("Lecture", lecture);
        Globals.setCurrentLecture(lecture);
        intent.putExtra("SectionImage", section.getImage());
        currentLecture = position;
        // onActivityResult acts only on replies that carry this same request code.
        startActivityForResult(intent, 11411);
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    // Update download button UI

    public void updateDownloadIcon(int downloadStatus) {
        if (downloadIcon != null) {
            downloadIcon.setImageResource((downloadStatus == 1
                    ? R.drawable.ic_updated // Already downloaded
                    : (downloadStatus == 0
                    ? R.drawable.ic_refresh // Refresh download
                    : R.drawable.ic_download_black_24dp))); // Download
            // The getAnimation check keeps a repeat call with status 0 from restarting a spin that
            // is already running.
            if (downloadStatus == 0 && downloadIcon.getAnimation() == null) {
                downloadIcon.clearAnimation();
                downloadIcon.startAnimation(rotateAnimation);
            } else if (downloadStatus == -1 || downloadStatus == 1) {
                downloadIcon.clearAnimation();
            }
        }
    }

    public void initAds() {
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");

        // The request asks for G-rated content and is tagged as child-directed.
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("mAdView", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.e("mAdView", "onAdFailedToLoad"
                        + " AdRequest.ERROR_CODE_NO_FILL = "
                        + (AdRequest.ERROR_CODE_NO_FILL == errorCode));
                // A failed load sets the banner's height to 0 so it takes no space. Nothing here
                // restores the height if a later load succeeds.
                ViewGroup.LayoutParams lp = adView.getLayoutParams();
                lp.height = 0;
                adView.setLayoutParams(lp);
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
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
     * When a check or download is already running, this only shows the spinning refresh icon.
     * Otherwise it sets the flag, marks the section as loading in Globals and asks the server for
     * the section's media info. The course id is read from Globals.profile, which onCreate set to
     * this section's course.
     */
    public void startDownload() {
        if (!downloading) {
            Log.e(TAG, "mIsDownloading " + downloading);
            setDownloading(true);
            if (Globals.isNetworkAvailable()) {
                Globals.setSectionLoading(section.getCourseId(), sectionIndex, true);
                updateDownloadIcon(0);
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("courseId", String.valueOf(Globals.profile.getCourseId()));
                parameters.put("sectionId", section.getId() + "");
                UpdateCheckTask checkTask = new UpdateCheckTask(SectionActivity.this, new StringArrayCallback() {
                    @Override
                    public void deliver(String[] result) {
                        // The second element holds the server's JSON reply. A null reply skips to
                        // the error branch below, which clears the flag and then falls through to
                        // the shared cleanup at the end of this callback.
                        if (result[1] != null) {
                            Log.e(TAG, result[1]);
                            ApiResponse response = gson.fromJson(result[1], ApiResponse.class);
                            if (response != null && response.getStatus() == 1) {
                                // timestamp digits taken from the server date string
                                long timestamp = Long.valueOf(response.getDate().substring(6, 19));
                                Log.e(TAG, "có file / s: ");
                                Log.e(TAG, "sv: " + timestamp + " cl: " + progress.getTimestamp());
                                // Only a strictly newer server time starts a download. For
                                // example, stored 0 with server 1000 downloads and shows the
                                // first-download toast, and stored 500 with server 1000 shows the
                                // update toast. Stored 1000 with server 1000 falls to the else
                                // branch and shows the downloaded icon. On the download path the
                                // flag stays set until the downloadSection callback clears it.
                                if (timestamp > progress.getTimestamp()) {
                                    if (progress.getTimestamp() == 0) {
                                        ToastHelper tick = new ToastHelper(activity, Toast.LENGTH_SHORT);
                                        tick.setBackgroundColor(R.color.web_color);
                                        tick.show("Đang tải dữ liệu bài học!");
                                    } else if (progress.getTimestamp() > 0) {
                                        ToastHelper tick = new ToastHelper(activity, Toast.LENGTH_SHORT);
                                        tick.setBackgroundColor(R.color.web_color);
                                        tick.show("Đang cập nhật dữ liệu bài học!");
                                    }
                                    lastUpdated = timestamp;
                                    downloadSection(activity, section.getId());
                                    return;
                                } else {
                                    setDownloading(false);
                                    Globals.setSectionLoading(section.getCourseId(), sectionIndex, false);
                                    updateDownloadIcon(progress.getTimestamp() == 0 ? -1 : 1);
                                    return;
                                }
                            } else {
                                setDownloading(false);
                                Globals.setSectionLoading(section.getCourseId(), sectionIndex, false);
                                updateDownloadIcon(progress.getTimestamp() == 0 ? -1 : 1);
                                return;
                            }
                        } else {
                            // error
                            setDownloading(false);
                        }
                        Globals.setSectionLoading(section.getCourseId(), sectionIndex, false);
                        updateDownloadIcon(progress.getTimestamp() == 0 ? -1 : 1);
                    }
                }, Globals.isNetworkAvailable());
                try {
                    checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://edu.example/hoc/offline/GetOfflineMediaInfo", AppUtils.buildQueryString(parameters));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "no network");
                // Only a tap sets pendingUserRequest, and the message uses it up. The automatic
                // attempt made after the menu opens therefore fails without a toast.
                if (pendingUserRequest) {
                    pendingUserRequest = false;
                    ToastHelper tick = new ToastHelper(activity, Toast.LENGTH_SHORT);
                    tick.show("Vui lòng kiểm tra kết nối mạng!");
                }
                updateDownloadIcon(0);
                Globals.setSectionLoading(section.getCourseId(), sectionIndex, false);
                // The flag stays set for 500 ms while the refresh icon shows, so taps during that
                // time are ignored. After that the icon shows the stored state: a timestamp of 0
                // or less gives -1, and anything else gives 1.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setDownloading(false);
                        updateDownloadIcon(progress.getTimestamp() <= 0 ? -1 : 1);
                    }
                }, 500);
            }
        } else {
            Log.e(TAG, "downloading");
            updateDownloadIcon(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a lecture opened through openLecture that returns RESULT_OK with data can trigger a
        // redraw. The redraw uses the position saved in currentLecture.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 11411) {
            Log.e(TAG, currentLecture + "");
            boolean finishLecture = data.getBooleanExtra("finishLecture", false);
            // The cell is redrawn only when neither the token nor the profile is a guest (-99).
            if (Globals.token.getUserId() != -99 && Globals.profile.getId() != -99) {
                if (finishLecture) {
                    adapter.notifyItemChanged(currentLecture);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);
        setupActionBar();

        activity = this;
        gson = new Gson();
        SectionRefreshTask refreshTask = new SectionRefreshTask();

        Intent intent = getIntent();
        section = (ContentInfo) intent.getSerializableExtra("Section");
        // One of the two sources must supply the section, because the lines below read it straight
        // away.
        if (section == null) { // from background execution
            section = Globals.getCurrentSection();
        }
        lectures = section.getLectures();
        // Later requests read the course id from Globals.profile, so it is aligned with this
        // section here.
        Globals.profile.setCourseId(section.getCourseId());
        currentLecture = intent.getIntExtra("CurrentLecture", 0);

        String title;
        // Keeps only the part between the first and second separator, trimmed. For example, "A -
        // B" gives "B", "A - B - C" also gives "B", and "A -" an empty title.
        if (section.getName().contains("-")) {
            title = section.getName().split("-", -1)[1];
            title = title.trim();
        } else if (section.getName().contains(":")) {
            title = section.getName().split(":", -1)[1];
            title = title.trim();
        } else {
            title = section.getName();
        }
        setTitle(title);
        // vip decides whether downloads also require Globals.isEnabled, both in the icon's click
        // handler and in startDownloadIfAllowed.
        vip = Globals.isSubscribed(lectures);
        // Besides returning the state, this sets sectionIndex, which every later setSectionLoading
        // call depends on. It must therefore run before any download starts.
        downloading = checkIsDownloading();
        TextView itemDesc = (TextView) findViewById(R.id.sectionDesc);
        ImageView itemImage = (ImageView) findViewById(R.id.sectionBigImage);
        final NestedScrollView lectureScroll = (NestedScrollView) findViewById(R.id.lecture_scroll);
        // The list stays hidden for 500 ms and is then scrolled to the top and shown, so the first
        // thing the user sees is the top of the content.
        lectureScroll.setVisibility(View.INVISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new SectionAdapter(lectures, activity);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lectureScroll.fullScroll(View.FOCUS_UP);
                lectureScroll.setVisibility(View.VISIBLE);
            }
        }, 500);
        // This spin is shared by updateDownloadIcon and the delayed start in onCreateOptionsMenu.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_menu_item);
        Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.go_up);
        BounceInterpolator interpolator = new BounceInterpolator(0.105, 8);
        bounceAnimation.setInterpolator(interpolator);
        itemDesc.setText(section.getDescription() != null ? section.getDescription() : section.getName());
        AppUtils.loadImage(activity, itemImage, section.getImage());
        // Passing null removes any colour filter from the section image.
        itemImage.setColorFilter(null);

        // Stored progress is read from Globals for course 13, and from the course's own file for
        // the others.
        if (section.getCourseId() == 13)
            progressList = Globals.getZipInfos();
        else
            progressList = Globals.loadZipInfo(section.getCourseId());
        if (progressList == null)
            progressList = new ArrayList<>();
        Log.e(TAG, vip + " G.D.U.Time " + progressList.size());
        // Entries are matched by count against the section id. If several match, the last
        // one wins.
        for (int i = 0; i < progressList.size(); i++) {
            ProgressInfo progress = progressList.get(i);
            if (progress.getCount() == section.getId()) {
                this.progress = progress;
                Log.e(TAG, progress.getCount() + " c.last " + progress.getTimestamp());
            }
        }
        // With no stored entry for this section, a new record with timestamp 0 is made, so the
        // section counts as never downloaded.
        if (progress == null) {
            progress = new ProgressInfo(section.getId(), section.getCourseId(), 0L);
        }

        // The task built earlier in onCreate is scheduled only here. It first runs after two
        // seconds and then repeats every two seconds.
        if (downloading && refreshTimer == null) {
            Log.e(TAG, "quay lai khi dang tai");
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(refreshTask, 2000, 2000);
        }
        initAds();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_section_menu, menu);
        MenuItem downloadItem = menu.findItem(R.id.action_download);
        // downloadIcon exists only after this inflation, so updateDownloadIcon calls made earlier
        // change nothing on screen.
        downloadIcon = (ImageView) downloadItem.getActionView();
        if (downloadIcon != null) {
            // onCreate always leaves progress non-null, so after onCreate this shows the refresh
            // drawable and the spin below starts after 250 ms.
            downloadIcon.setImageResource((progress == null ? R.drawable.ic_download_black_24dp // Download
                    : R.drawable.ic_refresh)); // Refresh
            downloadIcon.setRotation(0);
            downloadIcon.setScaleX(0.7f);
            downloadIcon.setScaleY(0.7f);
            downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A subscribed section needs Globals.isEnabled, or the tap opens the shop
                    // instead. In every other case the tap is ignored only while a check or
                    // download is running.
                    if (vip) {
                        if (Globals.isEnabled()) { // vip only
                            if (downloading) {
                                return;
                            }
                        } else {
                            openShop();
                            return;
                        }
                    } else {
                        if (downloading) {
                            return;
                        }
                    }
                    // Marks the attempt as user-initiated, so a missing network is reported with a
                    // toast.
                    pendingUserRequest = true;
                    startDownload();
                }
            });
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (progress != null)
                        downloadIcon.startAnimation(rotateAnimation);
                }
            }, 250);
        }
        // The automatic check runs one second after the menu is built. By then downloadIcon
        // exists, so the icon can show the result.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startDownloadIfAllowed();
            }
        }, 1000);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling so refreshProgress no longer runs after the screen is destroyed.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                goBack();
                return true;
            // The action view has its own click listener, so this item's selection is only
            // consumed here.
            case R.id.action_download:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The download runs when Globals.isEnabled is true, or when the section is not subscribed. A
     * subscribed section with Globals.isEnabled false clears the busy state and shows the download
     * icon without contacting the server.
     */
    public void startDownloadIfAllowed() {
        if (progress == null) {
            Log.e(TAG, "(free) chua tai");
            progress = new ProgressInfo();
            progress.setTotal(section.getCourseId());
            progress.setCount(section.getId());
            progress.setTimestamp(0L);
        }
        if (Globals.isEnabled()) {
            Log.e(TAG, "vip");
            startDownload();
            return;
        }
        if (!vip) {
            startDownload();
            Log.e(TAG, "(free)");
        } else {
            Log.e(TAG, "(free) chua");
            setDownloading(false);
            Globals.setSectionLoading(section.getCourseId(), sectionIndex, false);
            updateDownloadIcon(-1);
        }
    }

    /**
     * Shows the downloaded icon and replaces the old record in the list with a new one that holds
     * lastUpdated. It then writes the whole list as JSON to math_four_zip_info<courseId>.json.
     * remove(Object) drops the first element equal to progress, if any. For course 13 the updated
     * list is also passed to Globals, which is where onCreate and refreshProgress read it for that
     * course.
     */
    public void saveProgress() {
        updateDownloadIcon(1); // Already downloaded
        if (progressList.size() > 0) {
            progressList.remove(progress);
        }
        progress = new ProgressInfo(section.getId(), section.getCourseId(), lastUpdated);
        progressList.add(progress);
        String downloaded = gson.toJson(progressList); // list to JSON
        AppUtils.saveTextToFile(Globals.instance, downloaded, "math_four_zip_info" + section.getCourseId() + ".json");
        if (section.getCourseId() == 13)
            Globals.setZipInfos(progressList);
    }

    // Lead to In app purchase page

    public void openShop() {
        Intent intent = new Intent(this, ShopActivity.class);
        startActivity(intent);
    }

    // Exit section

    public void goBack() {
        // The extra goBackMain=true is returned to the caller. Both the back button and the Up
        // arrow exit through this method.
        Intent intent = new Intent();
        intent.putExtra("goBackMain", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    private class SectionRefreshTask extends TimerTask {

        @Override
        public void run() {
            // Timer ticks run on a background thread, and refreshProgress updates views, so the
            // work is sent to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshProgress();
                }
            });
        }
    }

    class BounceInterpolator implements android.view.animation.Interpolator {
        double decay = 1.00;
        double frequency = 10;

        BounceInterpolator(double decay, double frequency) {
            this.decay = decay;
            this.frequency = frequency;
        }

        /**
         * Computes 1 - e^(-t/decay)·cos(frequency·t). At t=0 this gives 1 - 1·1 = 0. With decay
         * 0.105 and frequency 8, at t=1 the term e^(-9.52)·cos 8 is about -0.00001, so the result
         * is about 1.00001. The oscillation dies out toward 1.
         */
        public float getInterpolation(float time) {
            return (float) ((-1f * Math.pow(Math.E, -time / decay) * Math.cos(frequency * time)) + 1);
        }
    }

    /**
     * Only course 13 uses the shared queue; for any other course this returns false. sectionIndex
     * is set on an id match even when that entry is not downloading, and the last match wins.
     */
    public boolean checkIsDownloading() {
        boolean isDownloading = false;
        // For any other course the loop is skipped, so sectionIndex keeps its last value, which is
        // 0 when it was never set.
        if (section.getCourseId() == 13 && Globals.sections != null) {
            for (int i = 0; i < Globals.sections.size(); i++) {
                if (Globals.sections.get(i) != null
                        && Globals.sections.get(i).getId() == section.getId()) {
                    sectionIndex = i;
                    if (Globals.sections.get(i).getReady()) {
                        isDownloading = true;
                    }
                }
            }
        }
        Log.e(TAG, "checkIsDownloading " + isDownloading);
        return isDownloading;
    }

    /**
     * Does nothing while the shared record is still marked ready, so the next tick checks again.
     * Once the record is no longer ready, it clears the flag, shows the downloaded icon, stops
     * polling and re-reads this section's record. Only course 13 reloads the list from Globals;
     * other courses keep the list read in onCreate.
     */
    public void refreshProgress() {
        if (!checkIsDownloading()) { // remove downloading state
            setDownloading(false);
            updateDownloadIcon(1); // Already Downloaded
            refreshTimer.cancel();
            if (section.getCourseId() == 13)
                progressList = Globals.getZipInfos();
            if (progressList == null)
                progressList = new ArrayList<>();
            for (int i = 0; i < progressList.size(); i++) {
                ProgressInfo progress = progressList.get(i);
                if (progress != null && progress.getCount() == section.getId()) {
                    this.progress = progress;
                }
            }
        }
    }


}
