/*
 * Hosts an age keyboard and a children button. The button hides itself and closes the screen with
 * a fade, while two public methods finish with RESULT_OK and an extra the caller reads to choose
 * the next step.
 */
package com.nornelin.math.four.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.custom.KeyboardView;

public class ParentsActivity extends AppCompatActivity {

  /**
   * The goto extra is set to the string login.
   */
  public void finishWithLoginResult() {
    Intent resultIntent = new Intent();
    resultIntent.putExtra("goto", "login");
    setResult(Activity.RESULT_OK, resultIntent);
    finish();
  }

  public void closeWithAnimation() {
    finish();
    // Called after finish, so the fade replaces the default closing animation.
    overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_parents);

    KeyboardView ageKeyboard = (KeyboardView) findViewById(R.id.ageKeyboard);
    ageKeyboard.setActivity(this);

    Button childrenBtn = (Button) findViewById(R.id.childrenBtn);
    childrenBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setVisibility(View.INVISIBLE);
        closeWithAnimation();
      }
    });
  }

  /**
   * Uses the key gotoooo with the int 1, unlike the goto string extra above, so the caller must
   * read this exact key.
   */
  public void finishWithAgeResult() {
    Intent resultIntent = new Intent();
    resultIntent.putExtra("gotoooo", 1);
    setResult(Activity.RESULT_OK, resultIntent);
    finish();
  }



}
