/*
 * Course picker with a single course button that sends course 13 to MainActivity. The button
 * starts invisible. A Handler post 250 ms after creation shows it and starts a zoom-fade
 * animation, and only that animation's end callback sets animationFinished and lets taps through.
 * A tap disables the button, passes the id as courseIdFromSplash and finishes this screen with a
 * fast fade.
 */
package com.nornelin.math.four.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.nornelin.math.four.android.MainActivity;
import com.nornelin.math.four.android.R;

public class CourseActivity extends AppCompatActivity {

    static final String TAG = CourseActivity.class.getSimpleName();

    /**
     * False until a zoom-in animation ends; taps arriving earlier are ignored rather than queued.
     */
    private boolean animationFinished = false;

    /**
     * Finishes after starting MainActivity, so pressing back on the main screen does not return to
     * the picker.
     */
    public void openMainActivity(int courseId) {
        Intent intent = new Intent(CourseActivity.this, MainActivity.class);
        intent.putExtra("courseIdFromSplash", courseId);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    /**
     * Shows the up arrow and removes the bar's shadow; an exception, such as one from a null
     * support action bar, is logged instead of ending onCreate.
     */
    public void configureActionBar() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0f);
        } catch (final Exception e) {
            Log.e(TAG + "Exception", e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course);
        setTitle("Chọn khóa học");

        configureActionBar();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final LinearLayout mathButton = (LinearLayout) findViewById(R.id.math_13_btn);
        mathButton.setVisibility(View.INVISIBLE);
        mathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animationFinished) {
                    // Disabling before navigating stops a second quick tap from starting
                    // MainActivity again.
                    mathButton.setEnabled(false);
                    openMainActivity(13);
                }
            }
        });

        final Animation zoominAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_fade_in);
        final Animation zoominAnim2 = AnimationUtils.loadAnimation(this, R.anim.zoom_fade_in);

        // On end, the button is set visible again and opened for taps.
        zoominAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mathButton.setVisibility(View.VISIBLE);
                animationFinished = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        zoominAnim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationFinished = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The Handler runs the post on the main thread; the button is made visible just before the
        // animation so the zoom-in is drawn.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mathButton.setVisibility(View.VISIBLE);
                mathButton.startAnimation(zoominAnim);
            }
        }, 250);

    }

}
