/*
 * Screen that inflates the activity_active layout when created and adds no behavior of its own
 * beyond that.
 */
package com.nornelin.math.four.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nornelin.math.four.android.R;

public class ActiveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active);

    }

}
