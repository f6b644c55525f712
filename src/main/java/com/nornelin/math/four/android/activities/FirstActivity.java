/*
 * Entry screen that decides where the user goes next. onCreate reads the saved profile from
 * profile_math_four.json. If one parses, it also loads the token file into Globals and moves
 * straight to MainActivity; otherwise it reveals the children and parents buttons. Those buttons
 * launch ChildrenActivity or ParentsActivity for a result under request code 18881.
 * onActivityResult then either goes on to LoginActivity under code 13579, or fills in missing
 * Globals.profile and Globals.token, saves them and opens MainActivity with courseId. A cancelled
 * or data-less result brings the two buttons back.
 */
package com.nornelin.math.four.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.MainActivity;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

public class FirstActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = FirstActivity.class.getSimpleName();

    private Button childrenButton, parentsButton;

    /**
     * Course handed to MainActivity; each path here sets it to 13 except a 24680 result, which
     * reads courseIdFromCourse.
     */
    private int courseId = 13;

    /**
     * The login screen answers under request code 13579, where the skip extra decides how the
     * Globals are filled.
     */
    private void goLogin() {
        Intent mIntent = new Intent(FirstActivity.this, LoginActivity.class);
        startActivityForResult(mIntent, 13579);
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    /**
     * Finishes after starting MainActivity, so this entry screen is not left on the back stack.
     */
    public void goMainActivity() {
        Log.e(TAG, "goMainActivity()" + courseId);
        Intent mIntent = new Intent(FirstActivity.this, MainActivity.class);
        mIntent.putExtra("courseIdFromSplash", courseId);
        startActivity(mIntent);
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
        finish();
    }

    /**
     * Parents and children share request code 18881, so onActivityResult treats both alike, keyed
     * on the gotoooo extra.
     */
    public void goParents() {
        Intent mIntent = new Intent(FirstActivity.this, ParentsActivity.class);
        startActivityForResult(mIntent, 18881);
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    public void goChildren() {
        Intent mIntent = new Intent(FirstActivity.this, ChildrenActivity.class);
        startActivityForResult(mIntent, 18881);
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result carrying data is acted on; anything else, such as backing out,
        // re-shows and re-enables the buttons that onClick hid.
        if (resultCode == RESULT_OK && data != null) {
            int goToResult;
            switch (requestCode) {
                case 18881:
                    // A gotoooo of 1 continues without login. A missing profile becomes a
                    // SettingsInfo of an empty string and course 13, and a missing token becomes a
                    // ResultInfo of an empty string, each saved. Any other value, including the
                    // default 0, opens login and returns before goMainActivity.
                    goToResult = data.getIntExtra("gotoooo", 0);
                    Log.e(TAG, "goTo =  " + goToResult);
                    if (goToResult == 1) {
                        courseId = 13;
                        if (Globals.profile == null) {
                            Globals.profile = new SettingsInfo("", courseId);
                            Globals.saveProfile();
                        }
                        if (Globals.token == null) {
                            Globals.token = new ResultInfo("");
                            Globals.saveToken();
                        }
                    } else {
                        goLogin();
                        return;
                    }

                    goMainActivity();

                    break;
                case 13579:
                    // A skip of 1 fills missing Globals as above; otherwise Globals.profile must
                    // already be set, since its course id is reset to 13 and saved without a null
                    // check.
                    goToResult = data.getIntExtra("skip", 0);
                    if (goToResult == 1) {
                        courseId = 13;
                        if (Globals.profile == null) {
                            Globals.profile = new SettingsInfo("", courseId);
                            Globals.saveProfile();
                        }
                        if (Globals.token == null) {
                            Globals.token = new ResultInfo("");
                            Globals.saveToken();
                        }
                    } else {
                        courseId = 13;
                        Globals.profile.setCourseId(courseId);
                        Globals.saveProfile();
                    }

                    goMainActivity();

                    break;
                case 24680:
                    // The course comes from courseIdFromCourse, 13 when absent, and is saved into
                    // the existing profile, which must be non-null.
                    courseId = data.getIntExtra("courseIdFromCourse", 13);
                    Globals.profile.setCourseId(courseId);
                    Globals.saveProfile();

                    goMainActivity();

                    break;
            }
        } else {
            childrenButton.setVisibility(View.VISIBLE);
            parentsButton.setVisibility(View.VISIBLE);
            childrenButton.setEnabled(true);
            parentsButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        // The tapped button hides both and disables the other, so a second child screen cannot be
        // started while one is open.
        if (v == childrenButton) {
            parentsButton.setEnabled(false);
            childrenButton.setVisibility(View.INVISIBLE);
            parentsButton.setVisibility(View.INVISIBLE);
            goChildren();
        }
        if (v == parentsButton) {
            childrenButton.setEnabled(false);
            childrenButton.setVisibility(View.INVISIBLE);
            parentsButton.setVisibility(View.INVISIBLE);
            goParents();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        Log.e(TAG, "onCreate");

        // Initialises the mobile ads SDK with the app id each time this entry screen is created.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        childrenButton = (Button) findViewById(R.id.childrenBtn);
        parentsButton = (Button) findViewById(R.id.parentsBtn);

        Gson gson = new Gson();

        final SettingsInfo settingsInfo;

        Log.e(TAG, gson.toJson(Globals.token));
        Log.e(TAG, gson.toJson(Globals.profile));

        // An absent or empty profile file counts as a first run and shows the two buttons; a file
        // that parses to null shows neither and wires no listeners.
        String settingsInfoJson = AppUtils.readTextFile(FirstActivity.this, "profile_math_four.json");
        if (settingsInfoJson != null && !settingsInfoJson.isEmpty()) {
            settingsInfo = gson.fromJson(settingsInfoJson, SettingsInfo.class);
            if (settingsInfo != null) {
                Globals.profile = settingsInfo;
                if (Globals.profile.getAvatar() != null) {
                    Globals.profile.getAvatar();
                }

                // A stored course id of 0 or less falls back to 13.
                if (Globals.profile.getCourseId() <= 0) {
                    Globals.profile.setCourseId(13);
                }

                Log.e(TAG, "Globals.profile =  " + settingsInfoJson);

                String tokenInfoJson = AppUtils.readTextFile(FirstActivity.this, "token_math_four.json");
                // Gson returns null for null or empty input, so a missing or empty token file
                // leaves Globals.token null.
                Globals.token = gson.fromJson(tokenInfoJson, ResultInfo.class);
                // finish() inside this call does not stop onCreate, so the url handling below still
                // runs; the GoFrom handling is skipped once finishing.
                goMainActivity();
            }
        } else {
            childrenButton.setVisibility(View.VISIBLE);
            parentsButton.setVisibility(View.VISIBLE);
            childrenButton.setOnClickListener(this);
            parentsButton.setOnClickListener(this);
        }

        Intent intent = getIntent();
        if (intent.hasExtra("url")) {
            final String url = intent.getStringExtra("url");
            if (url != null && !url.isEmpty()) {
                Handler handler = new Handler();
                // Play Store detail links open through Globals.rateApp and any other url through
                // Globals.openUrl, both after a 1500 ms delay.
                if (url.contains("play.google.com/store/apps/details?id")) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Globals.rateApp();
                        }
                    }, 1500);
                } else {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Globals.openUrl(url);
                        }
                    }, 1500);
                }
            }
        }

        // Once goMainActivity has run the screen is finishing, so GoFrom=Main opens the parents
        // screen only when onCreate did not already move on to MainActivity.
        if (intent.hasExtra("GoFrom") && !isFinishing()) {
            String goFrom = intent.getStringExtra("GoFrom");
            Log.e(TAG, "GoFrom2 =  " + goFrom);
            if (goFrom != null) {
                if (goFrom.equalsIgnoreCase("Main")) {
                    Log.e(TAG, "GoFrom3 =  " + goFrom);
                    goParents();
                }
            }
        }
    }

}
