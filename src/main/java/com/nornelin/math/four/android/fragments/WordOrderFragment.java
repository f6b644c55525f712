/*
 * Runs one word-ordering question page: onCreate reads the item and its question JSON into fields,
 * and onCreateView, which relies on those fields being set first, builds tappable word tiles from
 * the answers. Tapping a tile moves it between the source and target flows and keeps selectedWords
 * in the same order as the target flow. When every tile is placed, the next button enables. The
 * first press checks the joined words against the first answer, animates a checking label and
 * shows a feedback popup. A second press reports points to the host LectureActivity and opens the
 * next page. An optional audio clip plays through a speaker icon that toggles playback.
 */
package com.nornelin.math.four.android.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.custom.FlowLayout;
import com.nornelin.math.four.android.custom.FlowLayout2;
import com.nornelin.math.four.android.data.ItemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host activity is cast to LectureActivity when a word is picked and when results are reported, so
 * it must be one.
 */
public class WordOrderFragment extends Fragment {

    /**
     * Lesson item from the arguments; its name is shown, its HTML is the question text and its
     * content holds the question JSON.
     */
    private ItemInfo item;
    /**
     * Starts empty, so with no question JSON no tiles are built.
     */
    private ArrayList<Answer> answers = new ArrayList<>();

    /**
     * False until the first press of the next button; after that a press reports the result
     * instead of checking again.
     */
    private boolean checked = false;
    /**
     * index is the page position from the arguments. point is the score from the JSON, or 0 when
     * the "Point" key is absent.
     */
    private int index, point;
    private String words, description, note, imageUrl, mediaUrl;
    /**
     * correct holds the last check result for the popup and for reporting. speaking tracks whether
     * audio is taken to be playing and is cleared by the completion and error listeners.
     */
    private boolean hint, correct, speaking = false;
    private ImageView speakerIcon;
    private TextView nameView;
    private WebView questionView;
    private FragmentCallback listener;

    private FlowLayout sourceFlow, targetFlow;
    /**
     * selectedWords holds the words in the order they were placed. shuffledWords holds one entry
     * per tile, so its size is the total tile count.
     */
    private ArrayList<String> selectedWords, shuffledWords;

    private ImageView popupIcon, popupCloseBtn;
    private LinearLayout popupContent;
    private View maskView;
    private FrameLayout popupLayout;
    private WebView popupDesc;
    private TextView popupTitle;
    private TranslateAnimation popupSlideAnim;
    private Animation rotateAnim, rotateReverseAnim;
    private Activity activity;
    private Button nextButton;

    public WordOrderFragment() {
    }

