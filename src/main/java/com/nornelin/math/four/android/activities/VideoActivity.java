/*
 * Plays one lecture video with custom controls, shows its HTML description, and reports the user's
 * progress to a course service when playback ends. onCreate builds a ContentInfo from the intent
 * and reads VideoUrl and PosterUrl from JSON held in its title. It then either downloads a remote
 * video into app storage through VideoDownloadTask or prepares a local path directly. The
 * MediaPlayer follows the surface: surfaceCreated and playFrom prepare it, onPrepared seeks to
 * savedPosition and starts it, and surfaceDestroyed releases it. On the first completion,
 * verifyAccess starts a request chain of submitPoint, loadUserCourses, submitProgress and
 * refreshUserCourses, where each step is issued only from the previous step's non-empty reply.
 */
package com.nornelin.math.four.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.callback.StringArrayCallback;
import com.nornelin.math.four.android.custom.AspectRatioSurfaceView;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.custom.MediaController;
import com.nornelin.math.four.android.custom.ToastHelper;
import com.nornelin.math.four.android.custom.VideoDownloadTask;
import com.nornelin.math.four.android.data.ContentInfo;
import com.nornelin.math.four.android.data.ItemInfo;
import com.nornelin.math.four.android.data.Lecture;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;
import com.nornelin.math.four.android.data.StatusInfo;
import com.nornelin.math.four.android.data.UserCourse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaController.MediaControllerListener {

    private static String defaultVideoUrl = "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4";
    private static String TAG = "VideoActivity";

    /**
     * Reports the playback position in milliseconds to the controller and to onPause. It returns 0
     * when no player exists, for example after releasePlayer.
     */
    @Override
    public int getCurrentPosition() {

        if(mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Milliseconds to resume from. onPause writes it and onPrepared seeks to it on every prepare,
     * including the first one, when it is still 0.
     */
    private int savedPosition = 0;
    /**
     * Set by pause and cleared by play. While it is true, onPrepared seeks but does not start, so
     * a player rebuilt while paused stays paused.
     */
    private boolean paused = false;
    /**
     * True from onCompletion until the next play or prepare. The controller reads it through
     * isCompleted.
     */
    private boolean completed;

    /**
     * The address the player actually opens: the JSON VideoUrl passed through AppUtils.resolveUrl,
     * resolved again after a download reports done.
     */
    private String videoUrl;

    /**
     * Always reports 0 to the controller, whatever the player has buffered.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * The raw VideoUrl from the JSON. downloadVideo builds the storage directory from it, and it
     * is resolved again once a download is done.
     */
    private String originalVideoUrl;

    AspectRatioSurfaceView videoSurface;
    /**
     * Null after releasePlayer. Each callback that touches it checks for null first, and
     * surfaceCreated builds a new one when the surface returns.
     */
    MediaPlayer mediaPlayer;
    MediaController videoControls;

    /**
     * The last video size from onVideoSizeChanged. Both values stay 0 until the player reports a
     * size, which keeps onConfigurationChanged from refitting the surface too early.
     */
    private int videoWidth;
    public ToastHelper errorToast;

    private String posterUrl;

    /**
     * Latched true at the first completion, so the point is submitted only once per screen.
     * toggleFullscreen also reads it to restore the next button.
     */
    private boolean nextButtonShown = false;
    /**
     * True when the intent carried a SectionName extra. Without it, completion neither submits a
     * point nor shows the next button.
     */
    private boolean hasSectionName = false;
    private View videoContainer;
    private RequestQueue requestQueue;
    private FrameLayout infoLayout;

    private WebView descriptionView;

    private int videoHeight;
    /**
     * Ids of every lecture in the current chapter, filled in onCreate. loadUserCourses counts
     * Point statuses only for these keys.
     */
    private ArrayList<Integer> lectureIds;

    private View loadingView;

    /**
     * The same instance as this, kept for the Volley error listeners, where this refers to the
     * anonymous listener.
     */
    private VideoActivity activityRef;

    /**
     * Frees the native player and nulls the field, which the null checks elsewhere read as "no
     * player". A second call does nothing.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Returns the display width in pixels. It returns 0 when no WindowManager is available,
     * because a fresh DisplayMetrics starts with zeroed fields.
     */
    public static int getScreenWidth(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if(wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics.widthPixels;
    }

    /**
     * Height counterpart of getScreenWidth, with the same 0 result when no WindowManager is
     * available.
     */
    public static int getScreenHeight(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if(wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics.heightPixels;
    }

    private ItemInfo lectureItem;
    /**
     * Set only when the activity was started with a Lecture extra. loadUserCourses, submitProgress
     * and refreshUserCourses read its course id and key.
     */
    private Lecture lecture;
    /**
     * What the screen shows. Its title holds the JSON with VideoUrl and PosterUrl, and its
     * description holds the HTML text.
     */
    private ContentInfo video;

    private Button nextButton;

    /**
     * Any exception, such as one from a missing action bar, is logged and otherwise ignored.
     */
    public void setupActionBar() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0.0f);
        } catch (Exception e) {
            Log.e(TAG + "Exception", e.toString());
        }
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Setting paused keeps a later onPrepared, for example after the surface is rebuilt, from
     * restarting playback.
     */
    @Override
    public void pause() {
        if(mediaPlayer != null) {
            Log.e(TAG, "pause " + mediaPlayer.getCurrentPosition());
            mediaPlayer.pause();
            paused = true;
        }
    }

    /**
     * Clears completed so the controller no longer treats the video as finished, and clears paused
     * so the next prepare starts playback.
     */
    @Override
    public void play() {
        if(mediaPlayer != null) {
            mediaPlayer.start();
            completed = false;
            paused = false;
        }

    }

    @Override
    public void toggleFullscreen() {
        // landscape hides the info panel and the status bar, portrait restores them
        int uiVisibility = 0;
        if (!isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Passing false enters fullscreen: the action bar is hidden and FLAG_FULLSCREEN is
            // added.
            setFullscreenFlags(false);
            infoLayout.setVisibility(View.GONE);
            uiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setFullscreenFlags(true);
            infoLayout.setVisibility(View.VISIBLE);
            // The next button comes back only if completion has already revealed it for a
            // sectioned lecture.
            if(nextButtonShown && hasSectionName) {
                nextButton.setVisibility(View.VISIBLE);
            }
        }
        // In portrait uiVisibility is 0, which clears the SYSTEM_UI_FLAG_FULLSCREEN set when
        // entering landscape.
        getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
    }

    /**
     * Reads the requested orientation, not the current one. It is true once landscape has been
     * requested, as toggleFullscreen does, so a device simply turned sideways does not count.
     */
    @Override
    public boolean isLandscape() {
        return (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * The flag is the inverse of "enter fullscreen": toggleFullscreen passes false on the way into
     * landscape and true on the way out. Any failure is only logged.
     */
    public void setFullscreenFlags(boolean exitFullscreen) {
        try {
            if (exitFullscreen) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void exitPlayer() {
        // A download still running is cancelled, so its result no longer reaches this screen.
        if (videoDownloadTask != null) {
            videoDownloadTask.cancel(true);
        }
        releasePlayer();
        finish();
    }

    /**
     * Opens FirstActivity and closes this screen. verifyAccess and onCreate use it when the stored
     * session is expired or missing.
     */
    public void openFirstActivity() {
        Intent myIntent = new Intent(VideoActivity.this, FirstActivity.class);
        VideoActivity.this.startActivity(myIntent);
        finish();
    }

    private ContentInfo chapterInfo;
    private int completedLectures = 0, totalLectures = 0;

    /**
     * Hands RESULT_OK with finishLecture set to true back to the activity that started this one
     * for a result. It then tears down through exitPlayer, so a running download is cancelled and
     * the player released.
     */
    public void finishLecture() {
        Intent result = new Intent();
        result.putExtra("finishLecture", true);
        setResult(RESULT_OK, result);
        exitPlayer();
    }

    /**
     * Does nothing without a token or for a guest (-99). An expired token clears the session and
     * returns to FirstActivity instead of sending the point.
     */
    public void verifyAccess(ItemInfo lectureItem) {
        if(Globals.token != null && Globals.token.getUserId() != -99) {
            if(Globals.isTokenExpired()) {
                Globals.clearUserData();
                openFirstActivity();
            } else {
                submitPoint(lectureItem);
            }
        }
    }

    /**
     * Output file of the latest download, remembered so that leaving mid-download can remove the
     * partial file.
     */
    private File tempFile = null;
    /**
     * True from the moment a download task starts until 250 ms after it reports done. A failed
     * download leaves it true.
     */
    private boolean downloading = false;

    /**
     * Acts only while downloading is true, so a completed video file is kept. It tries the plain
     * path, then the canonical path, then Context.deleteFile by name, and stops as soon as the
     * file is gone.
     */
    public void deleteTempFile(File file) {
        if(downloading && file != null) {
            file.delete();
            if(file.exists()){
                try {
                    file.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(file.exists()){
                    getApplicationContext().deleteFile(file.getName());
                }
            }
        }
    }

    /**
     * In landscape, back only leaves fullscreen and syncs the controller's fullscreen button. In
     * portrait it drops any partial download and closes the player.
     */
    @Override
    public void onBackPressed() {
        if(isLandscape()) {
            toggleFullscreen();
            videoControls.updateFullscreenButton();
        } else {
            deleteTempFile(tempFile);
            exitPlayer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
        // Fullscreen is left first, so the info panel and the next button shown below are visible.
        if(isLandscape()) {
            toggleFullscreen();
            videoControls.updateFullscreenButton();
        }

        Log.e(TAG, "onCompletion ac " + mp);
        // Runs once per screen and only for sectioned lectures. verifyAccess starts the point and
        // progress requests, and the next button lets the user finish the lecture.
        if(!nextButtonShown && hasSectionName) {
            nextButtonShown = true;
            verifyAccess(lectureItem);
            Log.e(TAG, "onCompletion ac hien nut");
            nextButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * After a rotation the surface is refit to the screen size, but only once the video's own size
     * is known.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(videoWidth > 0 && videoHeight > 0) {
            videoSurface.setVideoSize(getScreenWidth(this), getScreenHeight(this), videoSurface.getWidth(), videoSurface.getHeight());
        }
    }

    /**
     * Finds the views and builds the player for the video from the intent, then starts a download
     * or direct playback. As a last step it restores the cached profile and token if they are no
     * longer in memory.
     */
    @SuppressLint({"RestrictedApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // One Volley queue per activity, shared by the four course requests.
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
        activityRef = this;

        setupActionBar();

        Intent intent = getIntent();
        // Only the presence of SectionName matters; its value is not read.
        if(intent.getStringExtra("SectionName") != null) {
            hasSectionName = true;
        }
        nameText = (TextView)findViewById(R.id.activity_video_name);
        nextButton = (Button)findViewById(R.id.video_activity_next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishLecture();
            }
        });
        // A ready-made "video" extra takes priority. Otherwise a "Lecture" extra is copied field
        // by field into both video and lectureItem, and only this path sets lecture and lectureItem.
        video = (ContentInfo) intent.getSerializableExtra("video");
        if(video == null) {
            lecture = (Lecture) intent.getSerializableExtra("Lecture");
            if(lecture != null) {
                video = new ContentInfo();
                video.setCourseId(lecture.getCourseId());
                video.setTitle(lecture.getDescription());
                video.setCaption(lecture.getKey());
                video.setDescription(lecture.getUrl());
                video.setImage(lecture.getImage());
                video.setName(lecture.getSubtitle());
                video.setId(lecture.getPosition());
                video.setEndIndex(lecture.getEndIndex());
                video.setTag(lecture.getTag());

                lectureItem = new ItemInfo();
                lectureItem.setCourseId(lecture.getCourseId());
                lectureItem.setHtml(lecture.getUrl());
                lectureItem.setPoster(lecture.getKey());
                lectureItem.setId(lecture.getId());
                lectureItem.setKey(lecture.getId());
                lectureItem.setName(lecture.getSubtitle());
                lectureItem.setContent(lecture.getDescription());
                lectureItem.setType(lecture.getTag());
            }
        }

        // The chapter comes from the current section, falling back to the selected one. With
        // neither, lectureIds stays empty.
        chapterInfo = Globals.getCurrentSection();
        if(chapterInfo == null) {
            chapterInfo = Globals.getSelectedSection();
        }

        ArrayList<Lecture> lectures;
        if(chapterInfo != null) {
            lectures = chapterInfo.getLectures();
        } else {
            lectures = new ArrayList<>();
        }

        lectureIds = new ArrayList<Integer>();
        for(Lecture lecture : lectures) {
            lectureIds.add(Integer.valueOf(lecture.getId()));
        }

        if(video != null) {
            setTitle(video.getName());
            nameText.setText(video.getName());

            // The toast is created only on this path, so the error messages below assume a video
            // was found.
            errorToast = new ToastHelper(this);
            errorToast.setBackgroundColor(R.color.red);

            try {
                // The title field carries JSON; on the Lecture path it is the lecture's
                // description. If parsing fails, the exception is only logged, and videoUrl and
                // posterUrl stay unset.
                JSONObject videoObject = new JSONObject(video.getTitle());

                videoUrl = videoObject.has("VideoUrl") ? videoObject.getString("VideoUrl") : null;
                // Without a PosterUrl key, the image is used as the poster address.
                posterUrl = videoObject.has("PosterUrl") ? videoObject.getString("PosterUrl") : video.image;

                originalVideoUrl = videoUrl;

            } catch (Exception ex) {
                Log.e("Exception", ex.toString());
            }

            infoLayout = (FrameLayout) findViewById(R.id.activity_video_info);
            warningLayout = (LinearLayout)findViewById(R.id.activity_video_warning);
            warningText = (TextView)findViewById(R.id.video_warnning_text);
            posterView = (ImageView)findViewById(R.id.activity_video_poster);
            // The poster covers the video area until playFrom hides it. A missing or empty poster
            // URL leaves the view as laid out.
            if(posterUrl != null && !posterUrl.isEmpty()) {
                posterView.setVisibility(View.VISIBLE);
                AppUtils.loadImageWithPlaceholder(this, posterView, posterUrl, R.drawable.video_thumb_default);
            }

            descriptionView = (WebView)findViewById(R.id.activity_video_desc);
            originalVideoUrl = videoUrl;

            String htmlContent = video.getDescription();

            // The description is shown only when it is non-empty. It is wrapped by
            // AppUtils.wrapHtml and loaded with the app's asset folder as base, so relative
            // references resolve against the bundled assets.
            if(htmlContent != null && htmlContent.length() > 0) {

                descriptionView.getSettings().setJavaScriptEnabled(true);
                descriptionView.getSettings().setSupportZoom(false);
                descriptionView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                descriptionView.getSettings().setDefaultTextEncodingName("utf-8");
                descriptionView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                descriptionView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                descriptionView.getSettings().setAppCacheEnabled(true);
                descriptionView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                descriptionView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                descriptionView.getSettings().setSupportZoom(false);
                descriptionView.getSettings().setUseWideViewPort(true);
                descriptionView.getSettings().setLoadWithOverviewMode(true);

                htmlContent = AppUtils.wrapHtml(htmlContent, "article");

                descriptionView.loadDataWithBaseURL( "file:///android_asset/", htmlContent, "text/html", "UTF-8", null );
            }

            videoSurface = (AspectRatioSurfaceView)findViewById(R.id.activity_video_surface);
            videoContainer = findViewById(R.id.activity_video_container);

            loadingView = findViewById(R.id.activity_video_loading);
            // The loading view stays up until onPrepared hides it.
            loadingView.setVisibility(View.VISIBLE);

            // The resolved form is what the player opens. originalVideoUrl keeps the raw value for
            // building the download directory.
            videoUrl = AppUtils.resolveUrl(videoUrl);

            // This must run before playFrom, which does nothing without a player.
            setUpVideoPlayer();

            Log.e(TAG, "videoUrl " + videoUrl);
            if (videoUrl != null && videoUrl.length() > 0) {

                // Takes everything after the last slash, so a URL ending in "a/b/clip.mp4" gives
                // "clip.mp4". The retry in the warning click handler reuses this value.
                fileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);

                // A URL containing "http" anywhere is downloaded into app storage before playback.
                // Anything else is treated as already on the device and prepared at once.
                if (videoUrl.contains("http")) {
                    Log.e(TAG, "tai video " + videoUrl);
                    Toast.makeText(this, "Đang nạp video...", Toast.LENGTH_SHORT).show();
                    downloadVideo(videoUrl, fileName);
                } else {

                    Log.e(TAG, "co video ne " + videoUrl);
                    playFrom(savedPosition);
                }
            } else {
                // With no URL, an error toast appears after one second.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorToast.show("Lỗi khi tải video.\nVui lòng thoát ra và thử lại");
                    }
                }, 1000);
            }

            // The warning text is the retry control shown after a failed download. Tapping it
            // hides the warning and starts the same download again.
            warningText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "W CLICK");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            warningLayout.setVisibility(View.GONE);
                        }
                    });
                    downloadVideo(videoUrl, fileName);
                }
            });

        }

        // If the in-memory profile is gone, the cached profile and token files are read back. A
        // missing or expired token clears user data and sends the user to FirstActivity, which
        // also finishes this screen.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        if(Globals.profile == null) {
            String jsonSettings = AppUtils.readTextFile(VideoActivity.this, "profile_math_four.json");
            SettingsInfo settingsInfo = gson.fromJson(jsonSettings, SettingsInfo.class);
            if (settingsInfo != null) {
                Globals.profile = settingsInfo;
                if (Globals.profile.getAvatar() != null) {
                    Globals.profile.getAvatar();
                }

                jsonSettings = AppUtils.readTextFile(VideoActivity.this, "token_math_four.json");
                Globals.token = gson.fromJson(jsonSettings, ResultInfo.class);
                if (Globals.token != null) {
                    if(Globals.isTokenExpired()) {
                        Globals.clearUserData();
                        openFirstActivity();
                    }
                } else {
                    Globals.clearUserData();
                    openFirstActivity();
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Unlike back in landscape, the up button always closes the player, removing a partial
            // download first.
            case android.R.id.home:
                deleteTempFile(tempFile);
                exitPlayer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Remembers the position for the next prepare. With no player it saves 0.
        super.onPause();
        savedPosition = getCurrentPosition();
        Log.e(TAG, "onPause " + savedPosition);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Log.e(TAG, "onPrepared " + savedPosition);
        videoControls.setVisibility(View.VISIBLE);
        videoControls.show();
        loadingView.setVisibility(View.GONE);
        videoSurface.setVisibility(View.VISIBLE);

        mediaPlayer.seekTo(savedPosition);
        if(!paused) {
            mediaPlayer.start();
        }
        completed = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, savedPosition + " onRestart " + videoUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume " + savedPosition);
    }

    /**
     * Returns false, so touches reaching the activity itself are not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        videoHeight = player.getVideoHeight();
        videoWidth = player.getVideoWidth();

        if(videoHeight > 0 && videoWidth > 0) {
            videoSurface.setVideoSize(videoContainer.getWidth(), videoContainer.getHeight(), mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean isPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(TAG, "surfaceChanged " + savedPosition);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Log.e(TAG, savedPosition + " surfaceCreated " + videoUrl);
        Log.e(TAG, " surfaceCreated " + mediaPlayer);
        try {

            if(mediaPlayer == null) {

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(this, Uri.parse(videoUrl));

                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
            }

            mediaPlayer.setDisplay(holder);
            mediaPlayer.prepareAsync();

        } catch(Exception ex) {
            Log.e(TAG, "surfaceCreated ex" + ex.getLocalizedMessage());
        }
    }


    /**
     * Losing the surface frees the player. surfaceCreated builds a new one, and onPrepared resumes
     * it at savedPosition.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        releasePlayer();
    }

    /**
     * Chain, step 2: fetches the user's course statuses, then either caches the reply or falls
     * back to the cached copy. It loads the statuses into Globals when the User object is valid,
     * counts the finished lectures of this chapter, and hands off to submitProgress. It reads both
     * the token and the lecture field.
     */
    public void loadUserCourses(final ItemInfo lectureItem) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getMessage());
        params.put("courseId", String.valueOf(lecture.getCourseId()));
        params.put("type", "");
        params.put("appId", "YOUR_APP_ID");

        String url = AppUtils.appendQueryParams("https://apis.courses.example/v1/courses/usercourses", params);
        Log.e(TAG, url);
        // request method 0 is GET
        GzipStringRequest strReq = new GzipStringRequest(Request.Method.GET,
                url, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e(TAG, response);

                // A non-empty reply refreshes the cached file. An empty reply falls back to the
                // last cached copy. The file name carries the course id as a suffix.
                if(response != null && !response.isEmpty()) {
                    AppUtils.saveTextToFile(VideoActivity.this, response,
                            "math_four_user_courses" + Globals.profile.getCourseId() + ".json");
                } else {
                    response = AppUtils.readTextFile(VideoActivity.this,
                            "math_four_user_courses" + Globals.profile.getCourseId() + ".json");
                }

                if (response != null && !response.equals("")) {

                    try {
                        JSONObject jo = new JSONObject(response);

                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        UserCourse userCourse = gson.fromJson(
                                jo.getString("User"), UserCourse.class);
                        // Only a User that passes isValid replaces the stored user data. A reply
                        // without a User key throws JSONException, which is caught, so the
                        // counting and submitProgress still run.
                        if (userCourse.isValid()) {
                            Globals.loadUserData(response);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Globals.logError(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                    // With neither a reply nor a cached copy, the failure is logged and Globals is
                    // loaded from the literal string "null".
                    Globals.loadUserData("null");
                }

                ArrayList<StatusInfo> statusList = Globals.getUserCourses();

                // count the lectures of this chapter and how many of them are done
                for (int i = 0; i < statusList.size(); i++) {
                    // Example: lectureIds [5, 6, 7] with statuses Point 5 = 1, Point 6 = 0 and
                    // Progress 5 = 2 gives completedLectures 1 and totalLectures 2. The Progress
                    // entry is skipped by type. The loop stops early once totalLectures reaches 3.
                    if ("Point".equalsIgnoreCase(statusList.get(i).getType()) && lectureIds.contains(statusList.get(i).getKey())) {
                        if (statusList.get(i).getValue() > 0) {
                            completedLectures++;
                        }
                        totalLectures++;
                    }
                    if (totalLectures == lectureIds.size()) {
                        break;
                    }
                }

                // Runs after the count whatever the parse outcome, so the progress value reflects
                // the counters at this point.
                submitProgress(lectureItem);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                AppUtils.showVolleyResponseError(error, activityRef);
            }
        });

        strReq.setShouldCache(false);
        // Adding request to request queue
        requestQueue.add(strReq);
    }

    /**
     * Last path segment of the resolved video URL. onCreate computes it once and reuses it for
     * retries.
     */
    private String fileName;
    private VideoDownloadTask videoDownloadTask;

    /**
     * Downloads fileUrl into filesDir plus "/unzipped" plus the directory part of
     * originalVideoUrl. For example, "/media/a/clip.mp4" gives filesDir/unzipped/media/a/. On
     * "done", videoUrl is switched to the resolved original and playback starts 250 ms later. Any
     * other result shows the retry warning after two seconds.
     */
    public void downloadVideo(String fileUrl, String fileName) {

        String path = getFilesDir().toString() + "/unzipped" + originalVideoUrl.substring(0, originalVideoUrl.lastIndexOf("/") + 1);
        File file = new File(path);
        Log.e(TAG, "file=" + file.getAbsolutePath());

        // The target is checked before any directory is made. A path that climbs out of the files
        // directory with ".." therefore creates nothing and only shows the error toast.
        if (!isInsideDirectory(getFilesDir(), new File(file, fileName))) {
            Log.e(TAG, "output file outside of files dir: " + file.getAbsolutePath());
            errorToast.show("Lỗi khi tải video.\nVui lòng thoát ra và thử lại");
            return;
        }

        if (!file.exists()) {
            file.mkdirs();
        }

        File outputFile = new File(file, fileName);
        Log.e(TAG, "output file =" + outputFile.getAbsolutePath());

        tempFile = outputFile;

        // The callback's first element is the status, and only "done" in any letter case counts as
        // success.
        videoDownloadTask = new VideoDownloadTask(fileUrl, fileName, file, new StringArrayCallback() {
            @Override
            public void deliver(String[] result) {

                Log.e(TAG, "output " + result[0]);
                if(result[0].equalsIgnoreCase("done")) {

                    // After the download, videoUrl is resolved afresh from the raw URL rather than
                    // reused, and playFrom opens that value.
                    videoUrl = AppUtils.resolveUrl(originalVideoUrl);

                    Log.e(TAG, "Xong: " + originalVideoUrl + " -#- " + videoUrl);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // downloading is cleared only here, so deleteTempFile stops touching
                            // the file once the download is complete.
                            downloading = false;
                            playFrom(savedPosition);
                        }
                    }, 250);
                } else {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            warningLayout.setVisibility(View.VISIBLE);
                        }
                    }, 2000);
                }
            }
        });

        // This flag is set before the task starts, so a back press during the download deletes the
        // partial file. The thread-pool executor lets the download run alongside other AsyncTasks
        // instead of queuing behind them.
        downloading = true;
        videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * trailing separator rejects sibling prefixes: with base /data/files, the target
     * /data/files2/x fails, and the base itself also fails. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private TextView nameText;
    private ImageView posterView;
    private LinearLayout warningLayout;
    private TextView warningText;
    /**
     * Registers this activity for surface callbacks and creates the first player with its
     * listeners. It also builds the controller with this activity as its listener, so the
     * controller drives playback through play, pause, seekTo and the other callbacks. The video
     * field must already be set.
     */
    public void setUpVideoPlayer() {
        Log.e(TAG, "setUpVideoPlayer");
        videoSurface.getHolder().addCallback(this);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(this);

        videoControls = new MediaController.ControlBuilder(this, this)
                .withTitle(video.getName())
                .withSurfaceView(videoSurface)
                .withFullscreenButton(true)
                .withPlayPauseButton(true)
                .withBackButton(true)
                .withBackIcon(R.drawable.ic_arrow_back_white_48dp)
                .withPauseIcon(R.drawable.ic_pause_white_24dp)
                .withPlayIcon(R.drawable.ic_play_white_24dp)
                .withExitFullscreenIcon(R.drawable.ic_fullscreen_exit_white_48dp)
                .withFullscreenIcon(R.drawable.ic_fullscreen_white_48dp)
                .build((FrameLayout)findViewById(R.id.activity_surface_container));

        try{

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Each tap on the surface shows or hides the controls. Returning false leaves the event to
        // other handlers.
        videoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                videoControls.toggle();
                return false;
            }
        });

    }

    /**
     * Hides the poster and reloads videoUrl into the existing player. It does nothing while no
     * player exists, and an IOException from setDataSource is only logged.
     */
    public void playFrom(int position) {

        if(mediaPlayer != null) {
            try {
                posterView.setVisibility(View.GONE);

                // A player that surfaceCreated already gave a source (or failed to prepare) is
                // reset first, as setDataSource only takes an idle player.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(this, Uri.parse(videoUrl));

                // onPrepared seeks to savedPosition and starts once the player is prepared.
                mediaPlayer.prepareAsync();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void seekTo(int position) {
        if(mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Chain, step 3: posts a Progress status under the lecture's key, with value
     * completedLectures, for example 1 after the count above. On a non-empty reply it calls
     * refreshUserCourses.
     */
    public void submitProgress(final ItemInfo lectureItem) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("courseId", String.valueOf(lectureItem.getCourseId()));
        params.put("key", String.valueOf(lecture.getKey()));
        params.put("value", String.valueOf(completedLectures));
        params.put("type", "Progress");
        params.put("token", Globals.token.getMessage());
        params.put("appId", "YOUR_APP_ID");

        String url = AppUtils.appendQueryParams("https://apis.courses.example/v1/courses/usercourse", params);
        Log.e(TAG, url);
        // request method 1 is POST
        GzipStringRequest strReq = new GzipStringRequest(
                Request.Method.POST, url, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e(TAG, response);
                if (response != null && !response.isEmpty()) {
                    refreshUserCourses();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showVolleyResponseError(error, activityRef);

            }
        }) {

            // Sends no extra parameters.
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<String, String>();
            }
        };
        strReq.setShouldCache(false);

        // Adding request to request queue
        requestQueue.add(strReq);
    }

    /**
     * Chain, last step: repeats loadUserCourses' fetch, cache and Globals update without counting
     * or sending anything more, so the stored statuses are read again after the progress post.
     */
    public void refreshUserCourses() {
        HashMap<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(lecture.getCourseId()));
        params.put("token", Globals.token.getMessage());
        params.put("type", "");
        params.put("appId", "YOUR_APP_ID");

        String url = AppUtils.appendQueryParams("https://apis.courses.example/v1/courses/usercourses", params);
        Log.e(TAG, url);
        // request method 0 is GET
        GzipStringRequest strReq = new GzipStringRequest(Request.Method.GET,
                url, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e(TAG, response);

                if(response != null && !response.isEmpty()) {
                    AppUtils.saveTextToFile(VideoActivity.this, response,
                            "math_four_user_courses" + Globals.profile.getCourseId() + ".json");
                } else {
                    response = AppUtils.readTextFile(VideoActivity.this,
                            "math_four_user_courses" + Globals.profile.getCourseId() + ".json");
                }

                if (response != null && !response.equals("")) {

                    try {
                        JSONObject jo = new JSONObject(response);

                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        UserCourse userCourse = gson.fromJson(
                                jo.getString("User"), UserCourse.class);
                        if (userCourse.isValid()) {
                            Globals.loadUserData(response);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Globals.logError(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                    Globals.loadUserData("null");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                AppUtils.showVolleyResponseError(error, activityRef);
            }
        });

        strReq.setShouldCache(false);
        // Adding request to request queue
        requestQueue.add(strReq);
    }

    /**
     * Chain, step 1: posts one point for the lecture item and, on a non-empty reply, calls
     * loadUserCourses. The lectureItem field is set only when the activity was started with a "Lecture"
     * extra.
     */
    public void submitPoint(final ItemInfo lectureItem) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("courseId", String.valueOf(lectureItem.getCourseId()));
        params.put("key", String.valueOf(lectureItem.getKey()));
        // A value of 1 is what loadUserCourses later counts as completed, since it counts Point
        // values above 0.
        params.put("value", "1");
        params.put("type", "Point");
        params.put("token", Globals.token.getMessage());
        params.put("appId", "YOUR_APP_ID");

        String url = AppUtils.appendQueryParams("https://apis.courses.example/v1/courses/usercourse", params);
        Log.e(TAG, url);
        // request method 1 is POST
        GzipStringRequest strReq = new GzipStringRequest(
                Request.Method.POST, url, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e(TAG, response);
                if (response != null && !response.isEmpty()) {
                    loadUserCourses(lectureItem);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showVolleyResponseError(error, activityRef);

            }
        }) {

            // Returns no body parameters; the values reach the server only through the URL built
            // from params.
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<String, String>();
            }
        };
        strReq.setShouldCache(false);

        // Adding request to request queue
        requestQueue.add(strReq);

    }

}
