/*
 * Drives the main screen of a math course app: a three-column grid of course sections inside a
 * drawer layout, with a navigation menu, a profile header, pull-to-refresh and a banner ad.
 * onCreate wires the views. When the token user id or the profile id is -99, it loads the section
 * cache directly; otherwise it first fetches the user's course record, and a valid record leads on
 * to loadSectionCache. Section and video lists each come from a per-course JSON file through
 * CacheLoadTask, and a Volley GET is used when the cache yields nothing; online results are
 * written back to those same files. The shared isLoading flag guards cache loads, pull-to-refresh
 * and section taps, and it is cleared by finishLoading or by a non-empty cache delivery. Logout
 * clears Globals, signs out of Facebook and Google, and returns to FirstActivity.
 */
package com.nornelin.math.four.android;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.nornelin.math.four.android.activities.ActiveActivity;
import com.nornelin.math.four.android.activities.FirstActivity;
import com.nornelin.math.four.android.activities.LoginActivity;
import com.nornelin.math.four.android.activities.MyAchievementActivity;
import com.nornelin.math.four.android.activities.ProfileActivity;
import com.nornelin.math.four.android.activities.SectionActivity;
import com.nornelin.math.four.android.activities.SettingActivity;
import com.nornelin.math.four.android.activities.ShopActivity;
import com.nornelin.math.four.android.activities.VideoLibraryActivity;
import com.nornelin.math.four.android.activities.WalletActivity;
import com.nornelin.math.four.android.adapters.MainSectionAdapter;
import com.nornelin.math.four.android.callback.EntryListCallback;
import com.nornelin.math.four.android.custom.CacheLoadTask;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.custom.ToastHelper;
import com.nornelin.math.four.android.data.ContentInfo;
import com.nornelin.math.four.android.data.UserCourse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the EntryListCallback for section cache loads: the CacheLoadTask started in
 * loadSectionCache hands its parsed list to deliver.
 */
public class MainActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener, EntryListCallback {
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private final String TAG = MainActivity.class.getSimpleName();
    private MainSectionAdapter sectionAdapter;
    private RecyclerView sectionRecycler;
    private Resources resources;
    /**
     * Sections shown in the grid. deliver and parseSections replace this reference instead of
     * mutating it, which is why both rebuild the adapter around the new list.
     */
    private ArrayList<ContentInfo> sections = new ArrayList<ContentInfo>();
    /**
     * Filled in place by loadVideoCache and fetchVideosOnline. Globals.videoSections is pointed at
     * this same instance, so both see later refills.
     */
    private ArrayList<ContentInfo> videos = new ArrayList<ContentInfo>();
    private com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * True from the start of a section load until finishLoading or a non-empty deliver. While it
     * is set, loadSectionCache, pull-to-refresh and openSection do nothing.
     */
    private boolean isLoading = false;
    private SwipeRefreshLayout swipeRefresh;
    private AdView adView;
    private ImageView vipIcon;
    private ImageView profileIcon;
    private TextView profileNameView;
    private TextView profileWarningView;
    private GoogleApiClient googleClient;
    /**
     * The same object as this, set in onCreate. Listeners, dialogs and AppUtils file calls use it,
     * so it must be set before any load starts.
     */
    private MainActivity context;
    private ToastHelper messageHelper;
    /**
     * Defaults to 13 and is replaced in onCreate by the intent extra or the profile's course. It
     * picks the cache file names and the courseId query parameter.
     */
    private int courseId = 13;
    /**
     * The drawer item to show as checked. Pull-to-refresh only acts while it is nav_math_13, and
     * the logout branch sets it to 0.
     */
    private int selectedNavId = R.id.nav_math_13;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * exits.
     */
    private boolean exitPending = false;
    /**
     * Set to the newest instance in onCreate, giving static access to it.
     */
    public static MainActivity instance;
    /**
     * Index of the last section opened through openSection. It stays -1 until then, which makes a
     * returning 111 result skip the cell update.
     */
    private int selectedIndex = -1;

