/*
 * Shows one word-choice question. The item's JSON content is parsed into rows of tappable words,
 * and words written in square brackets are the correct choices. Tapping a word toggles its entry
 * in the words list, which runs parallel to the created views, and the next button turns on once
 * anything is selected. The first press grades the selection, animates a checking label, reports
 * points to the hosting LectureActivity and slides in a result popup; the second press calls the
 * activity's openPage with this page's index. An optional HTML description and optional audio
 * accompany the question, and the audio auto-plays and can be toggled from the speaker button.
 */
package com.nornelin.math.four.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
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

import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.custom.FlowLayout;
import com.nornelin.math.four.android.custom.FlowLayout2;
import com.nornelin.math.four.android.data.ItemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Question page whose state lives in its fields: words holds the answer model, and answerChecked
 * and correct record the grading. Views and data are rebuilt in each onCreateView.
 */
public class WordChoiceQuestionFragment extends android.support.v4.app.Fragment {

    private View maskView;
    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private ImageView popupIcon;
    private ImageView closeButton;
    private WebView popupDesc;

    private ItemInfo item;
    private OnFragmentInteractionListener listener;
    private TextView titleView;
    private LinearLayout contentLayout;

    private TranslateAnimation slideAnimation;
    private Activity activity;

    private WebView descView;
    private Button nextButton;
    private ImageView speakerButton;
    /**
     * Page position passed in through newInstance, handed both to openPage and to onPageChanged.
     */
    private int index;
    /**
     * One entry per displayed word, in creation order; a WordClickListener's wordIndex is a
     * position in this list.
     */
    private ArrayList<WordItem> words;
    /**
     * Flips to true on the first press of the next button and never back, so word taps stop
     * counting after grading.
     */
    private boolean answerChecked;
    /**
     * Grading result captured at the first press and read later by showResultPopup.
     */
    private boolean correct;

    private String mediaUrl;
    private String htmlContent;
    /**
     * Tracks whether audio is believed to be playing, so the speaker button knows whether to start
     * or stop.
     */
    private boolean speaking = false;
    private String imageUrl;
    private int answerCount = 0;
    private String note;
    private ArrayList<String> texts;
    /**
     * Score value from the JSON "Point" key, 0 when absent.
     */
    private int point;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * One listener serves both presses of the next button, and answerChecked chooses between
     * grading and moving on.
     */
    private class NextButtonListener implements View.OnClickListener {

