/*
 * Shows a lecture as a sequence of pages, one fragment per item, and reports the learner's
 * progress to a remote course service. onCreate loads the lecture, the bookmark list and the
 * chapter's lecture ids, sizes the progress bar, and posts a delayed runnable that reveals the
 * layout and opens the first page; onReady reschedules that runnable. openPage picks a fragment
 * from the item type, or for questions from a JSON "Type" field, skips items it cannot show, and
 * returns a result once it moves past the last item. Reaching the last page starts a request
 * chain: submitPoint, fetchUserCourses (which counts completed chapter lectures), submitProgress,
 * then refreshUserCourses.
 */
package com.nornelin.math.four.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.callback.TaskCallback;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.custom.TextToSpeechHelper;
import com.nornelin.math.four.android.data.ContentInfo;
import com.nornelin.math.four.android.data.ItemInfo;
import com.nornelin.math.four.android.data.Lecture;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;
import com.nornelin.math.four.android.data.StatusInfo;
import com.nornelin.math.four.android.data.UserCourse;
import com.nornelin.math.four.android.fragments.ArticleFragment;
import com.nornelin.math.four.android.fragments.CheckPointFragment;
import com.nornelin.math.four.android.fragments.CheckboxQuestionFragment;
import com.nornelin.math.four.android.fragments.ChoicesQuestionFragment;
import com.nornelin.math.four.android.fragments.ConversationFragment;
import com.nornelin.math.four.android.fragments.CrosswordQuestionFragment;
import com.nornelin.math.four.android.fragments.FillQuestionFragment;
import com.nornelin.math.four.android.fragments.FlashCardFragment;
import com.nornelin.math.four.android.fragments.MatchingQuestionFragment;
import com.nornelin.math.four.android.fragments.VideoFragment;
import com.nornelin.math.four.android.fragments.VoiceQuestionFragment;
import com.nornelin.math.four.android.fragments.WordChoiceQuestionFragment;
import com.nornelin.math.four.android.fragments.WordOrderFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every page fragment type it can host, so all of them report back to
 * this one activity instance.
 */