    /**
     * Required by GoogleApiClient.OnConnectionFailedListener; connection failures are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * Builds an ad request marked for child-directed treatment, with a "G" max content rating
     * passed as an AdMob network extra. It loads the request into the layout's banner and raises
     * the banner above sibling views.
     */
    public void loadAd() {
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");

        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();

        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(request);
        adView.bringToFront();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("mAdView", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On a failed load, the banner's height is set to 0 so it stops taking layout
                // space. The log line only records whether the code was NO_FILL.
                Log.e("mAdView", "onAdFailedToLoad AdRequest.ERROR_CODE_NO_FILL = " + (AdRequest.ERROR_CODE_NO_FILL == errorCode));
                ViewGroup.LayoutParams adViewLayoutParams = adView.getLayoutParams();
                adViewLayoutParams.height = 0;
                adView.setLayoutParams(adViewLayoutParams);
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }
        });
    }

    /**
     * Starts an asynchronous read of this course's section file, dimming the grid and showing the
     * spinner meanwhile. The result arrives in deliver, which either shows it or falls back to
     * fetchSectionsOnline.
     */
    private void loadSectionCache() {
        if (!isLoading) {
            messageHelper.hide();
            Log.e(TAG, "getSectionCache " + courseId);
            sectionRecycler.setAlpha(0.7f);
            swipeRefresh.setRefreshing(true);
            CacheLoadTask task = new CacheLoadTask(MainActivity.this, this, Globals.isNetworkAvailable());
            // For course 13 this reads "section_math_four13.json", the same name parseSections
            // writes to. Setting isLoading right after executeOnExecutor stops a second call from
            // starting a parallel read.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "section_math_four" + courseId + ".json");
            isLoading = true;
        }
    }

    /**
     * Acts only with a connected client: it revokes the Google sign-in grant, then clears the
     * default account. Once that completes, it disconnects the client. Otherwise it only logs.
     */
    private void revokeAccess() {
        if (googleClient != null && googleClient.isConnected()) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.revokeAccess(googleClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Log.e(TAG, "REVOKEACCESS " + status);
                }
            });
            // The disconnect is placed in this result callback so it runs only after
            // clearDefaultAccountAndReconnect has finished.
            googleClient.clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    googleClient.disconnect();
                }
            });
        } else {
            Log.e(TAG, "REVOKEACCESS");
        }
    }

    /**
     * finish removes this screen from the back stack, so Back from FirstActivity does not come
     * back here.
     */
    public void openFirstActivity() {
        startActivity(new Intent(MainActivity.this, FirstActivity.class));
        finish();
        applyFadeTransition();
    }

    public void openShop() {
        startActivity(new Intent(MainActivity.this, ShopActivity.class));
        applyFadeTransition();
    }

    public void openSettings() {
        startActivity(new Intent(MainActivity.this, SettingActivity.class));
        applyFadeTransition();
    }

    /**
     * overridePendingTransition replaces the default animation of the transition just started or
     * finished, so every caller invokes this right after startActivity or finish.
     */
    public void applyFadeTransition() {
        MainActivity.this.overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    /**
     * Fetches the section list for courseId with the token and app id as query parameters. A
     * successful response goes to parseSections. When no sections are shown yet, a network failure
     * offers a dialog whose button retries this same method.
     */
    public void fetchSectionsOnline() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", Globals.token.getMessage());
        params.put("courseId", courseId + "");
        // An empty type asks for regular sections; fetchVideosOnline sends "Video" to the same
        // endpoint.
        params.put("type", "");
        params.put("appId", "com.nornelin.math.four.android");
        String url = AppUtils.appendQueryParams("https://api.mathapp.example/v1/courses/sections", params);
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Log.e(TAG, response);
                        // parseSections runs 250 ms after the response, but the alpha reset and
                        // finishLoading below run at once. This means isLoading is already false
                        // when the grid is rebuilt.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                parseSections(response);
                            }
                        }, 250);
                        sectionRecycler.setAlpha(1.0f);
                        finishLoading();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With sections already on screen, a failure only restores the grid's
                        // opacity and keeps the current list.
                        if (sections.size() > 0) {
                            Log.e(TAG, "SectionOnline onErrorResponse : " + error.getLocalizedMessage());
                            sectionRecycler.setAlpha(1.0f);
                        } else {
                            // An HTTP response is turned into a message by AppUtils. With no
                            // response at all, the retry dialog is shown instead.
                            if (error.networkResponse != null) {
                                AppUtils.showVolleyErrorMessage(error.networkResponse, context);
                            } else {
                                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                                ad.setTitle("")
                                  .setMessage("Kết nối mạng có vẻ bị gián đoạn, hãy kiểm tra và thử lại!")
                                  .setPositiveButton("THỬ LẠI", new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          fetchSectionsOnline();
                                      }
                                  }).show();
                            }
                        }
                        finishLoading();

                    }
                });
        // Volley's own response cache is turned off; the per-course files written by parseSections
        // serve as the offline copy instead.
        request.setShouldCache(false);
        Globals.requestQueue.add(request);

    }

    /**
     * Ends a load: it hides the spinner and clears isLoading so the next refresh, tap or cache
     * load can proceed.
     */
    public void finishLoading() {
        swipeRefresh.setRefreshing(false);
        isLoading = false;
    }

    /**
     * Fetches the user's course record. A valid record is saved, loaded into Globals, and then the
     * section cache is loaded. When the network fails without an HTTP response, the copy on disk
     * is used. No data at all or an invalid UserCourse logs the user out.
     */
    public void fetchUserCourses() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", Globals.token.getMessage());
        params.put("courseId", courseId + "");
        params.put("type", "");
        params.put("appId", "com.nornelin.math.four.android");
        String url = AppUtils.appendQueryParams("https://api.mathapp.example/v1/courses/usercourses", params);
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        String dataStr = response;
                        // An empty response falls back to the copy saved on disk, and a valid
                        // one overwrites it. The file name uses Globals.profile.getCourseId(), not
                        // this activity's courseId field: for course 13 it is "math_four_user_courses13.json".
                        if (dataStr == null || dataStr.isEmpty()) {
                            dataStr = AppUtils.readTextFile(context, "math_four_user_courses" + Globals.profile.getCourseId() + ".json");
                        }
                        // Neither the response nor the disk copy gave data: the error is logged,
                        // the user data is reset and the user is logged out.
                        if (dataStr == null || dataStr.equals("")) {
                            Globals.logError(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                            Globals.loadUserData("null");
                            logout();
                        } else {

                            try {
                                JSONObject objUser = new JSONObject(dataStr);
                                // The "User" field is decoded by Gson into UserCourse. A missing
                                // field makes getString throw JSONException, which is handled in
                                // the catch below.
                                UserCourse uc = new com.google.gson.Gson().fromJson(objUser.getString("User"), UserCourse.class);
                                // Sections are loaded only for a valid UserCourse; an invalid one
                                // logs out instead.
                                if (!uc.isValid()) {
                                    logout();
                                } else {
                                    AppUtils.saveTextToFile(context, dataStr, "math_four_user_courses" + Globals.profile.getCourseId() + ".json");
                                    Globals.loadUserData(dataStr);
                                    loadSectionCache();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Unreadable data leaves the saved copy as it was; the sections
                                // still load.
                                loadSectionCache();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An HTTP error only shows the server's message. With no HTTP response,
                        // the last saved record is validated and used the same way as a fresh one,
                        // but it is not written back.
                        Log.e(TAG, "onErrorResponse " + error.getLocalizedMessage());
                        if (error.networkResponse != null) {
                            AppUtils.showVolleyErrorMessage(error.networkResponse, context);
                        } else {
                            String dataStr = AppUtils.readTextFile(context, "math_four_user_courses" + Globals.profile.getCourseId() + ".json");
                            if (dataStr != null && !dataStr.isEmpty()) {
                                try {
                                    JSONObject objUser = new JSONObject(dataStr);
                                    UserCourse uc = new com.google.gson.Gson().fromJson(objUser.getString("User"), UserCourse.class);
                                    if (!uc.isValid()) {
                                        logout();
                                    } else {
                                        Globals.loadUserData(dataStr);
                                        loadSectionCache();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                finishLoading();
                                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                                ad.setTitle("")
                                        .setMessage("Kết nối mạng có vẻ bị gián đoạn, hãy kiểm tra và thử lại!")
                                        .setPositiveButton("THỬ LẠI", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The retry calls loadUserCourses rather than this
                                                // method, so it also reloads the video cache and
                                                // checks token expiry again.
                                                loadUserCourses();
                                            }
                                        }).show();
                            }


                        }
                    }
                });

        request.setShouldCache(false);
        Globals.requestQueue.add(request);
    }

    /**
     * Fetches the video list for courseId. The raw response is saved as
     * "video_math_four<courseId>.json" (for example "video_math_four13.json"), and each array
     * element is parsed into a ContentInfo. An empty response, an empty list or a network error
     * hides the Video drawer item.
     */
    public void fetchVideosOnline() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", Globals.token.getMessage());
        params.put("courseId", courseId + "");
        params.put("type", "Video");
        params.put("appId", "com.nornelin.math.four.android");
        String url = AppUtils.appendQueryParams("https://api.mathapp.example/v1/courses/sections", params);
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.e(TAG, s);
                        if (s != null && !s.isEmpty()) {
                            // The response is saved before it is parsed, so the cache file holds
                            // it even when parsing fails.
                            AppUtils.saveTextToFile(context, s, "video_math_four" + courseId + ".json");
                            ArrayList<ContentInfo> tempList = new ArrayList<ContentInfo>();
                            try {
                                JSONArray arr = new JSONArray(s);

                                // When an element fails to parse, the loop stops there and
                                // tempList keeps the items parsed before it. For example, a
                                // failure at index 3 leaves items 0 to 2, and those still replace
                                // videos.
                                for (int i = 0; i < arr.length(); i++) {
                                    ContentInfo info = gson.fromJson(arr.get(i).toString(), ContentInfo.class);
                                    tempList.add(info);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // videos is cleared and refilled in place rather than reassigned.
                            // Globals.videoSections then points to the same list instance, which
                            // loadVideoCache also fills.
                            if (tempList.size() > 0) {
                                videos.clear();
                                videos.addAll(tempList);
                                Globals.videoSections = videos;
                                Log.e(TAG, "Video online (" + courseId + ") , " + videos.size());
                            } else {
                                Log.e(TAG, "Video online 0");
                                hideVideoMenu();
                            }
                        } else {
                            hideVideoMenu();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network failure hides the Video item; this method does not retry.
                        hideVideoMenu();
                    }
                });
        request.setShouldCache(false);
        Globals.requestQueue.add(request);
    }

    /**
     * Called from the 250 ms delayed runnable in the drawer's logout branch; the delay is applied
     * by that caller, not here.
     */
    public void logoutAfterDelay() {
        logout();
    }

    /**
     * Turns a sections JSON array into the grid contents. Non-empty data is first saved to the
     * course's cache file, then parsed; the lectures of each section are tagged and the list is
     * published to Globals. An empty string only shows a hint when nothing is on screen. Both
     * paths rebuild the adapter and finish with Globals.onSectionsLoaded.
     */
    public void parseSections(String dataStr) {
        Log.e(TAG, "parseData");
        if (dataStr == null || dataStr.isEmpty()) {
            if (sections.size() == 0) {
                messageHelper.show("Mở kết nối mạng để tải\nkhóa học này!");
            }
        } else {

            // Saved before parsing, so the next loadSectionCache reads this response even if the
            // parsed list turns out empty.
            AppUtils.saveTextToFile(context, dataStr, "section_math_four" + courseId + ".json");
            Type type = new com.google.gson.reflect.TypeToken<List<ContentInfo>>() {
            }.getType();
            ArrayList<ContentInfo> parsedSections = gson.fromJson(dataStr, type);
            // An empty parsed array keeps the previous sections, so a blank server reply does not
            // clear the grid.
            if (parsedSections.size() > 0) {
                sections = parsedSections;
            }
            if (sections.size() == 0) {
                sectionRecycler.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            }
            // Each section's tag is computed from its lectures by Globals.buildTag before the list
            // is handed to Globals and the adapter.
            for (ContentInfo section : sections) {
                section.setTag(Globals.buildTag(section.getLectures()));
            }

            Globals.setSections(sections);
            // Only course 13 also updates Globals.setSectionList, the same list onCreate fills
            // from Globals.loadSections(13).
            if (courseId == 13) {
                Globals.setSectionList(sections);
            }
        }

        // The adapter keeps the list it was built with, so each load hands the grid a new one
        // over the current sections.
        if (sectionAdapter == null) {
            sectionAdapter = new MainSectionAdapter(sections, context);
            sectionRecycler.setAdapter(sectionAdapter);
        } else {
            sectionAdapter = new MainSectionAdapter(sections, context);
            sectionRecycler.setAdapter(sectionAdapter);
            sectionRecycler.setAlpha(1.0f);
        }
        Globals.onSectionsLoaded();
    }

    /**
     * Receives the section cache result from CacheLoadTask. A non-empty list replaces sections,
     * gets its tags, is shown with a fade-in and ends the loading state. An empty result keeps the
     * spinner and isLoading on and asks fetchSectionsOnline for the list. Either way it updates
     * Globals, the title, the grid visibility and the profile header.
     */
    @Override
    public void deliver(ArrayList<ContentInfo> result) {
        Log.e(TAG, "processFinishCache " + courseId + "::::" + result.size());
        if (result != null && result.size() > 0) {
            sections = result;
            for (ContentInfo section : sections) {
                section.setTag(Globals.buildTag(section.getLectures()));
            }

            if (sectionAdapter == null) {
                sectionAdapter = new MainSectionAdapter(sections, context);
                sectionRecycler.setAdapter(sectionAdapter);
            } else {
                // sections is a new list, which the old adapter does not hold.
                sectionAdapter = new MainSectionAdapter(sections, context);
                sectionRecycler.setAdapter(sectionAdapter);
            }

            sectionRecycler.setAlpha(1.0f);
            sectionRecycler.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            isLoading = false;
            swipeRefresh.setRefreshing(false);
        } else {
            // The loading state stays set here because the online fetch will end it through
            // finishLoading.
            fetchSectionsOnline();
            swipeRefresh.setRefreshing(true);
            isLoading = true;
        }

        // Runs on both paths, so on a cache miss Globals receives the current list, which may be
        // empty until parseSections runs.
        Globals.setSections(sections);

        updateCourseTitle();
        sectionRecycler.setVisibility(View.VISIBLE);
        Globals.onSectionsLoaded();
        refreshProfileUi();
    }

    /**
     * Serves both as the drawer toggle and as the navigation item listener, so it can hold a
     * picked item until the drawer has closed.
     */
    private class DrawerNavListener extends ActionBarDrawerToggle implements NavigationView.OnNavigationItemSelectedListener {
        DrawerLayout drawer;
        /**
         * Id of the item picked while the drawer was open. It is replayed in onDrawerClosed and
         * then reset to -1.
         */
        private int pendingNavId;

        private DrawerNavListener(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
            this.drawer = drawerLayout;
        }

        /**
         * Replays a held item through performIdentifierAction, which runs the selection listener
         * again now that the drawer is closed. pendingNavId is reset afterwards so the item is not
         * replayed twice.
         */
        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            if (pendingNavId > 0 && drawerView instanceof NavigationView) {
                NavigationView navView = (NavigationView) drawerView;
                navView.getMenu().performIdentifierAction(pendingNavId, 0);
                pendingNavId = -1;
            }
        }


        /**
         * Starts closing the drawer and records the item. If the drawer still reports open, the
         * action waits for onDrawerClosed to replay it. With the drawer closed, the switch runs
         * the action. Cases that return skip the fade; only the break cases reach
         * applyFadeTransition.
         */
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            }
            pendingNavId = menuItem.getItemId();
            if (!drawer.isDrawerOpen(Gravity.START)) {
                Intent intent;
                switch (pendingNavId) {
                    case R.id.nav_math_13:
                        // Only switching to course 13 from another item reloads sections; picking
                        // it again while it is checked does nothing.
                        if (selectedNavId != R.id.nav_math_13) {
                            selectedNavId = R.id.nav_math_13;
                            changeCourse(13);
                        }
                        return true;

                    case R.id.nav_score_board:
                        selectedNavId = R.id.nav_score_board;
                        openScoreBoard();
                        return true;

                    case R.id.nav_achievement:
                        selectedNavId = R.id.nav_achievement;
                        openAchievements();
                        return true;

                    case R.id.nav_setting:
                        openSettings();
                        return true;

                    case R.id.nav_video:
                        openVideoLibrary();
                        return true;

                    case R.id.nav_active:
                        openActivation();
                        return true;

                    case R.id.nav_login_logout:
                        // On the -99 branch, the item acts as login: it clears state the same way
                        // logout does, then opens FirstActivity with a "GoFrom" = "Main" extra.
                        if (Globals.token.getUserId() == -99 || Globals.profile.getId() == -99) {
                            LoginManager.getInstance().logOut();
                            Globals.clearUserData();
                            revokeAccess();
                            intent = new Intent(MainActivity.this, FirstActivity.class);
                            intent.putExtra("GoFrom", "Main");
                            startActivity(intent);
                            finish();
                            break;
                        } else {
                            // Otherwise it shows the spinner and logs out 250 ms later, but only
                            // when Globals.token is not null.
                            selectedNavId = 0;
                            if (Globals.token != null) {
                                swipeRefresh.setRefreshing(true);
                                Log.e(TAG, "nav_login_logout");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        logoutAfterDelay();
                                    }
                                }, 250);
                            }
                        }

                        return true;

                    case R.id.nav_profile:
                        intent = new Intent(MainActivity.this, ProfileActivity.class);
                        intent.putExtra("GoFrom", "Main");
                        // Request code 112 is handled in onActivityResult to refresh the header
                        // avatar, name and warning after editing.
                        startActivityForResult(intent, 112);
                        break;


                    case R.id.nav_more:
                        Globals.openDeveloperPage();
                        return true;


                    case R.id.nav_support:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mathapp.example/hoc/hotro/"));
                        startActivity(browserIntent);
                        return true;


                    case R.id.nav_shop:
                        openShop();
                        return true;

                    case R.id.nav_share:
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        share.putExtra(Intent.EXTRA_TEXT, "Ứng dụng học Toán Lớp 4:\nhttps://play.google.com/store/apps/details?id=com.nornelin.math.four.android");
                        startActivity(Intent.createChooser(share, "Chia sẻ ứng dụng"));
                        return true;
                    case R.id.nav_rate:
                        Globals.rateApp();
                        return true;
                    // Unknown ids are consumed without doing anything.
                    default:
                        return true;
                }
                // Reached only by the break cases (login on the -99 branch and profile), giving
                // them the fade animation.
                applyFadeTransition();
            }
            return true;
        }

    }

    /**
     * Course 13 is the only course given a title here; for other ids, only the checked drawer item
     * is updated.
     */
    public void updateCourseTitle() {
        if (courseId == 13) {
            setTitle(R.string.math_13);
            selectedNavId = R.id.nav_math_13;
        }
        navigationView.setCheckedItem(selectedNavId);
    }

    /**
     * On the -99 branch it only hides the VIP icon. Otherwise it fills the name, loads the avatar
     * or a default icon, shows the VIP icon when Globals.isEnabled, and updates the profile
     * warning.
     */
    public void refreshProfileUi() {
        if (Globals.token.getUserId() == -99 || Globals.profile.getId() == -99) {
            vipIcon.setVisibility(View.GONE);
        } else {
            String userName = Globals.profile.getName();
            // A null avatar becomes an empty string, so the check below shows the default icon.
            String avatarUrl = Globals.profile.getAvatar() != null ? Globals.profile.getAvatar() : "";
            profileNameView.setText(userName);
            Log.e(TAG, userName + " = " + avatarUrl);
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                // The isDestroyed check avoids starting a Glide load on an activity that has been
                // destroyed, which Glide does not accept.
                if (!MainActivity.this.isDestroyed()) {
                    Glide.with(MainActivity.this).load(avatarUrl)
                            .placeholder(R.drawable.ic_user)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .centerCrop()
                            .dontAnimate()
                            .into(profileIcon);
                }

            } else {
                profileIcon.setImageResource(R.drawable.ic_user);
            }
            // The VIP icon follows the one VIP state in Globals.
            if (Globals.isEnabled()) {
                vipIcon.setVisibility(View.VISIBLE);
            } else {
                vipIcon.setVisibility(View.GONE);
            }
            updateWarningVisibility();
        }
    }

    public void updateWarningVisibility() {

        // Shows the warning when the name is empty, the birthday has no numeric year, or gender is
        // negative. The name must not be null here.
        boolean isNameEmpty = Globals.profile.getName().isEmpty();
        String birthday = Globals.profile.getBirthday();
        // For the birthday "2012-05-01", the split gives "2012", so the year test passes and only
        // the name and gender decide the warning.
        boolean isBirthYearNotNumber = !AppUtils.isNumeric(birthday == null ? null : birthday.split("-")[0]);
        profileWarningView.setVisibility(isNameEmpty || isBirthYearNotNumber || Globals.profile.getGender() < 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the video cache first, then either fetches the user's course record or logs out when
     * the token has expired. The spinner is turned on here, before the request starts.
     */
    public void loadUserCourses() {
        Log.e(TAG, "callGetUserCourses");
        loadVideoCache();
        swipeRefresh.setRefreshing(true);
        if (!Globals.isTokenExpired()) {
            fetchUserCourses();
        } else {
            logout();
        }
    }

    /**
     * Acts only on RESULT_OK with a non-null Intent. 111 comes from openSection, 112 from the
     * profile screen and 19991 from openActivation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 111:
                    if (selectedIndex > -1) {
                        // Only the cell of the section that was opened is redrawn, using the index
                        // saved by openSection.
                        Globals.onSectionsLoaded(); // recounts the done lectures from the user's rows
                        sectionAdapter.notifyItemChanged(selectedIndex);
                    }
                    break;

                case 112:
                    // Uses the bitmap left in Globals.cachedBitmap, if any, instead of reloading
                    // the avatar URL.
                    if (Globals.cachedBitmap != null) {
                        profileIcon.setImageBitmap(Globals.cachedBitmap);
                    }
                    profileNameView.setText(Globals.profile.getName());
                    updateWarningVisibility();
                    break;

                case 19991:
                    // A successful code activation reloads the user's course record and then the
                    // sections.
                    boolean isCodeActived = data.getBooleanExtra("isCodeActived", false);
                    if (isCodeActived) {
                        loadUserCourses();
                    }
                    break;
            }
        }

    }

    /**
     * An open drawer is closed first. Otherwise the first press shows a toast and starts a 2000 ms
     * window, and only a second press inside that window runs the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (!exitPending) {
                exitPending = true;
                Toast.makeText(this, "Nhấn lần nữa để thoát.", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);

            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Uses request code 19991; onActivityResult reloads user courses when the result carries
     * isCodeActived = true.
     */
    public void openActivation() {
        startActivityForResult(new Intent(this, ActiveActivity.class), 19991);
        applyFadeTransition();
    }

    public void openVideoLibrary() {
        Log.e(TAG, "courseSelected = " + courseId);
        startActivity(new Intent(this, VideoLibraryActivity.class));
        applyFadeTransition();
    }

    /**
     * Passes the current courseId so the achievements screen shows this course.
     */
    public void openAchievements() {
        Intent achievementIntent = new Intent(this, MyAchievementActivity.class);
        achievementIntent.putExtra("courseId", courseId);
        startActivity(achievementIntent);
        applyFadeTransition();
    }

    /**
     * Opens WalletActivity with the current courseId as an extra.
     */
    public void openScoreBoard() {
        Intent scoreBoardIntent = new Intent(this, WalletActivity.class);
        scoreBoardIntent.putExtra("courseId", courseId);
        startActivity(scoreBoardIntent);
        applyFadeTransition();
    }


    /**
     * On the -99 branch, it relabels the login/logout item as login and hides the score board,
     * achievement, activation, profile and setting items. The about item gets the version title
     * for every user.
     */
    public void setupMenu() {

        Menu menu = navigationView.getMenu();
        if (Globals.token.getUserId() == -99 || Globals.profile.getId() == -99) {
            menu.findItem(R.id.nav_login_logout).setTitle(R.string.login_string);
            menu.findItem(R.id.nav_score_board).setVisible(false);
            menu.findItem(R.id.nav_achievement).setVisible(false);
            menu.findItem(R.id.nav_active).setVisible(false);
            menu.findItem(R.id.nav_profile).setVisible(false);
            menu.findItem(R.id.nav_setting).setVisible(false);

        }
        menu.findItem(R.id.nav_about).setTitle("Phiên bản: 1.0.5");


    }

    /**
     * onActivityResult has no case for request code 13579, so the result of this screen is not
     * acted on here.
     */
    public void openLogin() {
        startActivityForResult(new Intent(this, LoginActivity.class), 13579);
    }

    /**
     * Signs out of Facebook, clears Globals user data and revokes Google access, then replaces
     * this screen with FirstActivity.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
        Globals.clearUserData();
        revokeAccess();
        openFirstActivity();
    }

    /**
     * Views must be looked up before refreshProfileUi and the loads at the end, since those touch
     * the header, grid and spinner. The course comes from the "courseIdFromSplash" extra, or from
     * the profile when the extra is absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.e(TAG, "onCreate");
        context = this;
        MainActivity.instance = this;

        // Permissions are requested without waiting for the answer, and setup continues whatever
        // the user decides.
        String[] NECESSARY_PERMISSIONS = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (!Globals.hasPermissions(this, NECESSARY_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, NECESSARY_PERMISSIONS, 1);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The profile's course id is the default when the splash screen sent no extra.
        courseId = getIntent().getIntExtra("courseIdFromSplash", Globals.profile.getCourseId());
        selectedNavId = R.id.nav_math_13;
        Log.e(TAG, "CREATE" + courseId);

        resources = getResources();


        sections = new ArrayList<ContentInfo>();

        messageHelper = new ToastHelper(this);

        /* SETUP TOOLBAR */
        toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);

        /* SETUP NAVIATION DRAWER */
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        // The same object is added as the drawer listener and set as the navigation listener
        // below, which lets selections be deferred until the drawer closes.
        DrawerNavListener toggle = new DrawerNavListener(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();


        navigationView = (NavigationView) findViewById(R.id.nav_view_main);
        navigationView.setNavigationItemSelectedListener(toggle);
        navigationView.setItemIconTintList(null);
        setupMenu();
        updateCourseTitle();
        RelativeLayout navHeader = (RelativeLayout) navigationView.getHeaderView(0);
        profileIcon = (ImageView) navHeader.findViewById(R.id.profileIcon);
        profileNameView = (TextView) navHeader.findViewById(R.id.profileName);
        profileWarningView = (TextView) navHeader.findViewById(R.id.profile_warning);
        vipIcon = (ImageView) navHeader.findViewById(R.id.vipGroup);
        refreshProfileUi();
        // Only users outside the -99 branch can open the profile by tapping the avatar.
        if (Globals.token.getUserId() != -99 && Globals.profile.getId() != -99) {
            profileIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                    // The 250 ms delay lets the drawer start closing before the profile screen
                    // opens with request code 112.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                            intent.putExtra("GoFrom", "Main");
                            MainActivity.this.startActivityForResult(intent, 112);
                            applyFadeTransition();
                        }
                    }, 250);
                }
            });
        }

        sectionRecycler = (RecyclerView) findViewById(R.id.sectionRecycler);
        // Sections are laid out three per row.
        GridLayoutManager manager = new GridLayoutManager(getApplicationContext(), 3);
        sectionRecycler.setLayoutManager(manager);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent,
                android.R.color.holo_red_light, R.color.speakerColor);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        // Pull-to-refresh skips the file cache and goes straight online after 500 ms. It runs only
        // when no load is in progress and the course 13 item is checked; otherwise it only logs.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isLoading) {
                    messageHelper.hide();
                    if (selectedNavId == R.id.nav_math_13) {
                        sectionRecycler.setAlpha(0.7f);
                        isLoading = true;
                        swipeRefresh.setRefreshing(true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchSectionsOnline();
                            }
                        }, 500);
                    }
                }
                Log.e(TAG, "mSwipeRefreshLayout");
            }
        });

        // Course 13's section list and zip info are loaded into Globals before any cache load
        // runs.
        Globals.setSectionList(Globals.loadSections(13));
        Globals.setZipInfos(Globals.loadZipInfo(13));

        /*****************************************************
         * CHECK LOGIN INFO
         *****************************************************/
        if (Globals.token.getUserId() == -99 || Globals.profile.getId() == -99) {
            loadSectionCache();
            loadVideoCache();
        } else {
            loadUserCourses();
        }
        loadAd();
    }

    /**
     * Does nothing when the course is unchanged. Otherwise it stores the new course in the
     * profile, which also changes the user course file name, reloads zip info and starts a section
     * cache load.
     */
    public void changeCourse(int course) {
        Log.e(TAG, "changeCourse " + course);
        if (courseId != course) {
            courseId = course;
            Globals.profile.setCourseId(courseId);
            Globals.setZipInfos(Globals.loadZipInfo(courseId));

            swipeRefresh.setRefreshing(true);
            loadSectionCache();
        }
    }

    /**
     * Taps are ignored while a load is in progress. The index is kept so the 111 result can redraw
     * that cell, and the section is both stored in Globals and passed as the "Section" extra.
     */
    public void openSection(final int index) {
        if (!isLoading) {
            selectedIndex = index;
            ContentInfo section = sections.get(index);
            Globals.setSelectedSection(section);
            Intent sectionIntent = new Intent(this, SectionActivity.class);
            sectionIntent.putExtra("Section", section);
            Globals.setCurrentSection(section);
            startActivityForResult(sectionIntent, 111);
            applyFadeTransition();
        }
    }

    /**
     * Hides the Video drawer item; called when no video list could be obtained.
     */
    public void hideVideoMenu() {
        Log.e(TAG, "hide Menu");
        navigationView.getMenu().findItem(R.id.nav_video).setVisible(false);
    }

    /**
     * Reads "video_math_four<courseId>.json" on the thread pool. A non-empty result refills videos
     * in place and shares it through Globals.videoSections; otherwise fetchVideosOnline is tried.
     */
    public void loadVideoCache() {
        CacheLoadTask task = new CacheLoadTask(this, new EntryListCallback() {
            @Override
            public void deliver(ArrayList<ContentInfo> result) {
                if (result != null && result.size() > 0) {
                    videos.clear();
                    videos.addAll(result);
                    Log.e(TAG, "Video cache " + courseId + " , " + videos.size());
                    Globals.videoSections = videos;
                } else {
                    fetchVideosOnline();
                }
            }
        }, Globals.isNetworkAvailable());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "video_math_four" + courseId + ".json");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The settings action opens login only when Globals.token is null, and it consumes the event
     * either way. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            if (Globals.token == null) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                openLogin();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
