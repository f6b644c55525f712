/*
 * Shows one crossword-style lecture page: a title, an optional HTML description, optional audio, a
 * row of blanks and a pool of shuffled letter tiles. onCreate parses the item's JSON content into
 * the answer string, the letter choices and one Slot per blank, and onCreateView then builds one
 * tile per Slot and wires the listeners. Tapping a letter moves it into the first empty blank and
 * hides its tile; tapping a filled blank gives the letter back by the view id stored in that Slot.
 * The Next button works in two phases keyed on submitted: the first tap grades the answer, reports
 * points to LectureActivity and shows the result popup, and the second tap opens the next page.
 */
package com.nornelin.math.four.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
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
import com.nornelin.math.four.android.data.ItemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host context must implement OnFragmentInteractionListener or onAttach throws, and both the
 * grading step and the page change cast the activity to LectureActivity.
 */
public class CrosswordQuestionFragment extends Fragment {
    private OnFragmentInteractionListener listener;
    private Activity activity;

    private ItemInfo item;
    private TextView nameText;
    private WebView descriptionWeb;

    private LinearLayout targetLayout;
    private LinearLayout sourceLayout;
    /**
     * Page position passed in the arguments; it is handed to NextClickListener and then to
     * LectureActivity.openPage and onPageChanged.
     */
    private int index;
    private String description;
    /**
     * Score value taken from the "Point" key, or 0 when the key is absent; it is added to the
     * activity's totals on the first Next tap.
     */
    private int points;
    private String note;
    private String mediaUrl;
    private boolean hint;

    /**
     * Set on the first Next tap. After that, taps on letters and blanks are ignored and the next
     * Next tap changes the page.
     */
    private boolean submitted;
    private Button nextButton;
    private ImageView speakerIcon;

    /**
     * Result of isAnswerCorrect, stored at submit time so the popup and the progress update use
     * the same value.
     */
    private boolean correct;
    /**
     * True while the audio is meant to be playing; the speaker click, the completion listener and
     * the error listener all read and reset it.
     */
    private boolean speaking = false;
    
    /**
     * Decoy letters mixed with the answer letters, in shuffled order; index i here matches
     * letterSlots index i and the i-th source tile.
     */
    private List<String> letterChoices;
    private ArrayList<Slot> letterSlots;
    /**
     * One empty Slot per answer character. Each target tile is tagged with its Slot object, so
     * lookups by tag match that exact instance.
     */
    private ArrayList<Slot> blankSlots;
    private String answer;
    private int answerLength;
    /**
     * Number of blanks that currently hold a letter, kept between 0 and answerLength by the two
     * click listeners.
     */
    private int filledCount;

    private FrameLayout popupLayout;
    private View maskView;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private WebView popupDesc;
    private ImageView popupIcon;
    private ImageView popupCloseButton;
    FlowLayout targetGrid;
    FlowLayout sourceGrid;

