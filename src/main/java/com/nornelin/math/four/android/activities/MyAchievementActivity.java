/*
 * Shows the signed-in user's name, avatar and earned points and certificates. onCreate binds the
 * views and hides the scroll view. With a valid token it then fetches the data; with an expired
 * one it clears user data and returns to FirstActivity. fetchWallets sends a GET with the user id,
 * and its listener parses the JSON into achievements and calls populateAchievements. That method
 * filters, sorts and inflates rows into the point and certificate lists, then swaps the loading
 * bar for the scroll view. On an error without a network response the warning text appears, and
 * tapping it calls fetchWallets again after one second.
 */
package com.nornelin.math.four.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.data.Achievement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyAchievementActivity extends AppCompatActivity {

  static final String TAG = "MyAchievementActivity";

  /**
   * Set to this in onCreate so the anonymous listeners and the error handler can pass the activity
   * as a context.
   */
  private MyAchievementActivity self;
  Calendar calendar;
  SimpleDateFormat dateFormat;
  /**
   * One params object with full width and wrapped height, shared by every inflated point, empty
   * and certificate row. Rows are inflated without a parent, so the layout file's own width and
   * height are not applied and this sets them instead.
   */
  private RelativeLayout.LayoutParams itemLayoutParams;

  private ImageView avatarImage;
  private TextView nameText;
  private TextView achieveWarningText;
  private TextView certificateCountText, subscriptionCountText;
  private RelativeLayout viewAllSubscriptionButton, viewAllCertificateButton;

  private LinearLayout subscriptionView, pointView, certificateView;
  private LinearLayout subListLayout, pointListLayout, certificateListLayout;

  private ProgressBar loadingBar;
  private ScrollView scrollView;

  private ArrayList<Object> subscriptionItems = new ArrayList<>();
  /**
   * Replaced as a whole by each non-empty response and read by populateAchievements.
   */
  private ArrayList<Achievement> achievements = new ArrayList<>();

  /**
   * Rebuilt on every populateAchievements call. The certificate list's size also decides whether
   * the view-all certificate button scrolls.
   */
  private ArrayList<Achievement> pointItems = new ArrayList<>();
  private ArrayList<Achievement> certificateItems = new ArrayList<>();

  private com.google.gson.Gson gson = new com.google.gson.Gson();

  private void addPointView(Achievement achievement) {
    if (achievement == null) return;

    RelativeLayout view;
    view = (RelativeLayout) getLayoutInflater().inflate(R.layout.point_item_layout, null);
    view.setLayoutParams(itemLayoutParams);

    TextView pointName = (TextView) view.findViewById(R.id.pointName);
    TextView pointValue = (TextView) view.findViewById(R.id.pointValue);
    ImageView pointIcon = (ImageView) view.findViewById(R.id.pointIcon);

    // Only the item with id 13 gets the splash icon; every other row keeps the icon set in the
    // item layout.
    if (achievement.getId() == 13) {
      pointIcon.setImageDrawable(getResources().getDrawable(R.drawable.splash_icon));
    }

    pointName.setText(achievement.getName());
    // The achievement's value is shown as the number of points earned.
    pointValue.setText("Đạt được " + achievement.getValue() + " điểm");
    pointListLayout.addView(view);
  }

  /**
   * Adds one row with the given text to the given list; populateAchievements uses it only when
   * there are no point items.
   */
  private void addEmptyView(String emptyText, LinearLayout parentView) {
    RelativeLayout view;
    view = (RelativeLayout) getLayoutInflater().inflate(R.layout.empty_item_layout, null);
    view.setLayoutParams(itemLayoutParams);

    TextView emptyTextView = (TextView) view.findViewById(R.id.empty_text);
    emptyTextView.setText(emptyText);

    parentView.addView(view);
  }

  private void addCertificateView(final Achievement achievement) {
    if (achievement == null) return;

    final RelativeLayout view;
    view = (RelativeLayout) getLayoutInflater().inflate(R.layout.certificate_item_new_layout, null);
    view.setLayoutParams(itemLayoutParams);

    TextView cerName = (TextView) view.findViewById(R.id.cerName);
    cerName.setText(achievement.getName());

    // A click passes the achievement's value as the section id, so a certificate's value must hold
    // its section.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openCertificate(achievement.getValue());
      }
    });
    certificateListLayout.addView(view);
  }

  /**
   * Builds the certificate address from the token's user id and the section id, then hands it to
   * any app that can view it, such as a browser. No result comes back to this activity.
   */
  private void openCertificate(int sectionId) {
    String url = "https://learning.example/hoc/course/certificate?userId=" + Globals.token.getUserId() + "&sectionId=" + sectionId;
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /**
   * Rebuilds the point and certificate lists from achievements. An item needs status 1 and an id
   * in AppUtils.keyCodes, and a type of "point" or "certificate" in any letter case; anything
   * else is dropped. The list layouts are not cleared here, so each call appends rows after any
   * already shown.
   */
  private void populateAchievements() {
    pointItems = new ArrayList<>();

    certificateItems = new ArrayList<>();

    for (Achievement item : achievements) {
      // only active items whose id is in the allowed list are shown
      if (item.getStatus() != 1 || !AppUtils.containsValue(AppUtils.keyCodes, item.getId())) {
        continue;
      } else {
        if (item.getType().equalsIgnoreCase("point")) {
          pointItems.add(item);
        }
        if (item.getType().equalsIgnoreCase("certificate")) {
          certificateItems.add(item);
        }
      }
    }

    // Sorting is skipped for zero or one item, since the order cannot change.
    if (pointItems.size() > 1) {
      sortAchievements(pointItems);
    }
    // Only the point list gets an empty-state row; an empty certificate list shows no row and a
    // count of 0.
    if (pointItems.size() <= 0) {
      addEmptyView("Bạn chưa đạt được thành tích nào.", pointListLayout);
    }
    for (Achievement achievement : pointItems) {
      addPointView(achievement);
    }

    // The point section is made visible even when it holds only the empty-state row.
    runOnUiThread(new Runnable() {
      public void run() {
        pointView.setVisibility(View.VISIBLE);
      }
    });

    if (certificateItems.size() > 1) {
      sortAchievements(certificateItems);
    }

    // The count shown is the number of filtered certificates.
    int count = certificateItems.size();
    for (Achievement certificate : certificateItems) {
      addCertificateView(certificate);
    }
    certificateCountText.setText(count + "");

    runOnUiThread(new Runnable() {
      public void run() {
      }
    });

    // Here the scroll view, hidden in onCreate, becomes visible, and the loading bar is hidden.
    scrollView.setVisibility(View.VISIBLE);
    loadingBar.setVisibility(View.INVISIBLE);

  }

  /**
   * Sort list of achievements
   */

  public void sortAchievements(ArrayList<Achievement> list) {
    Collections.sort(list, new Comparator<Achievement>() {
      @Override
      public int compare(Achievement k1, Achievement k2) {
        return Integer.compare(k1.getId(), k2.getId());
      }
    });
  }

  /**
   * Finishing this activity takes it off the back stack, so pressing back from FirstActivity does
   * not return here.
   */
  public void navigateToFirst() {
    startActivity(new Intent(this, FirstActivity.class));
    finish();
  }

  /**
   * The same params go into the query string and to the request. The request is queued on the
   * shared Globals queue, and its listeners update the views.
   */
  public void fetchWallets() {

    HashMap<String, String> params = new HashMap<>();
    params.put("userId", String.valueOf(Globals.token.getUserId()));
    params.put("courseType", "Math");
    params.put("appId", "com.nornelin.math.four.android");

    String url = AppUtils.appendQueryParams("https://apis.learning.example/v1/courses/wallets", params);
    Log.e(TAG, url);

    GzipStringRequest stringRequest = new GzipStringRequest
        (Request.Method.GET, url, params, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            Log.e(TAG, "response = " + response);
            // A null or empty body leaves the previous achievements list in place, and
            // populateAchievements still runs. With no earlier data the user sees the empty-state
            // row.
            if (response != null && !response.isEmpty()) {
              // The TypeToken keeps the List element type that erasure would lose, so each JSON
              // entry becomes an Achievement.
              achievements = gson.fromJson(response, new com.google.gson.reflect.TypeToken<List<Achievement>>() {
              }.getType());
            }
            populateAchievements();
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // Errors that carry error.networkResponse go to the shared handler. Any other error shows the
            // warning text, and tapping it retries.
            if (error.networkResponse != null) {
              AppUtils.showVolleyResponseError(error, self);
            } else {
              loadingBar.setVisibility(View.INVISIBLE);
              achieveWarningText.setVisibility(View.VISIBLE);
            }
          }
        });

    // Caching is off, so a retry goes to the network instead of replaying a stored response.
    stringRequest.setShouldCache(false);
    Globals.requestQueue.add(stringRequest);
  }

  // method cài đặt cho ActionBar
  public void setupActionBar() {
    // getSupportActionBar returns null when the theme has no action bar; the catch logs the
    // resulting exception instead of crashing.
    try {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setElevation(0f);
    } catch (Exception e) {
      Log.e(TAG + "Exception", e.toString());
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_achievement);

    setupActionBar();

    self = this;

    calendar = Calendar.getInstance();
    dateFormat = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US);
    itemLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    avatarImage = (ImageView) findViewById(R.id.mAvatar);
    nameText = (TextView) findViewById(R.id.mName);
    achieveWarningText = (TextView) findViewById(R.id.achieve_warning_text);
    viewAllCertificateButton = (RelativeLayout) findViewById(R.id.viewAllCertificate);
    viewAllSubscriptionButton = (RelativeLayout) findViewById(R.id.viewAllSubscription);

    avatarImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent page = new Intent(self, ProfileActivity.class);
        startActivity(page);
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
      }
    });

    viewAllSubscriptionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Scrolls to the top after 250 ms, but only when subscriptionItems holds something.
        if (subscriptionItems.size() > 0) {
          scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
              scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
          }, 250);
        }
      }
    });

    viewAllCertificateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Scrolls to the bottom after 250 ms, but only when certificates were loaded.
        if (certificateItems.size() > 0) {
          scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
              scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
          }, 250);
        }
      }
    });

    // tapping the warning retries the request
    achieveWarningText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The warning is removed before the delayed retry, so it cannot be tapped again while the
        // request waits.
        achieveWarningText.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            fetchWallets();
          }
        }, 1000);
      }
    });

    certificateCountText = (TextView) findViewById(R.id.certificateNumber);
    subscriptionCountText = (TextView) findViewById(R.id.subscriptionNumber);

    subscriptionView = (LinearLayout) findViewById(R.id.subscriptionView);
    pointView = (LinearLayout) findViewById(R.id.pointView);
    certificateView = (LinearLayout) findViewById(R.id.certificateView);

    subListLayout = (LinearLayout) findViewById(R.id.subList);
    pointListLayout = (LinearLayout) findViewById(R.id.pointList);
    certificateListLayout = (LinearLayout) findViewById(R.id.cerList);

    loadingBar = (ProgressBar) findViewById(R.id.mLoading);
    scrollView = (ScrollView) findViewById(R.id.mScrollView);
    // Kept hidden until populateAchievements fills the lists.
    scrollView.setVisibility(View.INVISIBLE);

    nameText.setText(Globals.profile.getName());

    // A null avatar becomes an empty string, so Glide falls back to the ic_user error image; the
    // same image shows while loading.
    Glide.with(this)
        .load(Globals.profile.getAvatar() != null ? Globals.profile.getAvatar() : "")
        .error(R.drawable.ic_user)
        .placeholder(R.drawable.ic_user)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .centerCrop()
        .dontAnimate()
        .into(avatarImage);

    // With an expired token no request is sent: user data is cleared and FirstActivity replaces
    // this screen.
    if (!Globals.isTokenExpired()) {
      fetchWallets();
    } else {
      Globals.clearUserData();
      navigateToFirst();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The up arrow, enabled in setupActionBar, closes the screen.
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

}
