/*
 * Shows one lecture item: its HTML in a WebView, its title, an optional audio clip toggled by a
 * speaker icon, and a next button that unlocks two seconds after the view is built. newInstance
 * stores the item and index in the arguments, and onCreate reads them back and parses the item's
 * JSON content for the media URL and point value. onCreateView builds the screen from those
 * fields, so it relies on onCreate having run first. The playing flag is shared by the speaker tap
 * handler and the media completion and error listeners, which keep the flag and the icon in step.
 * Tapping next reports the item's points to the hosting LectureActivity after 250 ms and asks it
 * to open the page at the stored index.
 */
package com.nornelin.math.four.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.data.ItemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFragment extends Fragment {

    private static String TAG = "ArticleFragment ";

    private ItemInfo item;
    private int index;
    private WebView webView;
    private Activity activity;
    private Button nextButton;
    private ImageView speakerView;
    private TextView titleView;
    /**
     * Set in onCreate from the item's JSON metadata, and stays null when the content starts with
     * "null", lacks the MediaUrl key or fails to parse before that key is read.
     */
    private String mediaUrl;
    private String imageUrl;
    /**
     * True while audio counts as playing. A speaker tap flips it, and the completion and error
     * listeners reset it, so the next tap starts or stops playback to match.
     */
    private boolean playing = false;

    private boolean speakerReady = false;
    private String note;
    private boolean hint;
    /**
     * Points this item awards, 0 when the metadata has no Point key. The same value is added to
     * both points and progress when next is tapped.
     */
    private int point;

    private OnFragmentInteractionListener listener;

    public ArticleFragment() {

    }

    /**
     * Arguments go in a Bundle so they are kept when the system recreates the fragment, and
     * onCreate reads them back under the same "Item" and "Index" keys.
     */
    public static ArticleFragment newInstance(ItemInfo item, int index) {

        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        args.putInt("Index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_article, container, false);

        // setup webview
        webView = (WebView) view.findViewById(R.id.aContent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Uses cached resources whenever they exist, even stale ones, and only goes to the network
        // when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setSupportZoom(false);
        // A wide viewport together with overview mode scales the page so its full width fits the
        // screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // set pagination button
        nextButton = (Button) view.findViewById(R.id.aNextButton);
        speakerView = (ImageView) view.findViewById(R.id.aSpeaker);

        // The auto-start and the tap handler share one pair of listeners, so both playback paths
        // end by resetting the same playing flag.
        CompletionListener completionListener = new CompletionListener();
        ErrorListener errorListener = new ErrorListener();

        // A URL equal to "null" in any letter case is treated like no URL, and the speaker is then
        // hidden.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {

            // Playback starts on its own half a second after the view is built. Setting playing
            // here means a tap before the clip ends stops it instead of restarting it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    playing = true;
                    updateSpeaker(true);
                }
            }, 500);

            // set speaker
            speakerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!playing) {

                        playing = true;
                        updateSpeaker(true);
                        AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);

                    } else {

                        playing = false;
                        updateSpeaker(false);
                        AppUtils.stopAudio();
                    }
                }
            });
        } else {

            speakerView.setVisibility(View.GONE);
        }

        // load content into webview
        String content = item.getHtml();

        // make protocol-relative sources absolute
        if (content.contains("src=\"//")) {

            content = content.replaceAll("src=\"//", "src=\"https://");
        }

        content = AppUtils.wrapHtml(content, "article");
        // With the asset base URL, relative references in the wrapped HTML resolve to files in the
        // app's assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", "");

        // load title
        titleView = (TextView) view.findViewById(R.id.aTitle);
        titleView.setText(item.getName());

        // set listener
        nextButton.setOnClickListener(new NextClickListener(index));

        // disable next button then enable it after 2 seconds
        nextButton.setEnabled(false);
        // An alpha of 64 out of 255 leaves the disabled button at about a quarter of full opacity.
        nextButton.getBackground().setAlpha(64);
        nextButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));

        // wait 2000ms to unlock the next button
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Restores the accent tint and full opacity, using the activity field saved in
                // onCreate.
                nextButton.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                nextButton.setEnabled(true);
                nextButton.getBackground().setAlpha(255);
            }
        }, 2000);

        // mark item as visited
        ((LectureActivity) getActivity()).onPageChanged(index);

        return view;
    }


    /**
     * Audio from a previous page stops as soon as a new page attaches. The host must implement the
     * listener interface, or attaching fails with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        AppUtils.stopAudio();

        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            item = (ItemInfo) getArguments().getSerializable("Item");
            index = getArguments().getInt("Index");

            activity = getActivity();

            try {

                // The content field carries JSON metadata for this item.
                String data = item.getContent();

                // Content starting with "null", such as "null" itself, counts as no metadata,
                // which leaves both URLs null and point at 0.
                data = data.startsWith("null") ? null : data;

                if (data != null) {

                    JSONObject metaData = new JSONObject(data);

                    mediaUrl = metaData.has("MediaUrl") ? metaData.getString("MediaUrl") : null;
                    imageUrl = metaData.has("ImageUrl") ? metaData.getString("ImageUrl") : null;
                    point = metaData.has("Point") ? metaData.getInt("Point") : 0;
                    note = metaData.has("Note") ? metaData.getString("Note") : null;
                    // Hint is true only when the key is present and holds true.
                    hint = metaData.has("Hint") && metaData.getBoolean("Hint");
                }

            } catch (JSONException e) {

                // A parse error is only printed. Fields assigned before the failing key keep their
                // parsed values, and the rest keep their defaults.
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the forward rotation when play is true and the reverse rotation otherwise, then after
     * 250 ms swaps the image to pause while playing or to play when stopped.
     */
    public void updateSpeaker(final boolean play) {

        Animation circle = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation circleR = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        speakerView.startAnimation(play ? circle : circleR);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                speakerView.setImageResource(play ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener drops the reference to the host once the fragment is detached.
        listener = null;
    }

    /**
     * Has no methods, so it only requires the host activity to declare it.
     */
    public interface OnFragmentInteractionListener {

    }

    // next button listener
    private class NextClickListener implements View.OnClickListener {

        /**
         * The index given at construction is passed unchanged to openPage after the 250 ms delay.
         */
        int index;

        public NextClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {

            // Disabled at once so repeated taps cannot post several delayed runs, each of which
            // would add the point again and call openPage again.
            view.setEnabled(false);

            // After 250 ms, points and progress both grow by this item's point value, and openPage
            // receives the index this listener was built with.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // save point
                    ((LectureActivity) getActivity()).addPoints(point);
                    ((LectureActivity) getActivity()).addProgress(point);

                    // open the item at the given index
                    ((LectureActivity) getActivity()).openPage(index);
                }
            }, 250);
        }
    }


    /**
     * Acts only while playing is true, so it does nothing once a tap has already marked playback
     * as stopped.
     */
    private class CompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {

            if (playing) {

                updateSpeaker(false);
                playing = false;
            }
        }
    }

    private class ErrorListener implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            if (playing) {

                updateSpeaker(false);
                playing = false;
            }
            // Returning false tells MediaPlayer the error was not handled, so it goes on to call
            // the completion listener, which then finds playing already false.
            return false;
        }
    }
}