    /**
     * The "Item" and "Index" keys written here are the ones onCreate reads back.
     */
    public static WordOrderFragment newInstance(ItemInfo item, int index) {
        WordOrderFragment fragment = new WordOrderFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        args.putInt("Index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Plays the feedback sound, styles the popup for a right or wrong answer and slides it in from
     * the right over 200 ms. 500 ms after the slide ends, it re-enables the next button and
     * relabels it for the advance press.
     */
    private void showPopup() {
        try {
            AppUtils.playFeedbackSound(activity, correct);
        } catch (IOException e) {
            e.printStackTrace();
        }
        maskView.bringToFront();
        popupLayout.bringToFront();
        // The note is shown only for a wrong answer; bindViews loads its HTML only when a note
        // exists.
        if (!correct && note != null) {
            popupDesc.setVisibility(View.VISIBLE);
        } else {
            popupDesc.setVisibility(View.GONE);
        }
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(correct ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(correct ? AppUtils.randomPraise() : AppUtils.randomEncouragement());
        popupTitle.setTextColor(correct ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(correct ? activity.getResources().getDrawable(AppUtils.randomSmileImage()) : activity.getResources().getDrawable(AppUtils.randomCryImage()));
        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Starting x offset equals the screen width, e.g. 1080 px on a 1080 px wide screen, so the
        // popup begins just off the right edge and ends in place.
        popupSlideAnim = new TranslateAnimation(width, 0, 0, 0);
        popupSlideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A no-arg Handler posts to the current thread's looper, here the UI thread that
                // runs animation callbacks.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The check press disabled the button, so this call turns it back on.
                        enableNext();
                        nextButton.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        popupSlideAnim.setDuration(200);
        popupSlideAnim.setFillAfter(false);
        popupSlideAnim.setFillBefore(true);
        popupLayout.startAnimation(popupSlideAnim);

        AppUtils.printMessage("showPopup yourResult " + width);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_word_order_question, container, false);
        speakerIcon = (ImageView) view.findViewById(R.id.woSpeaker);
        nextButton = (Button) view.findViewById(R.id.woNextBtn);
        questionView = (WebView) view.findViewById(R.id.woDescription);
        nameView = (TextView) view.findViewById(R.id.woName);
        sourceFlow = (FlowLayout) view.findViewById(R.id.flowSource);
        targetFlow = (FlowLayout) view.findViewById(R.id.flowTarget);

        // The auto-play and the tap playback share these listeners, so whichever playback ends
        // resets the icon and the flag.
        final MediaPlayer.OnCompletionListener completionListener = new SpeakerCompletionListener();
        final MediaPlayer.OnErrorListener errorListener = new SpeakerErrorListener();

        // Hides the speaker when the URL is missing, empty or the literal text "null" in any case,
        // e.g. "MediaUrl":"NULL".
        if (mediaUrl == null || mediaUrl.isEmpty() || mediaUrl.equalsIgnoreCase("null")) {
            speakerIcon.setVisibility(View.GONE);
        } else {
            // Auto-plays the clip 500 ms after the view is created.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A page left before the delay ends plays nothing.
                    if (getActivity() == null) return;
                    AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    speaking = true;
                    animateSpeaker(true);
                }
            }, 500);

            speakerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips between playing and stopped, keeping the flag and the icon in
                    // step.
                    if (!speaking) {
                        speaking = true;
                        animateSpeaker(true);
                        AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    } else {
                        speaking = false;
                        animateSpeaker(false);
                        AppUtils.stopAudio();
                    }
                }
            });
        }
        // description is the item's HTML, set in onCreate.
        if (description != null) {
            questionView.getSettings().setJavaScriptEnabled(true);
            questionView.getSettings().setSupportZoom(false);
            // auto fit screen
            questionView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            questionView.getSettings().setDefaultTextEncodingName("utf-8");
            questionView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            questionView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            questionView.getSettings().setAppCacheEnabled(true);
            questionView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            questionView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            questionView.getSettings().setSupportZoom(false);
            questionView.getSettings().setUseWideViewPort(true);
            questionView.getSettings().setLoadWithOverviewMode(true);
            String htmlData = AppUtils.wrapHtml(description, "wordorder");
            // The asset base URL lets relative references in the wrapped page resolve to files in
            // the app's assets.
            questionView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null);
        } else
            questionView.setVisibility(View.GONE);

        // Needs note already parsed, so it must run after onCreate.
        bindViews(view);
        // init name
        nameView.setText(item.getName());


        FlowLayout2.FlowLayoutParams flowLayoutParams2 = new FlowLayout2.FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(0, 0, 0, dp(2));
        FlowLayout.FlowLayoutParams flowLayoutParams = new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        selectedWords = new ArrayList<>();
        shuffledWords = new ArrayList<>();
        TextView btn;

        for (Answer answer : answers) {
            // Each answer adds tiles for its own words only.
            int first = shuffledWords.size();
            shuffledWords.addAll(Arrays.asList(answer.getText().split(" ")));
            // Shuffling the sublist reorders the backing list in place within this answer's range
            // only. For answers of 3 and 2 words, indices 0–2 mix among themselves and 3–4 among
            // themselves.
            Collections.shuffle(shuffledWords.subList(first, shuffledWords.size()));
            for (int i = first; i < shuffledWords.size(); i++) {
                Log.e("WordOrderFragment", shuffledWords.get(i));
                // Inflated with no parent; the tile gets its parent when added to sourceFlow
                // below.
                btn = (TextView) activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
                btn.setText(shuffledWords.get(i));
                btn.setLayoutParams(flowLayoutParams);
                btn.setBackgroundTintList(ColorStateList.valueOf
                        (activity.getResources().getColor(R.color.white)));
                btn.setTextColor(activity.getResources().getColor(R.color.text_black_54));
                btn.setOnClickListener(new SelectWordListener());
                FlowLayout.FlowLayoutParams params = new FlowLayout
                        .FlowLayoutParams(dp(2), dp(2));
                sourceFlow.addView(btn, params);
            }
        }
        nextButton.setOnClickListener(new CheckAnswerListener(index));
        // Starts dimmed at alpha 64 of 255 and disabled until every tile is placed.
        nextButton.getBackground().setAlpha(64);
        nextButton.setEnabled(false);
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio still playing from a previous page before this one attaches.
        AppUtils.stopAudio();
        // A host that does not implement FragmentCallback makes attach throw a RuntimeException.
        if (context instanceof FragmentCallback) {
            listener = (FragmentCallback) context;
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
            // Cached for resources, inflating and animations, since getActivity returns the host
            // once the fragment is attached.
            activity = getActivity();
            description = item.getHtml();

            try {
                String json = item.getContent();
                // The content field carries the question JSON. A missing value or text starting
                // with "null" means there is no question data, and the fields keep their defaults.
                if (json != null && json.startsWith("null"))
                    json = null;
                if (json != null) {
                    Gson gson = new Gson();
                    JSONObject question = new JSONObject(json);
                    // Gson parses the "Answers" value into Answer objects, each read from key "Description".
                    // Only the first answer is used when checking.
                    answers = gson.fromJson(question.getString("Answers"), new TypeToken<List<Answer>>() {}.getType());
                    // Optional keys fall back to defaults: point 0, note and URLs null, hint
                    // false, words empty.
                    point = question.has("Point") ? question.getInt("Point") : 0;
                    note = question.has("Note") ? question.getString("Note") : null;
                    hint = question.has("Hint") && question.getBoolean("Hint");
                    words = question.has("Words") ? question.getString("Words") : "";
                    mediaUrl = question.has("MediaUrl") ? question.getString("MediaUrl") : null;
                    imageUrl = question.has("ImageUrl") ? question.getString("ImageUrl") : null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Loaded only when arguments exist; animateSpeaker uses both.
            rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
            rotateReverseAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        }
    }

    /**
     * Starts the rotate animation for play or the reverse one for stop, then swaps the icon image
     * 250 ms later.
     */
    public void animateSpeaker(final boolean play) {
        speakerIcon.startAnimation(play ? rotateAnim : rotateReverseAnim);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                speakerIcon.setImageResource(play ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }

    /**
     * The guard makes repeated calls harmless; only a disabled button is restyled and enabled.
     */
    public void enableNext() {
        if (!nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            nextButton.getBackground().setAlpha(255);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Finds the popup views, preloads the note HTML, wires the close button and hides the popup,
     * its mask and the note.
     */
    public void bindViews(View view) {
        maskView = view.findViewById(R.id.maskView);
        popupLayout = (FrameLayout) view.findViewById(R.id.popupLayout);
        popupContent = (LinearLayout) view.findViewById(R.id.popupContent);
        popupTitle = (TextView) view.findViewById(R.id.popupTitle);
        popupDesc = (WebView) view.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) view.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) view.findViewById(R.id.popupCloseBtn);

        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);
            String noteHtml = AppUtils.wrapNoteHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", noteHtml, "text/html", "UTF-8", null);
        }

        // Closing hides the popup only; the next button is re-enabled separately by the delayed
        // task in showPopup.
        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * Mirrors enableNext: acts only on an enabled button and dims it back to alpha 64.
     */
    public void disableNext() {
        if (nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            nextButton.getBackground().setAlpha(64);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Converts dp to pixels with the display density and truncates, e.g. 2 dp at density 2.75
     * gives 5.5, cast to 5 px.
     */
    public int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface FragmentCallback {
    }

    /**
     * Moves a tapped tile from the source flow to the end of the target flow and appends its word.
     */
    private class SelectWordListener implements View.OnClickListener {
        public SelectWordListener() {
        }

        @Override
        public void onClick(View view) {
            // The listener is swapped first, so the next tap on the same tile undoes the pick.
            view.setOnClickListener(new DeselectWordListener());
            TextView v = (TextView) view;
            // Concatenating with "" turns the CharSequence into a String.
            String word = "" + v.getText();
            ((LectureActivity) getActivity()).showMessage(word);
            selectedWords.add(word);
            v.setTextColor(activity.getResources().getColor(R.color.white));
            v.setTypeface(Typeface.DEFAULT_BOLD);
            view.setBackgroundTintList(ColorStateList.valueOf
                    (activity.getResources().getColor(R.color.web_color)));
            sourceFlow.removeView(view);
            // Appending at the end keeps the tile's index in targetFlow equal to its word's
            // position in selectedWords.
            targetFlow.addView(view);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f));
            set.setDuration(250).start();
            // Enables only when every tile, across all answers, has been placed.
            if (selectedWords.size() == shuffledWords.size()) {
                enableNext();
            }
        }
    }

    /**
     * Moves a placed tile back to the source flow and drops its word from the selection.
     */
    private class DeselectWordListener implements View.OnClickListener {
        public DeselectWordListener() {
        }

        @Override
        public void onClick(View view) {
            view.setOnClickListener(new SelectWordListener());
            TextView v = (TextView) view;
            // The word leaves at this tile's own place, so a repeated word keeps the order.
            selectedWords.remove(targetFlow.indexOfChild(view));
            v.setTextColor(activity.getResources().getColor(R.color.text_black_54));
            v.setTypeface(Typeface.DEFAULT);
            view.setBackgroundTintList(ColorStateList.valueOf
                    (activity.getResources().getColor(R.color.white)));
            targetFlow.removeView(view);
            // The tile returns to the end of the source flow, not to its first spot.
            sourceFlow.addView(view);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
            set.setDuration(250).start();
            // Any removal leaves at least one tile unplaced, so the button must go off.
            disableNext();
        }
    }

    /**
     * Gson fills these objects from the "Answers" array.
     */
    private class Answer {
        // JSON key read by Gson
        @SerializedName("Description")
        String text;

        public String getText() {
            return text;
        }
    }

    /**
     * Resets the icon and flag when playback finishes, unless a tap already stopped it.
     */
    private class SpeakerCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (speaking) {
                if (speaking) {
                    animateSpeaker(false);
                    speaking = false;
                }
            }
        }
    }

    private class SpeakerErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (speaking) {
                if (speaking) {
                    animateSpeaker(false);
                    speaking = false;
                }
            }
            // Returning false makes MediaPlayer call the completion listener as well, which then
            // finds speaking already cleared.
            return false;
        }
    }

    /**
     * Handles the next button in two phases, checking on the first press and reporting on the
     * second.
     */
    private class CheckAnswerListener implements View.OnClickListener {
        /**
         * The question's position, passed to openPage.
         */
        int index = 0;

        public CheckAnswerListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            Handler handler;
            // Second press: disabling the view blocks repeat taps during the 250 ms before
            // reporting.
            if (checked) {
                view.setEnabled(false);
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The null check skips reporting once the screen has been left.
                        LectureActivity lectureActivity = ((LectureActivity) getActivity());
                        if (lectureActivity != null) {
                            lectureActivity.addPoints(point);
                            // Points are always added, but progress counts only for a correct
                            // answer, e.g. point 10 wrong gives addPoints(10) and addProgress(0).
                            lectureActivity.addProgress(correct ? point : 0);
                            lectureActivity.openPage(index);
                        }
                    }
                }, 250);
            } else {
                // First press: marks the question checked so the next press reports instead.
                checked = true;
                nextButton.setText("Đang kiểm tra");
                disableNext();
                // selected words joined without spaces, compared to the first answer without spaces
                String yourResult = "";
                for (int i = 0; i < selectedWords.size(); i++) {
                    yourResult += selectedWords.get(i);
                }
                String rightAnswer = answers.get(0).getText().replaceAll(" ", "");
                correct = yourResult.equalsIgnoreCase(rightAnswer);
                // Three chained 250 ms steps each add a dot to the label; the popup appears after
                // about 750 ms.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setText(" Đang kiểm tra.");
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.setText("  Đang kiểm tra..");
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextButton.setText("   Đang kiểm tra...");
                                        // The popup's slide-end task re-enables the button for the
                                        // reporting press.
                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);
            }
        }
    }
}
