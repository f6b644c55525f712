/*
 * Shows one flash card of a lecture: its name, an HTML description in a WebView, an image,
 * optional audio with a speaker toggle, and a Next button that awards the card's points.
 * newInstance stores the card and its index as arguments, onCreate reads them back and parses the
 * card's JSON metadata into fields, and onCreateView builds the views and schedules the delayed
 * auto-play and button unlock. The speaker click, the auto-play and both MediaPlayer listeners
 * share the mediaPlaying flag, which picks the speaker animation and icon. The host must implement
 * FragmentListener and is cast to LectureActivity for paging and scoring.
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
import android.util.Log;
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

public class FlashCardFragment extends Fragment {
    /**
     * Set only between onAttach and onDetach; the interface declares no methods, so nothing is
     * called on it.
     */
    private FragmentListener listener;
    /**
     * True while audio is taken to be playing: set by the auto-play and by a speaker tap, cleared
     * by a second tap or by the completion and error listeners.
     */
    private boolean mediaPlaying;

    private Activity activity;
    private ItemInfo card;
    private String mediaUrl;
    private String imageUrl;
    private int index;
    /**
     * Taken from the Point key, 0 without metadata; the same value is added to both points and
     * progress when Next is used.
     */
    private int points;
    private String note;

    private ImageView imageView;
    private TextView nameView;
    private WebView descriptionView;
    private Button nextButton;
    private ImageView speakerView;

    public FlashCardFragment() {
        // Required empty public constructor
    }

    /**
     * Card and index go into the arguments rather than fields, so they survive fragment
     * recreation; onCreate reads them back under the same keys "Item" and "Index".
     */
    public static FlashCardFragment newInstance(ItemInfo card, int index) {
        FlashCardFragment fragment = new FlashCardFragment();

        Bundle args = new Bundle();
        args.putSerializable("Item", card);
        args.putInt("Index", index);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flashcard, container, false);

        imageView = (ImageView) view.findViewById(R.id.fcImage);
        nameView = (TextView) view.findViewById(R.id.fcName);
        descriptionView = (WebView) view.findViewById(R.id.fcDescription);
        nextButton = (Button) view.findViewById(R.id.fcNextButton);
        speakerView = (ImageView) view.findViewById(R.id.fcSpeaker);

        // card is already set here because the fragment lifecycle runs onCreate before
        // onCreateView.
        nameView.setText(card.getName());

        String description = card.getHtml();
        // Without HTML the WebView is left unconfigured and shows nothing.
        if (description != null) {
            descriptionView.getSettings().setJavaScriptEnabled(true);
            descriptionView.getSettings().setSupportZoom(false);
            descriptionView.getSettings().setDefaultTextEncodingName("utf-8");
            descriptionView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            descriptionView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            descriptionView.getSettings().setAppCacheEnabled(true);
            descriptionView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            descriptionView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            descriptionView.getSettings().setSupportZoom(false);
            descriptionView.getSettings().setUseWideViewPort(true);
            descriptionView.getSettings().setLoadWithOverviewMode(true);

            String htmlData = AppUtils.wrapHtml(description, "flashcard");
            // The asset base URL lets relative links in the wrapped HTML resolve against files
            // bundled in the app's assets.
            descriptionView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null);
        }

        mediaPlaying = false;

        MediaPlayer.OnCompletionListener completionListener = new CompletionListener();
        MediaPlayer.OnErrorListener errorListener = new ErrorListener();

        // The literal text "null", in any letter case, counts as no audio, so the speaker is
        // hidden and no playback is scheduled.
        if (mediaUrl != null && !mediaUrl.equalsIgnoreCase("null")) {
            // Audio starts on its own 500 ms after the view is built.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A card left before the delay ends plays nothing.
                    if (getActivity() == null) return;
                    AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    mediaPlaying = true;
                    animateSpeaker(mediaPlaying);
                }
            }, 500);

            // Each tap flips mediaPlaying, then either starts playback with the same listeners or
            // stops it, animating the speaker in both cases.
            speakerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mediaPlaying) {
                        mediaPlaying = true;
                        animateSpeaker(mediaPlaying);
                        AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    }
                    else {
                        mediaPlaying = false;
                        animateSpeaker(mediaPlaying);
                        AppUtils.stopAudio();
                    }
                }
            });
        }
        else {
            // INVISIBLE rather than GONE, so the speaker keeps its place in the layout.
            speakerView.setVisibility(View.INVISIBLE);
        }

        AppUtils.loadImageWithPlaceholder(getActivity(), imageView, imageUrl, R.drawable.gray_image_bg);

        nextButton.setOnClickListener(new ButtonClickListener(index));

        // Next stays locked for 2000 ms: disabled, with its background at alpha 64 of 255 and
        // tinted black; the runnable below restores the accent tint, full alpha and clicks.
        nextButton.setEnabled(false);
        nextButton.getBackground().setAlpha(64);
        nextButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nextButton.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                nextButton.setEnabled(true);
                nextButton.getBackground().setAlpha(255);
            }
        }, 2000);

        ((LectureActivity) getActivity()).onPageChanged(index);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio still playing from the card shown before this one.
        AppUtils.stopAudio();

        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reads the card and its position from the arguments set by newInstance. Metadata is a JSON
     * object in the content field with optional keys MediaUrl, ImageUrl, Point and Note; a missing
     * key leaves the URL or note null and points at 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the card and its position from the arguments set by newInstance. Metadata is a
        // JSON object in the content field with optional keys MediaUrl, ImageUrl, Point and Note; a
        // missing key leaves the URL or note null and points at 0.
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            card = (ItemInfo) this.getArguments().getSerializable("Item");
            index = this.getArguments().getInt("Index");
            activity = this.getActivity();

            try {
                String contentJson = card.getContent();
                // A missing value or one beginning with "null" counts as no metadata, so no JSON
                // parse is attempted.
                if (contentJson != null && contentJson.startsWith("null")) contentJson = null;

                if (contentJson != null) {
                    JSONObject obj = new JSONObject(contentJson);

                    mediaUrl = obj.has("MediaUrl") ? obj.getString("MediaUrl") : null;
                    imageUrl = obj.has("ImageUrl") ? obj.getString("ImageUrl") : null;
                    points = obj.has("Point") ? obj.getInt("Point") : 0;
                    note = obj.has("Note") ? obj.getString("Note") : null;
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rotates forward when playing and in reverse when stopped, then swaps the icon 250 ms later:
     * pause while playing, play otherwise. The parameter shadows the field, so the icon follows
     * the value passed in.
     */
    public void animateSpeaker(boolean mediaPlaying) {
        Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation rotationReverse = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        speakerView.startAnimation(mediaPlaying ? rotation : rotationReverse);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                speakerView.setImageResource(mediaPlaying ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);

            }
        }, 250);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Only clears the flag and animates if playback was still marked as running, so a
            // completion after a manual stop does not animate a second time.
            if (mediaPlaying) {
                mediaPlaying = false;
                animateSpeaker(mediaPlaying);
            }
        }
    }

    private class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mediaPlaying) {
                mediaPlaying = false;
                animateSpeaker(mediaPlaying);

                Log.e("FlashCardFragment", "MediaPlayer.OnErrorListener");
            }

            // Returning false makes MediaPlayer also call the completion listener, which then
            // finds mediaPlaying already false and does nothing.
            return false;
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        int index;

        public ButtonClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            // Disabling the button on the first tap stops a double tap from adding points twice
            // during the 250 ms delay.
            view.setEnabled(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Nothing is left to report to once the screen has been left.
                    if (getActivity() == null) return;
                    ((LectureActivity) getActivity()).addPoints(points);
                    ((LectureActivity) getActivity()).addProgress(points);
                    ((LectureActivity) getActivity()).openPage(index);
                }
            }, 250);
        }
    }

    /**
     * Declares no methods; the host only has to implement it to pass the check in onAttach.
     */
    public interface FragmentListener {}
}
