/*
 * Screen that inflates the activity_bookmark layout when created; it sets no listeners and keeps
 * no state of its own.
 */
package com.nornelin.math.four.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nornelin.math.four.android.R;

public class BookmarkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

    }

}
