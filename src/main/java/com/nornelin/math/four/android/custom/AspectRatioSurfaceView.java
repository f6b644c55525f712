/*
 * Sizes a SurfaceView to match a video's aspect ratio and sets the surface buffer to the video's
 * pixel size. setVideoSize picks the ratio from the screen orientation. In portrait it fits the
 * view inside the given width and height; in landscape it fits the view inside the screen. It then
 * applies the layout params and makes the view visible.
 */
package com.nornelin.math.four.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class AspectRatioSurfaceView  extends SurfaceView {
    protected AspectRatioSurfaceView(Context context) {
        super(context);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height, int video_width, int video_height) {

        // The ratio needs both video dimensions to be positive; otherwise the view is left as it
        // is.
        if (video_width <= 0 || video_height <= 0) return;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        int tab = (int) (0 * getContext().getResources().getDisplayMetrics().density);

        // In portrait the ratio is width over height, and in landscape it is height over width, so
        // the branches below multiply or divide to match.
        float aspectRatio;
        if (screenWidth < screenHeight) {
            aspectRatio = (float) video_width / (float) video_height;
        } else {
            aspectRatio = (float) video_height / (float) video_width;
        }

        if (screenWidth < screenHeight) {
            if (video_width > video_height) {

                // Portrait with a wide video fits the given width: with width 1080, height 1920
                // and a 1280x720 video, the ratio is 1.78, which gives height 607 and width 1080.
                float aspectHeight = (width / aspectRatio);

                if (aspectHeight > height) {

                    layoutParams.height = height;
                    layoutParams.width = (int) (height * aspectRatio);

                } else {

                    layoutParams.height = (int) aspectHeight;
                    layoutParams.width = width;
                }
            } else if (video_width <= video_height) {

                float aspectWidth = (height * aspectRatio);

                if (aspectWidth > width) {

                    layoutParams.width = width;
                    layoutParams.height = (int) (width / aspectRatio);

                } else {

                    layoutParams.width = (int) aspectWidth;
                    layoutParams.height = height;

                }
            }
        } else if (screenWidth > screenHeight) {
            if (video_width > video_height) {

                // With a 1920x1080 screen and a 1280x720 video, the ratio is 0.5625, so 1920 x
                // 0.5625 = 1080. That is not above the screen height, so the view fills the
                // screen.
                float aspectHeight = screenWidth * aspectRatio;

                if (aspectHeight > screenHeight - tab) {

                    layoutParams.height = screenHeight - tab;
                    layoutParams.width = (int) (layoutParams.height / aspectRatio);

                } else {

                    layoutParams.height = (int) aspectHeight;
                    layoutParams.width = screenWidth;

                }
            } else if (video_width < video_height) {

                layoutParams.height = screenHeight - tab;
                layoutParams.width = (int) (layoutParams.height / aspectRatio);

            } else {
                // A square video becomes a square whose side is the screen height.
                layoutParams.height = screenHeight - tab;
                layoutParams.width = layoutParams.height;
            }
        }
        // When the screen width equals its height, neither branch runs and the current params are
        // applied unchanged.
        this.setLayoutParams(layoutParams);
        getHolder().setFixedSize(video_width, video_height);
        this.setVisibility(View.VISIBLE);
    }

}