        int index;
        public NextButtonListener(int index) {
            this.index = index;
        }
        @Override
        public void onClick(View view) {
            // The button is disabled before the delayed navigation, so a second tap within the 250
            // ms cannot call openPage twice.
            if (answerChecked) {
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is left to move on once the screen has been left.
                        if (getActivity() == null) return;
                        ((LectureActivity) getActivity()).openPage(index);
                    }
                }, 250);
            } else {
                // The grade is fixed here, at the tap, so the three delayed label steps only
                // animate a result already known.
                correct = allCorrect();
                nextButton.setText("Đang kiểm tra");
                disableNextButton();

                // Three chained 250 ms steps each add a leading space and a dot to the label;
                // showResultPopup runs at the third step, about 750 ms after the tap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setText(" Đang kiểm tra.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.setText("  Đang kiểm tra..");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextButton.setText("   Đang kiểm tra...");
                                        showResultPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);

                // Set synchronously in this tap, before any delayed step runs, so the next press
                // takes the navigation branch. The button stays disabled until the popup animation
                // has ended.
                answerChecked = true;
            }
        }
    }

    /**
     * True only when the selected words are exactly the bracketed ones. With words "[2]", "3" and
     * "[5]", selecting 2 and 5 gives true, while selecting only 2, or 2, 3 and 5, gives false. An
     * empty list gives true.
     */
    public boolean allCorrect() {
        boolean correct = true;
        WordItem w;
        for (int i = 0; i < words.size(); i++) {
            w = words.get(i);
            // A word is wrong if it is bracketed but not selected, or selected but not bracketed.
            // The loop does not stop early, so every word is checked.
            if ((w.hasBrackets && !w.selected) || (!w.hasBrackets && w.selected)) {
                correct = false;
            }
        }
        return correct;
    }

    /**
     * Used after each word tap to decide whether the next button may be pressed.
     */
    public int countSelected() {
        int count = 0;
        WordItem w;
        for (int i = 0; i < words.size(); i++) {
            w = words.get(i);
            if (w.selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Changes the button only when it is disabled, so repeated calls from word taps do not reapply
     * the tint and alpha.
     */
    public void enableNextButton() {
        if (!nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            nextButton.getBackground().setAlpha(255);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Dims the button to alpha 64 of 255 with a black tint, and only when it is currently enabled.
     */
    public void disableNextButton() {
        if (nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            nextButton.getBackground().setAlpha(64);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Holds the word's position in words, which matches the order its TextView was added to the
     * rows.
     */
    private class WordClickListener implements View.OnClickListener {

        int wordIndex;
        public WordClickListener(int wordIndex) {
            this.wordIndex = wordIndex;
        }
        @Override
        public void onClick(View view) {
            // After grading, taps leave both the selection and the colours unchanged.
            if (!answerChecked) {
                WordItem w = words.get(wordIndex);
                TextView wordView = (TextView) view;

                w.selected = !w.selected;

                // Speech words pass their bracket-free text to the activity on every tap, whether
                // selecting or deselecting.
                if (w.speech) {
                    ((LectureActivity) getActivity()).showMessage(w.text);
                }

                // The colours follow the new selected state, white text on the web colour when
                // selected and dark text on white otherwise.
                wordView.setBackgroundTintList(ColorStateList.valueOf(w.selected ?
                        activity.getResources().getColor(R.color.web_color) : activity.getResources().getColor(R.color.white)));
                wordView.setTextColor(w.selected ?
                        activity.getResources().getColor(R.color.white) : activity.getResources().getColor(R.color.text_black_54));

                // The button is usable while at least one word is selected and is dimmed again
                // when the last one is deselected.
                if (countSelected() > 0) {
                    enableNextButton();
                } else {
                    disableNextButton();
                }
            }
        }
    }
    /**
     * Resets the speaker icon and flag once the audio ends, so the next speaker tap plays again.
     */
    private class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            rotateSpeaker(false);
            speaking = false;
        }
    }

    /**
     * Applies the same reset as completion when playback fails.
     */
    private class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            rotateSpeaker(false);
            speaking = false;
            // Returning false lets MediaPlayer also call the completion listener, which repeats
            // the same reset.
            return false;
        }
    }
    public WordChoiceQuestionFragment() {
    }

    /**
     * The item is stored as a Serializable in the argument bundle, which the fragment keeps when
     * it is re-created.
     */
    public static WordChoiceQuestionFragment newInstance(ItemInfo itemInfo, int index) {
        WordChoiceQuestionFragment fragment = new WordChoiceQuestionFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate(Bundle).
        args.putSerializable("Item", itemInfo);
        args.putInt("Index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Audio still playing from an earlier page is stopped as this page attaches.
        AppUtils.stopAudio();
        // The host must implement the interface; any other host fails at once with a
        // RuntimeException.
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
        // Fields are filled only when arguments exist, and onCreateView reads item without a
        // check.
        if (getArguments() != null) {
            item = (ItemInfo) getArguments().getSerializable("Item");
            index = getArguments().getInt("Index");
            answerChecked = false;
            // The activity is kept here and used later by callbacks for resources, inflation and
            // the result popup.
            activity = getActivity();
        }
    }

    /**
     * Loads both rotation animations on every call and starts the one matching playing.
     */
    public void rotateSpeaker(final boolean playing) {
        Animation rotate = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation rotateStop = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        speakerButton.startAnimation(playing ? rotate : rotateStop);
        // The icon swap is posted 250 ms after the rotation starts. playing true shows the pause
        // icon; false shows the play icon.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                speakerButton.setImageResource(playing ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }

    /**
     * Returns the text shown for a word. "[cat]" gives "cat", "[cat" gives "cat" through the else
     * branch, and "cat" stays unchanged.
     */
    private String stripBrackets(String word) {
        if (word.contains("[") && word.contains("]")) {
            Matcher m = Pattern.compile("\\[(.*?)\\]").matcher(word);
            while (m.find()) {
                // Each match overwrites word, so only the last bracketed group is kept: "[a] and
                // [b]" gives "b".
                word = m.group(1);
            }
        } else {
            word = word.replaceAll("\\[", "").replaceAll("\\]", "");
        }
        return word;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_word_choice_question, container, false);

        titleView = (TextView) view.findViewById(R.id.wordChoiceName);
        nextButton = (Button) view.findViewById(R.id.wcqNextButton);
        contentLayout = (LinearLayout) view.findViewById(R.id.questionContent);
        descView = (WebView) view.findViewById(R.id.wcqDescription);
        speakerButton = (ImageView) view.findViewById(R.id.wordChoiceSpeaker);

        // A null HTML hides the description view instead of loading it.
        htmlContent = item.getHtml();

        Log.e("WordChoiceQuestion" + item.getName(), "" + item);

        if (htmlContent != null) {
            descView.getSettings().setJavaScriptEnabled(true);
            descView.getSettings().setSupportZoom(false);
            descView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            descView.getSettings().setDefaultTextEncodingName("utf-8");
            descView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            descView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            descView.getSettings().setAppCacheEnabled(true);
            descView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            descView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            descView.getSettings().setSupportZoom(false);
            descView.getSettings().setUseWideViewPort(true);
            descView.getSettings().setLoadWithOverviewMode(true);

            String content = AppUtils.wrapHtml(htmlContent, "wordchoice");
            // The base URL lets relative paths inside the wrapped HTML resolve to files in the
            // app's assets folder.
            descView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
        } else {
            descView.setVisibility(View.GONE);
        }

        // Both lists are rebuilt on each view creation, so the word indexes used by the listeners
        // start again at 0.
        words = new ArrayList<>();
        texts = new ArrayList<>();

        try {
            String answersContent = item.getContent();
            // Missing content, or content that begins with "null", is treated the same as having
            // no answers.
            if (answersContent != null && answersContent.startsWith("null")) {
                answersContent = null;
            }
            if (answersContent != null) {
                // A missing "Answers" array, or an entry without "Description", throws
                // JSONException into the catch below, and rows added before the throw stay on
                // screen.
                JSONObject jsonObject = new JSONObject(answersContent);
                JSONArray answers = jsonObject.getJSONArray("Answers");

                // Optional keys fall back to 0 or null, and a null mediaUrl hides the speaker and
                // a null note leaves the popup note unloaded.
                point = jsonObject.has("Point") ? jsonObject.getInt("Point") : 0;
                note = jsonObject.has("Note") ? jsonObject.getString("Note") : null;
                mediaUrl = jsonObject.has("MediaUrl") ? jsonObject.getString("MediaUrl") : null;
                imageUrl = jsonObject.has("ImageUrl") ? jsonObject.getString("ImageUrl") : null;

                FlowLayout2.FlowLayoutParams borderedWordParams = new FlowLayout2.FlowLayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );

                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Leaves an 8 dp gap under every row.
                rowParams.setMargins(0, 0, 0, dp(8));

                FlowLayout.FlowLayoutParams wordParams = new FlowLayout.FlowLayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );

                String description;
                String separator;

                int i, j;

                int wordIndex = 0;

                // The layout choice below uses this total, which also counts blank entries that
                // are skipped later.
                int count = answers.length();

                String line = "";

                for (i = 0; i < count; i++) {
                    description = answers.getJSONObject(i).getString("Description");
                    boolean speech;
                    if (answers.getJSONObject(i).has("IsSpeech")) {
                        speech = answers.getJSONObject(i).getBoolean("IsSpeech");
                    } else {
                        speech = false;
                    }

                    // Without a "Separator" key, or with an empty one, words are split on a single
                    // space.
                    if (answers.getJSONObject(i).has("Separator")) {
                        separator = answers.getJSONObject(i).getString("Separator");
                    } else {
                        separator = " ";
                    }

                    if (separator.length() == 0) {
                        separator = " ";
                    }

                    // Blank or whitespace-only descriptions add no row and no words.
                    if (!description.trim().equals("") && description.length() > 0) {
                        texts.add(description);

                        // Collapsing runs of whitespace first means "  The  [cat]  sat " becomes
                        // "The [cat] sat", so a space split gives three words and no empty pieces.
                        description = description.trim().replaceAll("\\s+", " ");
                        line += description + " ";

                        Log.e("WordChoiceQuestion", "dòng " + i + ":" + separator);

                        // The separator is used as a regex, so a literal pipe must be escaped
                        if (separator.equals("|")) {
                            separator = "\\|";
                        }

                        // With separator "|", "red|[blue]|green" gives three items, and only
                        // "[blue]" is marked correct.
                        String[] items = description.split(separator);

                        // Several answer entries produce one bordered FlowLayout2 row each; a
                        // single entry produces one FlowLayout row.
                        if (count > 1) {
                            FlowLayout2 row = new FlowLayout2(getActivity());
                            row.setLayoutParams(rowParams);
                            row.setClipChildren(false);
                            row.setClipToPadding(false);
                            row.setPadding(0, dp(8), 0, 0);

                            // The top border marks every row after index 0 as separate from the
                            // one above.
                            if (i > 0)
                                row.setBackgroundResource(R.drawable.top_border_bg);

                            for (j = 0; j < items.length; j++) {
                                // The model entry and its view are created in the same iteration
                                // with the same wordIndex, which keeps words and the views
                                // aligned.
                                words.add(new WordItem(items[j], speech));

                                TextView textView = (TextView) activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
                                textView.setLayoutParams(borderedWordParams);
                                // The displayed text has its brackets removed, so the correct
                                // words do not stand out on screen.
                                textView.setText(stripBrackets(items[j]));
                                textView.setOnClickListener(new WordClickListener(wordIndex));
                                row.addView(textView, new FlowLayout2.FlowLayoutParams(dp(4), dp(4)));

                                wordIndex++;
                            }

                            contentLayout.addView(row);
                        } else {
                            FlowLayout row = new FlowLayout(getActivity());
                            row.setLayoutParams(rowParams);
                            row.setClipChildren(false);
                            row.setClipToPadding(false);
                            row.setPadding(0, dp(8), 0, 0);

                            for (j = 0; j < items.length; j++) {
                                words.add(new WordItem(items[j], speech));

                                TextView textView = (TextView) activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
                                textView.setLayoutParams(wordParams);
                                textView.setText(stripBrackets(items[j]));
                                textView.setOnClickListener(new WordClickListener(wordIndex));
                                // Fewer than 5 words get 16 dp spacing and longer rows 4 dp; the
                                // vertical spacing is 8 dp either way.
                                row.addView(textView, new FlowLayout.FlowLayoutParams(items.length < 5 ? dp(16) : dp(4), dp(8)));

                                wordIndex++;
                            }

                            contentLayout.addView(row);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final PlaybackCompletionListener completionListener = new PlaybackCompletionListener();
        final PlaybackErrorListener errorListener = new PlaybackErrorListener();

        // Audio is set up only for a non-empty URL that is not the text "null"; otherwise the
        // speaker button is hidden.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // Start playing the media automatically after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A page left before the delay ends plays nothing.
                    if (getActivity() == null) return;
                    AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    speaking = true;
                    rotateSpeaker(true);
                }
            }, 500);

            // Toggles between starting playback and stopping it, keeping the speaking flag and the
            // icon in step.
            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!speaking) {
                        speaking = true;
                        rotateSpeaker(true);
                        AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    } else {
                        speaking = false;
                        rotateSpeaker(false);
                        AppUtils.stopAudio();
                    }
                }
            });
        } else {
            speakerButton.setVisibility(View.GONE);
        }

        // Must run after the JSON parsing, because bindViews loads the popup note only when note
        // has been set.
        bindViews(view);

        titleView.setText(item.getName());

        nextButton.setOnClickListener(new NextButtonListener(index));
        // Alpha 0x40 matches the 64 that disableNextButton uses, so the button starts out looking
        // disabled.
        nextButton.getBackground().setAlpha(0x40);
        nextButton.setEnabled(false);

        return view;
    }

    /**
     * Runs once per page, at the end of the checking animation, after correct has been set.
     */
    private void showResultPopup() {
        try {
            AppUtils.playFeedbackSound(activity, correct);
        } catch (IOException e) {
            e.printStackTrace();
        }

        LectureActivity lectureActivity = (LectureActivity) activity;
        if (lectureActivity != null) {
            // The point value is always added to points, but to progress only when correct: with
            // point 10 and a wrong answer this gives addPoints(10) and addProgress(0).
            lectureActivity.addPoints(point);
            lectureActivity.addProgress(correct ? point : 0);
            lectureActivity.onPageChanged(index);
        }

        // The mask goes to the front first and the popup after it, so the popup sits above the
        // mask.
        maskView.bringToFront();

        popupLayout.bringToFront();

        // The note appears only for a wrong answer that has a note.
        popupDesc.setVisibility(note != null && !correct ? View.VISIBLE : View.GONE);

        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);

        popupContent.setBackgroundResource(correct ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);

        popupTitle.setText(correct ? AppUtils.randomPraise() : AppUtils.randomEncouragement());
        popupTitle.setTextColor(correct ?
                activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(correct ?
                activity.getResources().getDrawable(AppUtils.randomSmileImage()) : activity.getResources().getDrawable(AppUtils.randomCryImage()));
        popupIcon.bringToFront();
        closeButton.bringToFront();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int displayHeight = displaymetrics.heightPixels;
        int displayWidth = displaymetrics.widthPixels;

        // Slide the popup in from the right edge of the screen
        slideAnimation = new TranslateAnimation(
                displayWidth,
                0,
                0,
                0);

        // Only the end of the slide matters here; it re-enables the button that was disabled at
        // the grading tap.
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The "continue" label and the enabled button come 500 ms after the popup settles,
                // which also enables the second, navigating press.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableNextButton();
                        nextButton.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The slide runs 200 ms from an x offset of the full screen width to 0. With fillAfter
        // false the popup rests at its layout position.
        slideAnimation.setDuration(200);
        slideAnimation.setFillAfter(false);
        slideAnimation.setFillBefore(true);

        popupLayout.startAnimation(slideAnimation);
        AppUtils.printMessage("showPopup yourResult " + displayWidth);
    }

    /**
     * Converts density-independent pixels to pixels, truncating: at density 2.0, dp(8) gives 16
     * and at 1.5, dp(3) gives 4.
     */
    public int dp(int dpValue) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, r.getDisplayMetrics());
        return (int) px;
    }

    /**
     * Finds the popup views and leaves them all hidden, ready for showResultPopup to show.
     */
    public void bindViews(View root) {
        maskView = root.findViewById(R.id.maskView);
        popupLayout = (FrameLayout) root.findViewById(R.id.popupLayout);
        popupContent = (LinearLayout) root.findViewById(R.id.popupContent);
        popupTitle = (TextView) root.findViewById(R.id.popupTitle);
        popupDesc = (WebView) root.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) root.findViewById(R.id.popupIcon);
        closeButton = (ImageView) root.findViewById(R.id.popupCloseBtn);

        // Loads the note HTML once here, so showResultPopup only needs to change its visibility.
        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);

            String content = AppUtils.wrapNoteHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
        }

        // Closing hides the popup and mask but leaves answerChecked set, so the words stay locked.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        // The note is hidden here even when loaded; showResultPopup decides later whether to show
        // it.
        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Answer model for one displayed word: its text, whether it is a correct choice, whether the
     * user selected it, and whether taps pass it to showMessage.
     */
    private class WordItem {
        public String text;
        public boolean selected;
        public boolean hasBrackets;
        public boolean speech;

        public WordItem(String text, boolean speech) {
            this.speech = speech;
            // Words wrapped in brackets are the ones that should be selected
            hasBrackets = text.contains("[") && text.contains("]");
            // Removes every bracket, matching or not, so text never contains "[" or "]".
            this.text = text.replaceAll("\\[", "").replaceAll("\\]", "");
            selected = false;
        }
    }
}