public class LectureActivity extends AppCompatActivity implements ArticleFragment.OnFragmentInteractionListener,
        CheckPointFragment.OnCheckPointInteractionListener, CheckboxQuestionFragment.OnFragmentInteractionListener,
        ChoicesQuestionFragment.OnFragmentInteractionListener, ConversationFragment.OnFragmentInteractionListener,
        CrosswordQuestionFragment.OnFragmentInteractionListener, FillQuestionFragment.FragmentInteractionListener,
        FlashCardFragment.FragmentListener, MatchingQuestionFragment.OnFragmentInteractionListener,
        VideoFragment.OnFragmentInteractionListener, VoiceQuestionFragment.OnFragmentInteractionListener,
        WordChoiceQuestionFragment.OnFragmentInteractionListener, WordOrderFragment.FragmentCallback, TaskCallback {


    /**
     * Set in onCreateOptionsMenu and onPrepareOptionsMenu. While it is null, updateOptionsMenu
     * returns early, so pages opened before the menu exists leave the bookmark item alone.
     */
    private Menu menu;
    /**
     * The bookmark entry of the options menu. Its visibility, title and icon follow the current
     * item through updateOptionsMenu and updateBookmarkIcon.
     */
    private MenuItem bookmarkMenuItem;
    static final String TAG = "LectureActivity";
    private DrawerLayout drawerLayout;
    private ProgressBar progressBar;
    private ProgressBar loadingProgressBar;

    /**
     * Self reference that the network callbacks use for file reads, file writes and error
     * messages. It is set in onCreate, and showOfflineWarning checks it for null.
     */
    private LectureActivity context;
    /**
     * Created and initialised with this activity in onCreate. It is stopped in onPause, and
     * stopped and shut down in onDestroy.
     */
    private TextToSpeechHelper textToSpeech;
    private Gson gson = new Gson();

    /**
     * Taken from the "Lecture" intent extra, or from Globals when the extra is absent. It supplies
     * the title, the page items, the course id and the key sent with progress.
     */
    private Lecture lecture;
    /**
     * The pages in display order. Index i is page i, and openPage(i) shows index i + 1.
     */
    private ArrayList<ItemInfo> items;
    /**
     * The section the lecture belongs to. Its lectures fill chapterLectureIds, and it may stay
     * null, which leaves that list empty.
     */
    private ContentInfo chapter;

    /**
     * Points gathered through addProgress. submitPoint sends them as "value", each
     * CheckPointFragment receives them, and resetLecture sets them back to 0.
     */
    private int points = 0;
    /**
     * Index of the page on screen. It is -1 before any page is shown, so openPage(currentPosition)
     * opens index 0. When it equals pageCount, the lecture has been left through finishWithResult.
     */
    private int currentPosition = -1;
    private long lastBackPressTime = 0;
    /**
     * True for two seconds after a bookmark tap. During that time onOptionsItemSelected ignores
     * further taps.
     */
    private boolean bookmarkBusy = false;


    /**
     * Added to by addPoints and set back to 0 by resetLecture.
     */
    private int pointsTotal = 0;
    /**
     * Number of items. The progress bar uses 100 units per page, and openPage finishes the
     * activity once currentPosition reaches this value.
     */
    private int pageCount;
    /**
     * completedCount and matchedCount are reset and counted in fetchUserCourses.
     */
    private int completedCount = 0;
    private int matchedCount = 0;

    /**
     * This holds the id of every lecture in the current chapter, not only finished ones.
     * fetchUserCourses decides completion from the status infos.
     */
    private ArrayList<Integer> chapterLectureIds;

    /**
     * Runs in step with bookmarkedIds, so index i of both lists refers to the same item while both
     * are edited together. It is saved back with Globals.setFlashCards after each confirmed
     * toggle.
     */
    private ArrayList<ItemInfo> bookmarkedItems;
    /**
     * Item ids kept as strings, for contains and indexOf lookups. Ids are always turned into text
     * with id + "", so the comparisons match.
     */
    private ArrayList<String> bookmarkedIds;
    /**
     * Set by updateBookmarkIcon for the current item. It picks the dialog title, the 0 or 1 sent
     * by submitBookmark, and whether the confirmed tap removes or adds the item.
     */
    private boolean isBookmarked;
    /**
     * Holds the pending reveal of the content. showContentRunnable sets it to null after it runs,
     * and onReady and onDestroy read null as "already shown".
     */
    private Handler handler = new Handler();
    /**
     * The item on screen. openPage sets it, resetLecture clears it, and the bookmark and
     * certificate code read it.
     */
    private ItemInfo currentItem;
    /**
     * Set true by onPageChanged on the last page and cleared by resetLecture. finishWithResult
     * returns it to the caller as the "finishLecture" extra.
     */
    private boolean finishLecture = false;

    /**
     * Reveals the lecture layout and opens the first page. It is built in onCreate and posted by
     * onCreate and onReady.
     */
    private Runnable showContentRunnable;

    /**
     * A user id of -99 on either the token or the profile skips reporting entirely.
     */
    public void reportPoint(ItemInfo itemInfo) {
        if (Globals.token.getUserId() != -99 && Globals.profile.getId() != -99)
            submitPoint(itemInfo);
    }

    /**
     * Reads the message aloud through the text-to-speech helper.
     */
    public void showMessage(String message) {
        textToSpeech.speak(message);
    }

    /**
     * Posts a "Point" record for the item, with the item's key and the current points as the
     * value. A non-empty reply continues with fetchUserCourses, which leads on to submitProgress.
     */
    public void submitPoint(final ItemInfo itemInfo) {

        Map<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(itemInfo.getCourseId()));
        params.put("key", String.valueOf(itemInfo.getKey()));
        params.put("value", String.valueOf(points));
        params.put("type", "Point");
        params.put("token", Globals.token.getMessage());
        params.put("appId", "YOUR_APP_ID");

        String src = "https://api.mathcourse.example/v1/courses/usercourse";
        // The parameters reach the server in the query string built here. getParams below returns
        // an empty map.
        final String url = AppUtils.appendQueryParams(src, params);
        Log.e(TAG, src);

        GzipStringRequest request = new GzipStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);

                // An empty reply ends the chain here, so no progress record is sent for this
                // point.
                if (response != null && !response.isEmpty())
                    fetchUserCourses(itemInfo);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors without an HTTP response show nothing, for example when Volley gets no
                // reply at all.
                if (error.networkResponse != null) {
                    AppUtils.showVolleyErrorMessage(error.networkResponse, context);
                }


            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        // Caching is turned off so each request is sent to the server rather than answered from
        // Volley's cache. Every request in this class does the same.
        request.setShouldCache(false);
        Globals.requestQueue.add(request);


    }


    /**
     * openPage calls this with true only for FlashCard items, and onCreateOptionsMenu calls it
     * with false. Both the visibility and the icon state follow the flag.
     */
    public void updateOptionsMenu(boolean showFavouriteIcon) {
        if (menu == null) {
            Log.e(TAG, " showOverFlowMenu");
            return;
        }
        bookmarkMenuItem.setVisible(showFavouriteIcon);
        updateBookmarkIcon(showFavouriteIcon);
    }

    public void addPoints(int point) {
        // Adds to the running total that resetLecture clears.
        pointsTotal += point;
    }


    /**
     * Loads the user's course records for the lecture's course, saves the reply to a file or falls
     * back to the saved file, and loads valid data into Globals. It then counts the chapter's
     * completed lectures and sends that count through submitProgress.
     */
    public void fetchUserCourses(final ItemInfo itemInfo) {

        Map<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getMessage());
        params.put("courseId", String.valueOf(lecture.getCourseId()));
        params.put("type", "");
        params.put("appId", "YOUR_APP_ID");

        String src = "https://api.mathcourse.example/v1/courses/usercourses";
        final String url = AppUtils.appendQueryParams(src, params);
        Log.e(TAG, src);

        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);

                // A non-empty reply is cached per course id. An empty reply falls back to the last
                // cached copy, so offline progress can still be counted.
                if (response != null && !response.isEmpty())
                    AppUtils.saveTextToFile(context, response, "math_four_user_courses" + Globals.profile.getCourseId() + ".json");
                else
                    response = AppUtils.readTextFile(context, "math_four_user_courses" + Globals.profile.getCourseId() + ".json");

                if (response != null && !response.equals("")) {


                    try {
                        // A reply without a "User" field throws JSONException. That is caught,
                        // Globals keeps its earlier data, and counting still runs below.
                        JSONObject jObject = new JSONObject(response);

                        Gson gson = new Gson();
                        String userCourseData = jObject.getString("User");
                        UserCourse currentUserCourse = gson.fromJson(userCourseData, UserCourse.class);
                        // Only a valid user course replaces the data in Globals. Otherwise the
                        // count below uses whatever Globals already held.
                        if (currentUserCourse.isValid()) {
                            Globals.loadUserData(response);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    Globals.logError(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                    Globals.loadUserData("null");
                }
                // A Point status info matches a chapter lecture when its key equals a lecture
                // id, and it counts as complete when its value is above 0. The loop stops once
                // every chapter lecture has been matched. For example, 4 lectures with values 1,
                // 0, 2, 1 give completedCount 3.
                ArrayList<StatusInfo> statusInfos = Globals.getUserCourses();
                // Both counters restart on every fetch, so a repeated fetch counts afresh instead
                // of adding to the old count. With no chapter lectures, matchedCount 0 already
                // equals the size, so the loop breaks at the first entry and 0 is sent.
                completedCount = 0;
                matchedCount = 0;
                for (int i = 0; i < statusInfos.size(); i++) {
                    if ("Point".equalsIgnoreCase(statusInfos.get(i).getType()) && chapterLectureIds.contains(statusInfos.get(i).getKey())) {
                        if (statusInfos.get(i).getValue() > 0)
                            completedCount++;
                        matchedCount++;
                    }
                    if (matchedCount == chapterLectureIds.size())
                        break;
                }

                // Runs after every path above that gets this far, including the cached fallback
                // and a parse failure, so a progress record is still sent then.
                submitProgress(itemInfo);

            }
        }, new Response.ErrorListener() {

            // A failed request stops the chain here, so no progress is submitted.
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showVolleyResponseError(error, context);

            }
        });
        request.setShouldCache(false);
        Globals.requestQueue.add(request);


    }

    /**
     * The icon is only refreshed while visible. Otherwise the title and icon keep their last state.
     */
    public void updateBookmarkIcon(boolean visible) {
        if (visible) {
            // Ids are compared as text. Item 42 is found when bookmarkedIds holds "42".
            isBookmarked = bookmarkedIds.contains(currentItem.getId() + "");
            bookmarkMenuItem.setTitle(!isBookmarked ? R.string.book_mark : R.string.un_book_mark);
            bookmarkMenuItem.setIcon(!isBookmarked ? R.drawable.ic_star_border_48dp : R.drawable.ic_star_48dp);
        }
    }

    /**
     * Adds to the points that submitPoint sends and that CheckPointFragment receives.
     */
    public void addProgress(int point) {
        this.points += point;
    }

    /**
     * Posts a "Progress" record for the lecture's key, with completedCount from the latest
     * fetchUserCourses as the value. For example, 3 of 4 chapter lectures completed sends "3". A
     * non-empty reply triggers refreshUserCourses to reload the stored state.
     */
    public void submitProgress(final ItemInfo itemInfo) {

        Map<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(itemInfo.getCourseId()));
        params.put("key", String.valueOf(lecture.getKey()));
        params.put("value", String.valueOf(completedCount));
        params.put("type", "Progress");
        params.put("token", Globals.token.getMessage());
        params.put("appId", "YOUR_APP_ID");

        String src = "https://api.mathcourse.example/v1/courses/usercourse";
        final String url = AppUtils.appendQueryParams(src, params);
        Log.e(TAG, src);

        GzipStringRequest request = new GzipStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);

                if (response != null && !response.isEmpty()) {
                    refreshUserCourses();
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showVolleyResponseError(error, context);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();

            }
        };
        request.setShouldCache(false);
        Globals.requestQueue.add(request);


    }

    /**
     * A certificate is requested only when the token and profile user ids are not -99, the caller
     * says the lecture is finished, and the course's Enabled flag is set.
     */
    public void submitCertificate(boolean finishLecture) {
        if (Globals.token.getUserId() != -99 && Globals.profile.getId() != -99) {

            // The parameters use the item captured here. The success callback reads currentItem
            // again when the reply arrives.
            final ItemInfo itemInfo = currentItem;

            if (finishLecture && Globals.getCourseInfo() != null && Globals.getCourseInfo().getEnabled()) {

                Map<String, String> params = new HashMap<>();
                params.put("courseId", String.valueOf(itemInfo.getCourseId()));
                params.put("key", String.valueOf(itemInfo.getKey()));
                // The certificate record uses the item id as its value and the item key as its
                // key.
                params.put("value", String.valueOf(itemInfo.getId()));
                params.put("type", "Certificate");
                params.put("token", Globals.token.getMessage());
                params.put("appId", "YOUR_APP_ID");

                String src = "https://api.mathcourse.example/v1/courses/usercourse";
                final String url = AppUtils.appendQueryParams(src, params);
                Log.e(TAG, src);

                GzipStringRequest request = new GzipStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);

                        // Success runs the same chain as a point: fetchUserCourses, then
                        // submitProgress, then refreshUserCourses.
                        if (response != null && !response.isEmpty())
                            fetchUserCourses(currentItem);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtils.showVolleyResponseError(error, context);

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        return new HashMap<>();
                    }
                };
                request.setShouldCache(false);
                Globals.requestQueue.add(request);

            }
        }
    }

    /**
     * The position given is the page now shown, and the page at position + 1 is opened. For
     * example, -1 opens items[0]. With pageCount 5, openPage(4) sets currentPosition to 5, which
     * fails the check below and finishes with a result. Audio is stopped first so sound does not
     * carry over to the next page.
     */
    public void openPage(int position) {
        AppUtils.stopAudio();
        currentPosition = position + 1;
        if (currentPosition < pageCount) {

            // Moves the bar forward 100 units over one second from its current value. With 4 pages
            // the maximum is 400, and opening the third page animates from 200 to 300.
            ProgressAnimation anim = new ProgressAnimation(progressBar, progressBar.getProgress(), progressBar.getProgress() + 100);
            anim.setDuration(1000);
            progressBar.startAnimation(anim);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The first page fades in with the standard transition. Later pages use the fade
            // animations in both directions, including pop.
            if (currentPosition > 0) {
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            } else {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }

            Fragment fragment = null;
            String name = "";

            // Matches currentPosition, because both equal position + 1.
            currentItem = items.get(position + 1);
            String currentItemType = currentItem.getType();
            // The bookmark star is shown only on flash card pages.
            updateOptionsMenu(currentItemType.equalsIgnoreCase("FlashCard"));

            Log.e(TAG, "currentItemType = " + currentItemType);
            switch (currentItemType) {

                case "Video":
                    fragment = VideoFragment.newInstance(currentItem, currentPosition);
                    name = "VideoFragment";
                    break;
                case "Question":

                    // The question kind is stored in the item's JSON metadata
                    String metaData = currentItem.getContent();
                    // Content that begins with "null" is treated as missing and takes the skip
                    // path below.
                    if (metaData != null && metaData.startsWith("null")) {
                        metaData = null;
                    }

                    if (metaData != null) {
                        try {
                            JSONObject metaObject = new JSONObject(metaData);
                            String currentItemTypeQuestion = metaObject.getString("Type");

                            Log.e(TAG, "currentItemTypeQuestion = " + currentItemTypeQuestion);
                            // Each fragment is added under the tag in name. onBackPressed finds
                            // the video page by "VideoFragment", and onActivityResult finds the
                            // voice page by "VoiceQuestionFragment".
                            switch (currentItemTypeQuestion) {
                                case "WordChoice":
                                    fragment = WordChoiceQuestionFragment.newInstance(currentItem, currentPosition);
                                    name = "WordChoiceQuestionFragment";
                                    break;
                                case "Choices":
                                    fragment = ChoicesQuestionFragment.newInstance(currentItem, currentPosition);
                                    name = "ChoicesQuestionFragment";
                                    break;
                                case "Checkboxes":
                                    fragment = CheckboxQuestionFragment.newInstance(currentItem, currentPosition);
                                    name = "CheckboxesQuestionFragment";
                                    break;
                                case "Matching":
                                    fragment = MatchingQuestionFragment.newInstance(currentItem, currentPosition);
                                    name = "MatchingQuestionFragment";
                                    break;
                                case "Fill":
                                    fragment = FillQuestionFragment.newInstance(currentItem, currentPosition);
                                    name = "FillQuestionFragment";
                                    break;
                                case "Crossword":
                                    fragment = CrosswordQuestionFragment.newInstance(currentItem, currentPosition);
                                    name = "CrosswordQuestionFragment";
                                    break;
                                case "WordOrder":
                                    fragment = WordOrderFragment.newInstance(currentItem, currentPosition);
                                    name = "WordOrderQuestionFragment";
                                    break;
                                case "Voice":
                                    fragment = VoiceQuestionFragment.newInstance(currentItem, currentPosition);
                                    name = "VoiceQuestionFragment";
                                    break;

                                // An unknown question kind skips the item. currentPosition has
                                // already moved forward, so openPage(currentPosition) shows the
                                // next one, and the empty transaction is then committed. Runs of
                                // bad items recurse until a showable item or the end of the
                                // lecture.
                                default:
                                    Log.e(TAG, "BREAK IN QUESTION");
                                    openPage(currentPosition);
                                    ft.commit();
                                    return;

                            }

                        } catch (JSONException e) {
                            // Unparsable metadata, or metadata without "Type", is skipped the same
                            // way.
                            e.printStackTrace();
                            Log.e(TAG, "BREAK -> JSONException");
                            openPage(currentPosition);
                            ft.commit();
                            return;
                        }
                    } else {
                        Log.e(TAG, "BREAK getMetaData Null");
                        openPage(currentPosition);
                        ft.commit();
                        return;
                    }
                    break;

                case "CheckPoint":
                    // The checkpoint gets the points gathered so far.
                    fragment = CheckPointFragment.newInstance(currentItem, currentPosition, points);
                    name = "CheckPointFragment";
                    break;
                case "Article":
                    fragment = ArticleFragment.newInstance(currentItem, currentPosition);
                    name = "ArticleFragment";
                    break;
                case "Conversation":
                    fragment = ConversationFragment.newInstance(currentItem, currentPosition);
                    name = "ConversationFragment";
                    break;
                case "FlashCard":
                    fragment = FlashCardFragment.newInstance(currentItem, currentPosition);
                    name = "FlashCardFragment";
                    break;
                // Item types not listed above are skipped by opening the following page.
                default:
                    Log.e(TAG, "BREAK" );
                    openPage(currentPosition);
                    ft.commit();
                    return;
            }

            ft.replace(R.id.frame_layout, fragment, name);
            ft.commit();
        } else {

            // Past the last item, the activity returns finishLecture to its caller.
            finishWithResult();
        }

    }



    /**
     * Only the last page reports. For example, with 6 pages, position 5 sends the point for the
     * current item and marks the lecture finished.
     */
    public void onPageChanged(int position) {

        if (position == pageCount - 1) {
            reportPoint(currentItem);
            finishLecture = true;
        }
    }

    /**
     * Shows a centred, persistent warning only while the network is unavailable. Its action button
     * dismisses it, and any exception while building it is logged instead of being thrown.
     */
    public void showOfflineWarning() {
        if (!Globals.isNetworkAvailable() && context != null) {

            try {
                final Snackbar snackbar = Snackbar.make(drawerLayout, "Lưu ý: Quá trình học sẽ không được lưu lại do mất kết nối mạng.", Snackbar.LENGTH_LONG);
                Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
                TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
                textView.setVisibility(View.VISIBLE);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // This replaces the LENGTH_LONG passed to make, so the bar stays until its button
                // is tapped.
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);

                layout.setBackgroundColor(getResources().getColor(R.color.snackbar_color));

                Button button = (Button) layout.findViewById(R.id.snackbar_action);
                button.setText("Vào học!");
                button.setAllCaps(false);
                button.setVisibility(View.VISIBLE);
                button.setTextColor(getResources().getColor(R.color.white));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });

                snackbar.show();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Opens FirstActivity and closes this one. onCreate uses it when the restored token is missing
     * or expired.
     */
    public void goToFirstActivity() {
        Intent intent = new Intent(this, FirstActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the scores, the bar and the current item, then sets the position to -1 so openPage
     * starts again at items[0]. finishLecture is cleared only after openPage returns, so a lecture
     * with no items finishes with the flag it had before.
     */
    public void resetLecture() {
        points = 0;
        pointsTotal = 0;
        currentPosition = -1;
        currentItem = null;
        progressBar.setProgress(0);
        openPage(currentPosition);
        finishLecture = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are passed only to the voice question page, found by its tag. When that
        // page is absent, the result goes nowhere.
        VoiceQuestionFragment f = (VoiceQuestionFragment) getSupportFragmentManager().findFragmentByTag("VoiceQuestionFragment");
        if (f != null)
            f.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A video in landscape leaves the player first. On any shown page, currentPosition is at most
     * pageCount - 1, so back asks for confirmation, and the direct finish below runs only once the
     * position is past the last page.
     */
    @Override
    public void onBackPressed() {

        if (currentItem != null && currentItem.getType().equals("Video")) {
            VideoFragment videoFrag = (VideoFragment) getSupportFragmentManager().findFragmentByTag("VideoFragment");
            Log.e(TAG, "videoFrag " + videoFrag);
            if (videoFrag != null && videoFrag.isAdded() && videoFrag.isLandscape()) {
                videoFrag.exitPlayer();
                return;
            } else if (currentPosition <= pageCount - 1) {
                confirmExit();
                return;
            }
        } else if (currentPosition <= pageCount - 1) {
            confirmExit();
            return;
        }

        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lecture);


        setupActionBar();
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Stored for the network callbacks, whose anonymous classes cannot use this for the
        // activity.
        context = this;

        textToSpeech = new TextToSpeechHelper();
        // The helper gets this activity twice in its init call.
        textToSpeech.init(this, this);

        lecture = (Lecture) getIntent().getSerializableExtra("Lecture");
        if (lecture == null)
            lecture = Globals.getCurrentLecture();

        // Only the text after the first colon is used as the title. "Lesson 3: Fractions" becomes
        // "Fractions", "A: B: C" becomes "B", and "Lesson 3:" an empty title.
        if (lecture.getTitle().contains(":"))
            setTitle(lecture.getTitle().split(":", -1)[1].trim());
        else
            setTitle(lecture.getTitle());

        // Falls back to the selected section when there is no current one.
        chapter = Globals.getCurrentSection();
        if (chapter == null)
            chapter = Globals.getSelectedSection();

        bookmarkedItems = Globals.getFlashCards();
        // Rebuilt from the stored flash cards so the lookups by id match bookmarkedItems index for
        // index.
        bookmarkedIds = new ArrayList<>();

        // With no stored bookmarks the list starts empty.
        if (bookmarkedItems == null)
            bookmarkedItems = new ArrayList<>();
        else {
            for (int i = 0; i < bookmarkedItems.size(); i++) {
                bookmarkedIds.add(bookmarkedItems.get(i).getId() + "");
            }
        }

        // Without a chapter, the list of ids stays empty.
        ArrayList<Lecture> lectures = chapter != null ? chapter.getLectures() : new ArrayList<Lecture>();
        chapterLectureIds = new ArrayList<>();

        // The loop variable hides the lecture field, so inside the loop lecture means each chapter
        // lecture. The next statement after the loop reads the field again.
        for (Lecture lecture : lectures) {
            chapterLectureIds.add(lecture.getId());
        }
        items = lecture.getItems();
        // Every item counts as a page, including items that openPage will skip.
        pageCount = items.size();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        progressBar = (ProgressBar) findViewById(R.id.lecture_progress);
        loadingProgressBar = (ProgressBar) findViewById(R.id.lecture_loading_progress);


        // Gives 100 units per page, so 8 pages give a maximum of 800. Each openPage animates
        // forward by 100.
        progressBar.setMax(pageCount * 100);
        // Doubles the bar's drawn height.
        progressBar.setScaleY(2);

        Log.e(TAG, progressBar.getMax() + " NUMBER_OF_PAGES" + pageCount);

        // Without a profile in Globals, the profile and token are read back from their saved
        // files. A missing or expired token clears user data and returns to FirstActivity.
        if (Globals.profile == null) {
            String message = AppUtils.readTextFile(this, "profile_math_four.json");
            SettingsInfo settingsInfo = gson.fromJson(message, SettingsInfo.class);

            if (settingsInfo != null) {
                Globals.profile = settingsInfo;
                String tokenMessage = AppUtils.readTextFile(this, "token_math_four.json");

                Globals.token = gson.fromJson(tokenMessage, ResultInfo.class);

                if (Globals.token == null || Globals.isTokenExpired()) {
                    Globals.clearUserData();
                    goToFirstActivity();
                }
            }
        }


        // Posted by onReady after a delay. It reveals the lecture, then opens the first page
        // because currentPosition is still -1.
        showContentRunnable = new Runnable() {
            @Override
            public void run() {
                drawerLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                Animation fadeIn = AnimationUtils.loadAnimation(LectureActivity.this, R.anim.fade_in);
                Animation fadeOut = AnimationUtils.loadAnimation(LectureActivity.this, R.anim.fade_out);

                drawerLayout.startAnimation(fadeIn);
                loadingProgressBar.startAnimation(fadeOut);

                loadingProgressBar.setVisibility(View.GONE);

                // Setting the handler to null marks the content as shown, so a later onReady does
                // nothing and onDestroy has nothing to remove.
                handler = null;
                showOfflineWarning();
                // currentPosition is still -1 on the first run, so this opens items[0].
                openPage(currentPosition);
            }

        };
        // Shown even where no TTS engine answers; onReady moves it to 2 s after the engine is ready.
        handler.postDelayed(showContentRunnable, 4000);
    }

    /**
     * Stores the menu and the bookmark item, then hides the item. openPage shows it later for
     * flash card pages.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_lecture_menu, menu);
        this.menu = menu;
        bookmarkMenuItem = this.menu.findItem(R.id.action_bookmark);
        updateOptionsMenu(false);
        return true;
    }

    /**
     * Stops and releases speech, removes the pending reveal if it has not run yet, and stops audio
     * before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        textToSpeech.stop();
        textToSpeech.shutdown();
        if (handler != null)
            handler.removeCallbacks(showContentRunnable);

        AppUtils.stopAudio();

        super.onDestroy();
        AppUtils.printMessage("onDestroy");
    }

    /**
     * Home asks for exit confirmation. Bookmark asks for confirmation and toggles the current
     * item, both locally and, while the token is valid, on the server. The busy flag is set even
     * when no token exists and no dialog is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                confirmExit();
                return true;
            case R.id.action_bookmark:
                if (!bookmarkBusy) {
                    if (Globals.token != null) {
                        final String title = getResources().getString(!isBookmarked ? R.string.book_mark : R.string.un_book_mark);
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle("Xác nhận : " + title).setMessage("Bạn có chắc chắn?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // An expired token clears user data and skips the request, but the
                                // local toggle below still happens.
                                if (!Globals.isTokenExpired())
                                    submitBookmark();
                                else
                                    Globals.clearUserData();

                                // isBookmarked still holds the state from before the toggle.
                                // submitBookmark has just read it to send 0 or 1, and
                                // updateBookmarkIcon refreshes it afterwards.
                                if (isBookmarked) {
                                    int index = bookmarkedIds.indexOf("" + currentItem.getId());
                                    // The removal happens only when the id is found and its index
                                    // fits in bookmarkedItems, which keeps the two lists in step.
                                    if (index > -1 && index < bookmarkedItems.size()) {
                                        bookmarkedItems.remove(index);
                                        bookmarkedIds.remove("" + currentItem.getId());
                                    }

                                } else {
                                    bookmarkedItems.add(currentItem);
                                    bookmarkedIds.add("" + currentItem.getId());
                                }
                                // Saves the changed list through Globals so it is there the next
                                // time it is loaded.
                                Globals.setFlashCards(bookmarkedItems);
                                updateBookmarkIcon(true);
                            }
                        })
                                .setNegativeButton("BỎ QUA", null).show();
                    }

                    // Ignore further bookmark taps for two seconds
                    bookmarkBusy = true;
                    // Clears the busy flag 2000 ms after the tap.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bookmarkBusy = false;
                        }
                    }, 2000);

                }

                return true;

        }

        // Other menu items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops speech and any playing audio when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        textToSpeech.stop();
        AppUtils.stopAudio();
        super.onPause();
        AppUtils.printMessage("onPause");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Keeps the menu reference current for updateOptionsMenu.
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.printMessage("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.printMessage("onStart");
    }


    /**
     * Hides the soft keyboard for the focused view. With no focused view, getCurrentFocus returns
     * null, and the exception that follows is caught and printed.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Undoes enterFullscreen. It restores the window flags, portrait orientation, the action bar
     * and the system UI, and only logs errors such as a missing action bar.
     */
    public void exitFullscreen() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().show();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage() + "");
        }
    }

    /**
     * Hides the action bar and system UI and forces landscape. exitFullscreen reverses each of
     * these steps.
     */
    public void enterFullscreen() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSupportActionBar().hide();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage() + "");
        }
    }

    /**
     * Warns that the lecture's learning progress will be lost. Confirming finishes with the
     * current finishLecture, and the other button only closes the dialog.
     */
    public void confirmExit() {
        new android.support.v7.app.AlertDialog.Builder(this).setTitle("Bạn có chắc không?").setMessage("Tất cả quá trình học trong bài này sẽ bị mất.").setPositiveButton("THOÁT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finishWithResult();
            }
        })
                .setNegativeButton("HỌC TIẾP", null).show();
    }

    /**
     * Replaces the pending 4 s reveal with one 2 s from now. Once the content has been shown, the
     * handler is null and this returns at once.
     */
    @Override
    public void onReady() {
        if (handler == null) return;
        handler.removeCallbacks(showContentRunnable);
        handler.postDelayed(showContentRunnable, 2000);
    }

    /**
     * Always reports RESULT_OK. Whether the lecture was finished travels only in the boolean
     * extra.
     */
    public void finishWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("finishLecture", finishLecture);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Loads, caches and stores the user's course records like fetchUserCourses, but neither counts
     * nor sends anything further. It is the end of the reporting chain.
     */
    public void refreshUserCourses() {

        Map<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(lecture.getCourseId()));
        params.put("token", Globals.token.getMessage());
        params.put("type", "");
        params.put("appId", "YOUR_APP_ID");

        String src = "https://api.mathcourse.example/v1/courses/usercourses";
        final String url = AppUtils.appendQueryParams(src, params);
        Log.e(TAG, src);

        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);

                if (response != null && !response.isEmpty())
                    AppUtils.saveTextToFile(context, response, "math_four_user_courses" + Globals.profile.getCourseId() + ".json");
                else
                    response = AppUtils.readTextFile(context, "math_four_user_courses" + Globals.profile.getCourseId() + ".json");

                if (response != null && !response.equals("")) {


                    try {
                        JSONObject jObject = new JSONObject(response);

                        Gson gson = new Gson();
                        String userCourseData = jObject.getString("User");
                        UserCourse currentUserCourse = gson.fromJson(userCourseData, UserCourse.class);
                        if (currentUserCourse.isValid()) {
                            Globals.loadUserData(response);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {


                    Globals.logError(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                    Globals.loadUserData("null");
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showVolleyResponseError(error, context);

            }
        });
        request.setShouldCache(false);
        Globals.requestQueue.add(request);


    }

    /**
     * Sends a "Favourite" record keyed by the item id. The value is 0 when the item was
     * bookmarked, which removes it, and 1 otherwise.
     */
    public void submitBookmark() {
        final int value = isBookmarked ? 0 : 1;


        Map<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(currentItem.getCourseId()));
        params.put("key", String.valueOf(currentItem.getId()));
        params.put("value", String.valueOf(value));
        params.put("type", "Favourite");
        params.put("token", Globals.token.getMessage());
        params.put("appId", "YOUR_APP_ID");

        String src = "https://api.mathcourse.example/v1/courses/usercourse";
        final String url = AppUtils.appendQueryParams(src, params);
        Log.e(TAG, src);

        GzipStringRequest request = new GzipStringRequest(Request.Method.POST, url, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);

                // The reply is not used, whether or not it is empty.
                if (response != null && !response.isEmpty())
                    return;


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showVolleyResponseError(error, context);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        request.setShouldCache(false);
        Globals.requestQueue.add(request);


    }

    /**
     * Animates a progress bar in a straight line from one value to another.
     */
    public class ProgressAnimation extends Animation {

        private ProgressBar progressBar;

        private float from;
        private float to;

        public ProgressAnimation(ProgressBar progressBar, float from, float to) {
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // The progress follows the interpolated time. For example, from 200 to 300 at time
            // 0.25 gives 225, cut to an int.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }

    /**
     * Turns on the up arrow, whose taps reach the home case in onOptionsItemSelected. A missing
     * action bar is only logged.
     */
    public void setupActionBar() {

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0.0F);
        } catch (Exception ex) {
            Log.e(TAG + "Exception", ex.toString());
        }
    }

}
