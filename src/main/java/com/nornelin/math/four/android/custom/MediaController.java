/*
 * Builds a video control overlay from a ControlBuilder, which holds the player listener, the
 * title, which parts to show and the icon resources. The overlay never touches the player
 * directly. Every button and seek goes through MediaControllerListener, and the view then re-reads
 * the player's state. One Handler drives two runnables: progressUpdater refreshes the bars once a
 * second while they are shown, and hider hides them HIDE_AFTER ms after the last show call. The
 * controls start hidden and are made only through ControlBuilder.build.
 */
package com.nornelin.math.four.android.custom;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornelin.math.four.android.R;

import java.util.Locale;

/**
 * The video controls laid over a player's surface: a top bar (back, title) and a bottom bar
 * (play/pause, seek bar, times, fullscreen). The player is reached through its listener.
 */
public class MediaController extends FrameLayout {

    public interface MediaControllerListener {
        void play();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int position);
        boolean isPlaying();
        boolean isCompleted();
        int getBufferPercentage();
        boolean isLandscape();
        void toggleFullscreen();
        void exitPlayer();
    }

    /**
     * Milliseconds the bars stay up after the last show(); each call to show() restarts the count.
     */
    private static final int HIDE_AFTER = 3000;
    private final ControlBuilder builder;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the view, so both
     * runnables run on that thread.
     */
    private final Handler handler = new Handler();
    private View topBar, bottomBar;
    private ImageButton playPauseButton, fullscreenButton;
    private SeekBar seekBar;
    private TextView positionText, durationText;
    /**
     * True between show() and hide(). progressUpdater posts itself again only while this is set,
     * so hide() also ends the loop.
     */
    private boolean showing;

    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Ticks once a second, so the times update at one-second steps.
            if (showing) handler.postDelayed(this, 1000);
        }
    };

    private MediaController(ControlBuilder builder) {
        super(builder.activity);
        this.builder = builder;
        LayoutInflater.from(builder.activity).inflate(R.layout.media_controller, this, true);
        topBar = findViewById(R.id.media_controller_top);
        bottomBar = findViewById(R.id.media_controller_bottom);
        ImageButton backButton = (ImageButton) findViewById(R.id.media_controller_back);
        playPauseButton = (ImageButton) findViewById(R.id.media_controller_play_pause);
        fullscreenButton = (ImageButton) findViewById(R.id.media_controller_fullscreen);
        seekBar = (SeekBar) findViewById(R.id.media_controller_seek);
        positionText = (TextView) findViewById(R.id.media_controller_position);
        durationText = (TextView) findViewById(R.id.media_controller_duration);
        ((TextView) findViewById(R.id.media_controller_title)).setText(builder.title);

        // The top bar shows when either of its two parts is enabled; with neither, it takes no
        // space.
        topBar.setVisibility(builder.titleToggle || builder.backButton ? VISIBLE : GONE);
        findViewById(R.id.media_controller_title).setVisibility(builder.titleToggle ? VISIBLE : GONE);
        backButton.setVisibility(builder.backButton ? VISIBLE : GONE);
        playPauseButton.setVisibility(builder.playPauseButton ? VISIBLE : GONE);
        fullscreenButton.setVisibility(builder.fullscreenButton ? VISIBLE : GONE);
        // 0 means no icon was given, and the layout's own image stays; the same rule holds for
        // every icon below.
        if (builder.backIcon != 0) backButton.setImageResource(builder.backIcon);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.listener.exitPlayer();
            }
        });
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice follows the player's current state, not the icon, so the button stays
                // right even if playback changed on its own. show() then restarts the hide timer.
                if (builder.listener.isPlaying()) builder.listener.pause();
                else builder.listener.play();
                updatePlayPauseButton();
                show();
            }
        });
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.listener.toggleFullscreen();
                updateFullscreenButton();
                show();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek. setProgress in updateProgress also fires this callback,
                // with fromUser false, and ignoring that call keeps a refresh from seeking the
                // player.
                if (fromUser) {
                    builder.listener.seekTo(progress);
                    positionText.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Stops the pending hide so the bars stay up while the thumb is held; the show()
                // on release starts a new timer.
                handler.removeCallbacks(hider);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
        updatePlayPauseButton();
        updateFullscreenButton();
        // Starts hidden; the first toggle() shows the controls.
        hide();
    }

    /** Shows the controls and hides them again after a few seconds. */
    public void show() {
        showing = true;
        topBar.setVisibility(builder.titleToggle || builder.backButton ? VISIBLE : GONE);
        bottomBar.setVisibility(VISIBLE);
        updatePlayPauseButton();
        // Removing before posting keeps repeated show() calls from stacking several update loops.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
        handler.removeCallbacks(hider);
        handler.postDelayed(hider, HIDE_AFTER);
    }

    public void hide() {
        showing = false;
        topBar.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        handler.removeCallbacks(progressUpdater);
    }

    /** Shows hidden controls, or hides shown ones (a touch on the surface). */
    public void toggle() {
        if (showing) hide();
        else show();
    }

    /** Sets the fullscreen icon from the listener's orientation. */
    public void updateFullscreenButton() {
        // Landscape is taken as fullscreen, so there the button shows the exit icon.
        int icon = builder.listener.isLandscape() ? builder.exitFullscreenIcon : builder.fullscreenIcon;
        if (icon != 0) fullscreenButton.setImageResource(icon);
    }

    private void updatePlayPauseButton() {
        int icon = builder.listener.isPlaying() ? builder.pauseIcon : builder.playIcon;
        if (icon != 0) playPauseButton.setImageResource(icon);
    }

    private void updateProgress() {
        int duration = builder.listener.getDuration();
        int position = builder.listener.getCurrentPosition();
        // A negative duration from a player that is not ready is clamped to 0.
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(position);
        // Buffer as a share of the duration: 200000 ms at 50 percent marks 100000.
        seekBar.setSecondaryProgress(duration * builder.listener.getBufferPercentage() / 100);
        positionText.setText(formatTime(position));
        durationText.setText(formatTime(duration));
    }

    private static String formatTime(int millis) {
        // Negative input shows as 00:00. 125000 ms is 125 s, giving "02:05"; minutes are not
        // capped, so 3725000 ms gives "62:05".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Collects the options before the view exists. The constructor reads them once, except the
     * listener and the icons, which are read at every update.
     */
    public static class ControlBuilder {
        private final Activity activity;
        private final MediaControllerListener listener;
        private String title = "";
        private SurfaceView surfaceView;
        private boolean titleToggle, backButton, playPauseButton, fullscreenButton;
        /**
         * Icons default to 0, which means the layout's own image is kept.
         */
        private int backIcon, pauseIcon, playIcon, exitFullscreenIcon, fullscreenIcon;

        public ControlBuilder(Activity activity, MediaControllerListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public ControlBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public ControlBuilder withSurfaceView(SurfaceView surfaceView) {
            this.surfaceView = surfaceView;
            return this;
        }

        public ControlBuilder withTitleToggle(boolean show) {
            this.titleToggle = show;
            return this;
        }

        public ControlBuilder withBackButton(boolean show) {
            this.backButton = show;
            return this;
        }

        public ControlBuilder withPlayPauseButton(boolean show) {
            this.playPauseButton = show;
            return this;
        }

        public ControlBuilder withFullscreenButton(boolean show) {
            this.fullscreenButton = show;
            return this;
        }

        public ControlBuilder withBackIcon(int icon) {
            this.backIcon = icon;
            return this;
        }

        public ControlBuilder withPauseIcon(int icon) {
            this.pauseIcon = icon;
            return this;
        }

        public ControlBuilder withPlayIcon(int icon) {
            this.playIcon = icon;
            return this;
        }

        public ControlBuilder withExitFullscreenIcon(int icon) {
            this.exitFullscreenIcon = icon;
            return this;
        }

        public ControlBuilder withFullscreenIcon(int icon) {
            this.fullscreenIcon = icon;
            return this;
        }

        /** Adds the controls over the surface inside container and returns them. */
        public MediaController build(FrameLayout container) {
            MediaController controller = new MediaController(this);
            container.addView(controller, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return controller;
        }
    }
}
