/*
 * Screen that shows the children layout and closes from its back button with a fast fade. It sets
 * no result, so FirstActivity, which starts it for a result, receives a cancel and shows its two
 * buttons again.
 */
package com.nornelin.math.four.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.nornelin.math.four.android.R;

public class ChildrenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children);

        Button childrenBackBtn = (Button) findViewById(R.id.childrenBackBtn);
        childrenBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
            }
        });

    }

}
