/*
 * Plays one lecture video in a support-library fragment, shows its name, optional HTML description
 * and poster, and reports completion and points to the hosting LectureActivity. newInstance packs
 * the item and index into arguments. onCreate parses the item's JSON content into the video URL,
 * poster, points and duration. onCreateView builds the views, creates the MediaPlayer and
 * controller, and then either plays the resolved URL directly or first downloads it under the
 * app's files directory. Both startPlayback and surfaceCreated prepare with prepareAsync, and
 * onPrepared seeks to savedPosition and starts unless the user paused. The fragment is also the
 * controller's listener, so play, pause, seek and fullscreen requests from the controls act on the
 * shared mediaPlayer field.
 */
package com.nornelin.math.four.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.callback.StringArrayCallback;
import com.nornelin.math.four.android.custom.AspectRatioSurfaceView;
import com.nornelin.math.four.android.custom.MediaController;
import com.nornelin.math.four.android.custom.ToastHelper;
import com.nornelin.math.four.android.custom.VideoDownloadTask;
import com.nornelin.math.four.android.data.ItemInfo;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends android.support.v4.app.Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaController.MediaControllerListener {

    private static String TAG = "VideoFragment";
    MediaPlayer mediaPlayer;
    MediaController mediaController;
    AspectRatioSurfaceView videoSurface;
    public ToastHelper loadingDialog;
    private OnFragmentInteractionListener listener;
    private SurfaceHolder surfaceHolder;
    /**
     * Playback position in milliseconds. onPause stores it, and startPlayback sets it before
     * onPrepared seeks to it.
     */
    private int savedPosition = 0;
    /**
     * Set by pause() and cleared by play(). onPrepared reads it, so re-preparing a paused video
     * does not restart it.
     */
    private boolean paused = false;
    /**
     * Guards onCompletion so the activity is notified and the next button shown only the first
     * time the video ends.
     */
    private boolean lectureMarked = false;
    private String videoUrl;
    private TextView nameText;
    private ItemInfo item;
    private int index;
    private int point;
    private WebView descWebView;
    private String description;
    /**
     * True from the start of a download until the task reports "done". deleteCachedFile acts only
     * while it is true.
     */
    private boolean downloading = false;
    private String fileName;
    /**
     * The video URL before AppUtils.resolveUrl is applied. It supplies the download directory key
     * and is resolved again once a download finishes.
     */
    private String originalVideoUrl;
    /**
     * Target file of the latest download, kept so onDetach can remove it.
     */
    private File outputFile = null;
    private Button nextButton;
    private LinearLayout warningLayout;
    private TextView warningText;
    private Button skipButton;
    private Activity activity;
    private int videoWidth, videoHeight;
    private View surfaceContainer, loadingView;
    private FrameLayout infoLayout;
    private String posterUrl;
    private ImageView posterImage;
    private String duration;
    private boolean completed;

    static String getLogTag() {
        return TAG;
    }

    public VideoFragment() {
    }

    public static VideoFragment newInstance(ItemInfo item, int index) {
        VideoFragment fragment = new VideoFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("Index", index);
        arguments.putSerializable("Item", item);
        // These keys must match the ones read back in onCreate(Bundle).
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Resets before releasing and then nulls the field, so the null checks elsewhere treat the
     * player as gone and surfaceCreated builds a new one.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * If the WindowManager is unavailable, the DisplayMetrics keep their default values, so 0 is
     * returned. getScreenHeight follows the same path.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.heightPixels;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            paused = true;
        }
    }

    @Override
    public void play() {
        if (mediaPlayer != null) {
            paused = false;
            mediaPlayer.start();
            completed = false;
        }
    }

    @Override
    public void seekTo(int time) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        }
    }

    @Override
    public void toggleFullscreen() {
        if (isLandscape()) {
            infoLayout.setVisibility(View.VISIBLE);
            ((LectureActivity)activity).exitFullscreen();
        } else {
            infoLayout.setVisibility(View.GONE);
            ((LectureActivity)activity).enterFullscreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        // Keeps the unresolved URL from onCreate before it is replaced by its resolved form a few
        // steps below.
        originalVideoUrl = videoUrl;
        loadingDialog = new ToastHelper(activity);
        loadingDialog.setBackgroundColor(R.color.red);

        nextButton = (Button) view.findViewById(R.id.video_next_btn);
        nextButton.setOnClickListener(new NextClickListener(index));

        posterImage = (ImageView) view.findViewById(R.id.fragment_video_poster);
        if (posterUrl != null) {
            posterImage.setVisibility(View.VISIBLE);
            AppUtils.loadImageWithPlaceholder(activity, posterImage, posterUrl, R.drawable.video_thumb_default);
        } else {
            posterImage.setVisibility(View.INVISIBLE);
        }

        infoLayout = (FrameLayout) view.findViewById(R.id.fragment_video_info);
        warningLayout = (LinearLayout) view.findViewById(R.id.fragment_video_warning);
        warningText = (TextView) view.findViewById(R.id.fragment_video_warning_text);
        skipButton = (Button) view.findViewById(R.id.fragment_video_skip_btn);

        descWebView = (WebView) view.findViewById(R.id.video_desc);
        nameText = (TextView) view.findViewById(R.id.video_name);
        nameText.setText(item.getName());
        description = item.getHtml();
        // A null or empty description hides the description view rather than loading empty HTML.
        if (description != null && description.length() > 0) {
            descWebView.setVisibility(View.VISIBLE);
            descWebView.getSettings().setJavaScriptEnabled(true);
            descWebView.getSettings().setSupportZoom(false);
            descWebView.getSettings().setDefaultTextEncodingName("utf-8");
            descWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            descWebView.getSettings().setAppCacheEnabled(true);
            descWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            descWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            descWebView.getSettings().setSupportZoom(false);
            descWebView.getSettings().setUseWideViewPort(true);
            descWebView.getSettings().setLoadWithOverviewMode(true);
            String category = "article";
            String descriptionHtml = AppUtils.wrapHtml(description, category);
            descWebView.loadDataWithBaseURL("file:///android_asset/", descriptionHtml, "text/html", "UTF-8", null);
        } else {
            descWebView.setVisibility(View.INVISIBLE);
        }

        videoSurface = (AspectRatioSurfaceView) view.findViewById(R.id.videoSurface);
        surfaceContainer = view.findViewById(R.id.fragment_video_container);
        loadingView = view.findViewById(R.id.loading);
        loadingView.setVisibility(View.VISIBLE);

        // The resolved URL decides the path taken. If it contains "http", the video is downloaded
        // before playback. Otherwise it is played at once from savedPosition. A null or empty
        // result shows an error toast instead, and the player is never set up.
        videoUrl = AppUtils.resolveUrl(videoUrl);
        if (videoUrl != null && videoUrl.length() > 0) {
            // fileName is the text after the last slash, so "v/l1/clip.mp4" gives "clip.mp4". With
            // no slash, idx is -1 and the whole string is used.
            int idx = videoUrl.lastIndexOf("/");
            fileName = videoUrl.substring(idx+1);
            // The player and controller must exist before either branch, because startPlayback and
            // the download callback both use mediaPlayer.
            setupPlayer(view);
            if (videoUrl.contains("http")) {
                Toast.makeText(activity, "Đang nạp video!", Toast.LENGTH_SHORT).show();
                downloadVideo(videoUrl, fileName, view);
            } else {
                Log.e(TAG, "video ne "+videoUrl);
                startPlayback(savedPosition);
            }
        } else {
            ToastHelper toast = new ToastHelper(activity);
            toast.setBackgroundColor(R.color.red);
            toast.show("Lỗi khi tải video.\n");
        }

        // Tapping the warning text hides it and retries the download with the same URL and file
        // name.
        warningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            warningLayout.setVisibility(View.GONE);
                        }
                    });
                    downloadVideo(videoUrl, fileName, view);
                }
            }
        });

        // Skipping gives up on the video but still shows the next button, so the user can move on
        // without completing it.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            warningLayout.setVisibility(View.GONE);
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener interface declares no methods, so this only requires the host to implement
        // it. Any other host fails at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, item stays null, and onCreateView then fails on item.getName().
        if (getArguments() != null) {
            item = (ItemInfo) getArguments().getSerializable("Item");
            index = getArguments().getInt("Index");
            // The activity is captured once here and used by every later callback, casts to
            // LectureActivity included.
            activity = getActivity();
            try {
                Log.e(TAG, "onCreate ==== phân tách dữ liệu");
                String content = item.getContent();
                // The content field carries JSON. A missing value or one starting with "null"
                // means no data. Missing keys fall back to Point 0, no URL, the item poster as
                // poster, and no duration.
                if (content != null && content.startsWith("null")){
                    content = null;
                }
                if (content != null) {
                    JSONObject contentJson = new JSONObject(content);
                    point = contentJson.has("Point") ? contentJson.getInt("Point") : 0;
                    videoUrl = contentJson.has("VideoUrl") ? contentJson.getString("VideoUrl") : null;
                    posterUrl = contentJson.has("PosterUrl") ? contentJson.getString("PosterUrl") : item.getPoster();
                    originalVideoUrl = videoUrl;
                    duration = contentJson.has("Duration") ? contentJson.getString("Duration") : null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes only while a download is still marked in progress. A file whose download reported
     * "done" is kept. It tries a plain delete, then a delete through the canonical path, then
     * Context.deleteFile by name, stopping once the file no longer exists.
     */
    public void deleteCachedFile(File file) {
        if (downloading && file != null) {
            file.delete();
            if (file.exists()){
                try {
                    file.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file.exists()){
                    Globals.instance.getApplicationContext().deleteFile(file.getName());
                }
            }
        }
    }

    public void downloadVideo(String videoUrl, String fileName, View view) {
        // Requires a non-null originalVideoUrl. The key is everything up to and including the last
        // slash, so "videos/l1/clip.mp4" gives "videos/l1/" and the directory is filesDir +
        // "/unzipped" + "videos/l1/". A URL without a slash gives an empty key.
        String key = originalVideoUrl.substring(0, originalVideoUrl.lastIndexOf("/") + 1);
        File directory = new File(activity.getFilesDir().toString() + "/unzipped" + key);
        Log.e(TAG, "file="+directory.getAbsolutePath());
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File output = new File(directory, fileName);
        Log.e(TAG, "output="+output.getAbsolutePath());
        outputFile = output;

        VideoDownloadTask downloadTask = new VideoDownloadTask(videoUrl, fileName, directory, new StringArrayCallback() {
            @Override
            public void deliver(String[] result) {
                Log.e(getLogTag(), "output "+result[0]);
                // Any result other than "done", compared case-insensitively, shows the warning
                // after 2000 ms. From there the user can retry or skip.
                if (result[0].equalsIgnoreCase("done")) {
                    // The URL is resolved again from the unresolved original rather than reusing
                    // the download URL, and playback restarts from savedPosition.
                    VideoFragment.this.videoUrl = AppUtils.resolveUrl(originalVideoUrl);
                    Log.e(getLogTag(), "mVideoUrl "+originalVideoUrl+" -#- "+VideoFragment.this.videoUrl);
                    downloading = false;

                    startPlayback(savedPosition);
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
        // The flag is set before the task starts, so a detach during the download removes the
        // partial output file.
        downloading = true;
        // Runs on the shared thread pool rather than the default serial executor, so the download
        // does not wait behind other AsyncTasks.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void exitPlayer() {
        if (isLandscape()) {
            toggleFullscreen();
            mediaController.updateFullscreenButton();
        }
    }

    /**
     * Registers this fragment for surface callbacks and creates a player with listeners but no
     * data source. The source is set later by startPlayback, or by surfaceCreated when it has to
     * rebuild the player.
     */
    public void setupPlayer(View view) {
        // Setup main controls view
        surfaceHolder = videoSurface.getHolder();
        surfaceHolder.addCallback(this);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(this);

        // Setup media controller
        mediaController = new MediaController.ControlBuilder(activity, this)
                .withTitle(item.getName())
                .withSurfaceView(videoSurface)
                .withTitleToggle(true)
                .withPlayPauseButton(true)
                .withBackButton(true)
                .withBackIcon(R.drawable.ic_arrow_back_white_48dp)
                .withPauseIcon(R.drawable.ic_pause_white_24dp)
                .withPlayIcon(R.drawable.ic_play_white_24dp)
                .withExitFullscreenIcon(R.drawable.ic_fullscreen_exit_white_48dp)
                .withFullscreenIcon(R.drawable.ic_fullscreen_white_48dp)
                .build((FrameLayout)view.findViewById(R.id.videoSurfaceContainer));

        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            e.printStackTrace();
        }

        // Each touch shows or hides the controls. Returning false leaves the event unconsumed.
        videoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mediaController.toggle();
                return false;
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Remove cached file
        deleteCachedFile(outputFile);
    }

    public void startPlayback(int startingPosition) {
        // Only IOException from setDataSource is caught. A missing player silently skips playback.
        try {
            posterImage.setVisibility(View.INVISIBLE);
            if (mediaPlayer != null) {
                // Reset first: surfaceCreated may have prepared this player already, or left it in
                // the error state by preparing it before it had a source.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(activity, Uri.parse(videoUrl));
                // onPrepared seeks to savedPosition and starts playback once the player is ready.
                savedPosition = startingPosition;
                mediaPlayer.prepareAsync();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
        // Leave fullscreen on completion so the info area and next button are visible again.
        // updateFullscreenButton keeps the controller's icon in step.
        if (isLandscape()) {
            toggleFullscreen();
            mediaController.updateFullscreenButton();
        }

        // Logs the same current position twice.
        Log.e(TAG, mediaPlayer.getCurrentPosition()+" == "+mediaPlayer.getCurrentPosition());
        // lectureMarked makes the completion mark and point-bearing next button happen at most
        // once per fragment instance.
        if (!lectureMarked) {
            lectureMarked = true;
            ((LectureActivity)activity).onPageChanged(index);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resizes only once the video's own size is known and the fragment is attached. The screen
        // size is passed where onVideoSizeChanged passes the container size.
        if(videoWidth > 0 && videoHeight > 0 && getContext() != null) {
            videoSurface.setVideoSize(getScreenWidth(getContext()),getScreenHeight(getContext()),videoSurface.getWidth(),videoSurface.getHeight());
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Log.e(TAG, "onPrepared isPause="+paused);
        // Preparation finished, so the loading indicator gives way to the video surface and
        // controls.
        mediaController.setVisibility(View.VISIBLE);
        mediaController.show();
        loadingView.setVisibility(View.GONE);
        videoSurface.setVisibility(View.VISIBLE);

        // Resume from the position saved in onPause(). Playback starts only if the user had not paused,
        // since pause() sets paused and play() clears it.
        seekTo(savedPosition);
        if (!paused) mediaPlayer.start();
        completed = false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The sizes are read from the player rather than the callback arguments and stored for
        // onConfigurationChanged. The surface is fitted only when both are positive, since zero
        // means the size is not yet known.
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        if(videoHeight>0 && videoWidth>0 && mediaPlayer!=null) {
            videoSurface.setVideoSize(surfaceContainer.getWidth(),surfaceContainer.getHeight(),mediaPlayer.getVideoWidth(),mediaPlayer.getVideoHeight());
        }
    }

    // Implement SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(TAG, savedPosition+" surfaceCreated "+videoUrl);
        Log.e(TAG, " surfaceCreated "+mediaPlayer);
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(activity, Uri.parse(videoUrl));
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
            }
            mediaPlayer.setDisplay(holder);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "surfaceCreated Exception " + e.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here means every surface recreation goes through the rebuild path in
        // surfaceCreated.
        releasePlayer();
    }

    @Override
    public boolean isLandscape() {
      // Uses the requested orientation, not the current configuration, so it reflects what
      // enterFullscreen or exitFullscreen asked for.
      return activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume "+savedPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Becomes 0 if the player was already released, so a later prepare would start from the
        // beginning.
        savedPosition = getCurrentPosition();
        Log.e(TAG, "onPause "+savedPosition);
    }

    /**
     * Carries the fragment's index at creation, which is later passed to openPage.
     */
    private class NextClickListener implements View.OnClickListener {
        int index;

        NextClickListener(int index) {
            this.index = index;
        }
        @Override
        public void onClick(View v) {
            if (activity != null) {
                // Disabled right away so repeated taps during the delay cannot award the points
                // more than once.
                v.setEnabled(false);
                // The points from the content JSON are added as both points and progress, and then
                // the page at index is opened.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is left to report to once the screen has been left.
                        if (getActivity() == null) return;
                        ((LectureActivity) activity).addPoints(point);
                        ((LectureActivity) activity).addProgress(point);
                        ((LectureActivity) activity).openPage(index);
                    }
                }, 250);
            }
        }
    }
}
