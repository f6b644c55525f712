/*
 * Relays the notification's url and message extras to FirstActivity and finishes at once, so Back
 * never returns here. A plain launch passes both extras on as null.
 */
package com.nornelin.math.four.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: forwards to FirstActivity with the url and message a notification gives it.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, FirstActivity.class);
        intent.putExtra("url", getIntent().getStringExtra("url"));
        intent.putExtra("message", getIntent().getStringExtra("message"));
        startActivity(intent);
        finish();
    }
}