    /**
     * Stores the item and index in the argument Bundle, so onCreate can rebuild the state from
     * them when the fragment is recreated.
     */
    public static CrosswordQuestionFragment newInstance(ItemInfo item, int index) {
        CrosswordQuestionFragment fragment = new CrosswordQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        args.putInt("Index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Plays the feedback sound and shows the mask and popup, styled for a correct or wrong answer.
     * The explanation note is shown only for a wrong answer that has a note. The popup slides in
     * from the right: the TranslateAnimation moves it from an x offset equal to the screen width
     * to 0 over 200 ms. Five hundred milliseconds after the animation ends, Next is re-enabled
     * with the continue label, which is what lets the second phase of NextClickListener run.
     */
    private void showResultPopup() {
        try {
            AppUtils.playFeedbackSound(activity, correct);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The mask is raised first and the popup after it, so the popup ends up drawn above the
        // mask.
        maskView.bringToFront();
        popupLayout.bringToFront();
        popupDesc.setVisibility(correct || note == null ? View.GONE : View.VISIBLE);
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(correct ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(correct ? AppUtils.randomPraise() : AppUtils.randomEncouragement());
        popupTitle.setTextColor(correct ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(correct ? activity.getResources().getDrawable(AppUtils.randomSmileImage()) : activity.getResources().getDrawable(AppUtils.randomCryImage()));
        popupIcon.bringToFront();
        popupCloseButton.bringToFront();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        
        TranslateAnimation animation = new TranslateAnimation(width, 0, 0, 0);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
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

        animation.setDuration(200);
        animation.setFillAfter(false);
        // Fill-before applies the start offset before the animation runs, so the popup is not
        // drawn in its final place for a moment first.
        animation.setFillBefore(true);

        popupLayout.startAnimation(animation);
        AppUtils.printMessage("showPopup yourResult "+width);

    }
    /**
     * Builds the view from the state prepared in onCreate, so onCreate must have parsed the
     * content first. With no description the WebView is hidden, and with no usable media URL the
     * speaker icon is hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crossword_question, container, false);
        nameText = view.findViewById(R.id.crossName);
        descriptionWeb = view.findViewById(R.id.crossDescription);
        nextButton = view.findViewById(R.id.crossNextBtn);

        targetLayout = view.findViewById(R.id.crossTargetLayout);
        sourceLayout = view.findViewById(R.id.crossSourceLayout);
        speakerIcon = view.findViewById(R.id.crossSpeaker);

        nameText.setText(item.getName());

        if (description != null) {
            descriptionWeb.getSettings().setJavaScriptEnabled(true);
            descriptionWeb.getSettings().setSupportZoom(false);
            descriptionWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            descriptionWeb.getSettings().setDefaultTextEncodingName("utf-8");
            descriptionWeb.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            descriptionWeb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            descriptionWeb.getSettings().setAppCacheEnabled(true);
            descriptionWeb.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            descriptionWeb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            descriptionWeb.getSettings().setSupportZoom(false);
            descriptionWeb.getSettings().setUseWideViewPort(true);
            descriptionWeb.getSettings().setLoadWithOverviewMode(true);

            String descriptionHtml = AppUtils.wrapHtml(description, "crossword");
            // The asset base URL lets the wrapped HTML load local assets by relative path.
            descriptionWeb.loadDataWithBaseURL("file:///android_asset/", descriptionHtml, "text/html", "UTF-8", null);
        } else {
            descriptionWeb.setVisibility(View.GONE);
        }
        PlayerCompletionListener completionListener = new PlayerCompletionListener();
        PlayerErrorListener errorListener = new PlayerErrorListener();

        // A URL counts as usable only when it is non-null, non-empty and not the literal text
        // "null" in any case.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // Audio starts on its own 500 ms after the view is built, and the speaker icon
            // switches to its playing state.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    speaking = true;
                    toggleSpeaker(true);
                }
            }, 500);
            speakerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap toggles playback: it starts the same URL again or stops it, and
                    // flips the icon to match.
                    if (!speaking) {
                        speaking = true;
                        toggleSpeaker(true);
                        AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    } else {
                        speaking = false;
                        toggleSpeaker(false);
                        AppUtils.stopAudio();
                    }
                }
            });
        } else {
            speakerIcon.setVisibility(View.GONE);
        }

        // === Places the Quiz Sources ===
        FlowLayout.FlowLayoutParams flowParams = new FlowLayout.FlowLayoutParams(FlowLayout.FlowLayoutParams.WRAP_CONTENT, FlowLayout.FlowLayoutParams.WRAP_CONTENT);
        targetGrid = new FlowLayout(getActivity());
        sourceGrid = new FlowLayout(getActivity());
        // One empty target tile per blank Slot, tagged with that Slot so the letter listener can
        // find the tile again through findViewWithTag.
        for (int i = 0; i < blankSlots.size(); i++) {
            TextView t = (TextView) activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
            t.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.cross_text_block));
            t.setLayoutParams(flowParams);
            t.setText("");
            t.setBackgroundTintList(getActivity().getResources().getColorStateList(R.color.web_color));
            t.setTextColor(activity.getResources().getColor(R.color.white));
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setAllCaps(true);
            t.setLines(1);
            t.setOnClickListener(new BlankClickListener(i));
            t.setTag(blankSlots.get(i));
            targetGrid.addView(t, new FlowLayout.FlowLayoutParams(1, 1));
        }
        targetLayout.addView(targetGrid);

        // One source tile per letter choice. Each tile gets a generated view id, and the id is
        // also stored as its tag. The letter listener copies that tag into the blank Slot, and the
        // blank listener parses it back to find the tile.
        for (int i = 0; i < letterSlots.size(); i++) {
            TextView t = (TextView) activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
            t.setLayoutParams(flowParams);
            t.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.cross_text_block));
            t.setText(letterSlots.get(i).getText());
            t.setAllCaps(true);
            t.setLines(1);
            t.setId(View.generateViewId());
            t.setTag(t.getId());
            t.setOnClickListener(new AnswerClickListener(i));

            sourceGrid.addView(t, new FlowLayout.FlowLayoutParams(dpToPx(1), dpToPx(1)));
        }
        sourceLayout.addView(sourceGrid);

        initPopup(view);

        // Next starts disabled at low alpha and is enabled only after the first letter is placed.
        nextButton.setOnClickListener(new NextClickListener(index));
        nextButton.getBackground().setAlpha(64);
        nextButton.setEnabled(false);

        return view;
    }

    /**
     * Resets the icon and the flag when playback ends, but only if the page still thinks it is
     * speaking, so an icon already switched off by the user is not animated again.
     */
    private class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (speaking) {
                toggleSpeaker(false);
                speaking = false;
            }
        }
    }

    /**
     * Returning false means, by MediaPlayer's contract, that the error is not handled here, so the
     * completion listener is also called afterwards.
     */
    private class PlayerErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (speaking) {
                toggleSpeaker(false);
                speaking = false;
            }
            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppUtils.stopAudio();
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }
    
    /**
     * Parses the item content, a JSON object with optional Point, Note, MediaUrl and Hint keys and
     * a required Answers array. Content that starts with "null" is treated as absent and leaves
     * the slot lists empty. A missing Answers key throws JSONException, which is printed, and the
     * lists stay as they were at that moment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (ItemInfo) getArguments().getSerializable("Item");
            index = getArguments().getInt("Index");
            activity = getActivity();
            submitted = false;
            letterSlots = new ArrayList<>();
            blankSlots = new ArrayList<>();
            answer = "";
            description = item.getHtml();
            try {
                String content = item.getContent();
                content = content.startsWith("null") ? null : content;
                if (content != null) {
                    JSONObject jsonObject = new JSONObject(content);
                    points = jsonObject.has("Point") ? jsonObject.getInt("Point") : 0;
                    note = jsonObject.has("Note") ? jsonObject.getString("Note") : null;
                    mediaUrl = jsonObject.has("MediaUrl") ? jsonObject.getString("MediaUrl") : null;
                    hint = jsonObject.has("Hint") && jsonObject.getBoolean("Hint");
                    JSONArray jsonArray = jsonObject.getJSONArray("Answers");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject answerObject = jsonArray.getJSONObject(i);
                        // Spaces are removed from each answer part before the parts are joined.
                        // For example, ["ab c", "de"] gives "abcde": answerLength 5, 11 letter
                        // choices (5 plus 6 decoys) and 5 blank slots.
                        String ans = answerObject.getString("Description").trim().replaceAll(" ", "");
                        answer += ans;
                    }
                    answerLength = answer.length();
                    filledCount = 0;
                    letterChoices = makeLetterChoices(answer);
                    for (int i = 0; i < letterChoices.size(); i++) {
                        letterSlots.add(new Slot(letterChoices.get(i), false, false));
                    }

                    for (int i = 0; i < answer.length(); i++) {
                        blankSlots.add(new Slot("", false, false));
                    }
                    AppUtils.printMessage((letterChoices.toString()) + "--" + letterSlots.size() + "--" + blankSlots.size());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the forward or reverse rotate animation at once and swaps the image 250 ms later.
     * When on is true the pause image is shown, otherwise the play image.
     */
    public void toggleSpeaker(boolean on) {
        Animation animationSpeakerOn = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation animationSpeakerOff = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        speakerIcon.startAnimation(on ? animationSpeakerOn : animationSpeakerOff);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                speakerIcon.setImageResource(on ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }

    /**
     * Joins the texts of the blanks in order and compares the result with the answer, ignoring
     * case. An empty blank adds "", so a partly filled row gives a shorter string and fails. For
     * example, answer "Cat" with blanks c, a, t gives "cat", which matches.
     */
    public boolean isAnswerCorrect() {
        StringBuilder builder = new StringBuilder();
        for (Slot slot : this.blankSlots) {
            builder.append(slot.getText());
        }
        return answer.equalsIgnoreCase(builder.toString());
    }

    /**
     * Builds the shuffled letter choices: six random decoy letters mixed with the letters of the answer.
     */
    public List<String> makeLetterChoices(String answer) {
        // The decoy pool is the 26 lowercase letters, so a decoy may repeat a letter that is
        // already in the answer.
        String alphabets = "abcdefghijklmnopqrstuvwxyz";
        // The first element of each split result is dropped in the next step only when it is the
        // empty one that older Java versions put first, for both the decoy pool and the final mix.
        List<String> fakeLetters = Arrays.asList(alphabets.trim().split(""));
        System.out.println("fake size" + fakeLetters.size());
        fakeLetters = fakeLetters.subList(fakeLetters.get(0).isEmpty() ? 1 : 0, fakeLetters.size());

        // The shuffle works because the list from Arrays.asList is fixed-size but writable. Taking
        // the first 6 after shuffling picks 6 distinct random decoys.
        Collections.shuffle(fakeLetters);
        fakeLetters = fakeLetters.subList(0, 6);

        StringBuilder fakeBuilder = new StringBuilder();
        for (String s : fakeLetters) {
            fakeBuilder.append(s);
        }

        // The answer is added after the six decoys, and the combined string is split again into
        // one-character strings and shuffled, so the choices hold answerLength + 6 tiles.
        fakeLetters = Arrays.asList(fakeBuilder.append(answer).toString().trim().split(""));
        fakeLetters = fakeLetters.subList(fakeLetters.get(0).isEmpty() ? 1 : 0, fakeLetters.size());
        Collections.shuffle(fakeLetters);

        return fakeLetters;
    }

    /**
     * Full alpha and accent tint mark Next as active; disableNextButton undoes both.
     */
    public void enableNextButton() {
        nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
        nextButton.getBackground().setAlpha(255);
        nextButton.setEnabled(true);
    }

    public void disableNextButton() {
        nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
        nextButton.getBackground().setAlpha(64);
        nextButton.setEnabled(false);
    }

    /**
     * Looks up the popup views and loads the note HTML once, if there is a note, then hides the
     * popup, mask and note. Closing the popup hides only the popup and mask, and it leaves the
     * submitted state and the Next button unchanged.
     */
    public void initPopup(View view) {
        popupLayout = view.findViewById(R.id.popupLayout);
        maskView = view.findViewById(R.id.maskView);
        popupContent = view.findViewById(R.id.popupContent);
        popupTitle = view.findViewById(R.id.popupTitle);
        popupDesc = view.findViewById(R.id.popupDesc);
        popupIcon = view.findViewById(R.id.popupIcon);
        popupCloseButton = view.findViewById(R.id.popupCloseBtn);

        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);

            String noteHtml = AppUtils.wrapNoteHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", noteHtml, "text/html", "UTF-8", null);
        }

        popupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * Handles a tap on the source tile at the given index. The letter always goes into the
     * lowest-index empty blank, not into a chosen one.
     */
    public class AnswerClickListener implements View.OnClickListener {
        int index;

        public AnswerClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Ignored after submission or when every blank is already filled.
            if (submitted || filledCount >= answerLength) return;
            Slot currentSlot = letterSlots.get(index);

            for (int i = 0; i < blankSlots.size(); i++) {
                if (!blankSlots.get(i).filled) {
                    filledCount++;
                    if (filledCount > 0) {
                        enableNextButton();
                    }
                    Slot s = blankSlots.get(i);
                    TextView t = targetGrid.findViewWithTag(s);
                    t.setText(currentSlot.getText());
                    s.setText(currentSlot.getText());
                    s.filled = true;
                    s.setTag(v.getTag().toString());
                    // INVISIBLE rather than GONE keeps the tile's place in the flow layout, so the
                    // other tiles do not shift.
                    v.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * Handles a tap on the blank at the given index. Only a filled blank reacts: its letter tile
     * is shown again and the blank is emptied, which can leave a gap that the next letter tap
     * fills first.
     */
    public class BlankClickListener implements View.OnClickListener {
        int index;

        public BlankClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (submitted || filledCount <= 0) return;
            Slot s = blankSlots.get(index);
            if (s.filled) {
                filledCount--;
                // Next is disabled again once no blank holds a letter.
                if (filledCount == 0) {
                    disableNextButton();
                }
                // The tag holds the source tile's generated view id as text, set when the letter
                // was placed.
                int letterId = Integer.parseInt(s.getTag());
                View letterView = sourceGrid.findViewById(letterId);
                letterView.setVisibility(View.VISIBLE);

                s.setText("");
                s.filled = false;
                s.setTag("");

                ((TextView) v).setText("");
            }
        }
    }

    /**
     * State of one tile. For a blank, tag is the view id, as text, of the source tile whose letter
     * it holds, or empty once cleared. Slot does not override equals, so a tag lookup with a Slot
     * matches only that same instance.
     */
    public class Slot {
        String tag;
        String text;
        boolean fixed;
        /**
         * True while a blank holds a letter; source slots keep it false.
         */
        boolean filled;

        public Slot(String text, boolean fixed, boolean filled) {
            this.text = text;
            this.fixed = fixed;
            this.filled = filled;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }

    /**
     * Converts density-independent pixels to pixels for the current display; for example, at
     * density 2.0, 1 dp becomes 2 px.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Index of the page to open, taken from the fragment's index when the listener is created.
     */
    private class NextClickListener implements View.OnClickListener {
        int index;

        public NextClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            // Second phase: the button is disabled first so repeated taps during the 250 ms delay
            // do not call openPage twice.
            if (submitted) {
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((LectureActivity) getActivity()).openPage(index);
                    }
                }, 250);
            } else {

                // First phase: grades at once. Points and progress are reported right away, while
                // the three 250 ms steps of the checking label delay the popup by 750 ms.
                correct = isAnswerCorrect();
                nextButton.setText("Đang kiểm tra");
                disableNextButton();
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

                // Set right away rather than after the delayed steps, so taps on letters and
                // blanks are blocked during the checking animation too.
                submitted = true;
                LectureActivity lectureActivity = (LectureActivity) activity;
                if (lectureActivity != null) {
                    // Points are always added to the total, while progress grows only for a
                    // correct answer; for example, 10 points and a wrong answer give addPoints(10)
                    // and addProgress(0).
                    lectureActivity.addPoints(points);
                    lectureActivity.addProgress(correct ? points : 0);
                    lectureActivity.onPageChanged(index);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    
    public interface OnFragmentInteractionListener {
    }
}
