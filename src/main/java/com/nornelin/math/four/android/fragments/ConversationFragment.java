/*
 * Runs a fill-in-the-blank dialogue exercise. onCreate parses the item's JSON content into Answer
 * lines; their bracketed segments become blank Words and word-bank entries. onCreateView renders
 * the shuffled bank as chips and each line as a left or right chat bubble. Chip taps fill the
 * focused blank, blank taps clear or refocus it, and the next button checks every blank, shows a
 * result popup and then asks the activity to open a page. Audio plays either line by line from the
 * play button or for one tapped bubble, coordinated through the shared playing and answerPlaying
 * flags.
 */
package com.nornelin.math.four.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nornelin.math.four.android.custom.FlowLayout;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.data.ItemInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All exercise state lives in fields that the inner listener classes read and change directly.
 * Rows are added to conversationList in the same order as answers, so child i belongs to
 * answers.get(i).
 */
public class ConversationFragment extends Fragment {

    /**
     * True while the play button's play-all chain runs; each playAnswer completion checks it
     * before starting the next line, so clearing it stops the chain after the current line.
     */
    private boolean playing = false;
    private OnFragmentInteractionListener listener;
    private LinearLayout conversationList;
    private FlowLayout choiceList;
    private Activity activity;
    /**
     * One Answer per dialogue line, in JSON order; each Answer's order field equals its index
     * here.
     */
    private ArrayList<Answer> answers = null;
    /**
     * Score read from the "Point" key, 0 when absent; showResult always adds it as points and,
     * only when correct, as progress.
     */
    private int point;
    /**
     * Text from the "Note" key, null when absent; a null note keeps the popup's web view empty and
     * hidden.
     */
    private String note;
    /**
     * Contents of every bracketed segment across all lines, duplicates kept; each entry becomes
     * one chip.
     */
    private ArrayList<String> wordBank = null;
    /**
     * Page index from the arguments, reported to the activity when the result is shown.
     */
    private int index;
    private TextView conversationName;
    private ScrollView scrollView;
    private ItemInfo item;
    private Button nextButton;

    /**
     * Blank Words in display order across all rows; BlankClickListener's blankIndex and
     * currentBlank are positions in this list.
     */
    private ArrayList<Word> blanks;
    /**
     * Position in blanks where focusNextBlank starts its search; it can run past the end, and
     * focusNextBlank then wraps it to 0.
     */
    private int currentBlank;
    /**
     * Pixel sizes resolved in onCreate; being static, they hold the values of the most recently
     * created instance.
     */
    private static int textSize, margin, padding, smallMargin;
    /**
     * Set by the first tap on the next button; after that every chip, blank and bubble tap is
     * ignored and the next tap on the button opens a page.
     */
    private boolean checking;

    private Animation rotateAnim, popupAnim, rotateReverseAnim, bounceAnim;

    /**
     * filledCount counts filled blanks against blankCount; currentAnswer is the highlighted row,
     * -1 for none; focusedBlankIndex is the row of the focused blank, not its position in blanks.
     */
    private int filledCount = 0, currentAnswer = -1, previousAnswer = -1, focusedBlankIndex = -1, previousFocusedIndex = -1;
    /**
     * focusedBlank is the blank the next chip tap fills; it is null when the dialogue has no
     * blanks.
     */
    private Word focusedBlank = null, previousBlank = null;
    private FloatingActionButton playButton;

    private LinearLayout popupContent;
    private FrameLayout popupLayout;
    private TextView popupTitle;
    private WebView popupDesc;
    private ImageView popupIcon;
    private ImageView popupCloseButton;
    private View maskView;

    /**
     * Result of the last checkAnswers call; it drives the popup's colors, title, icon and feedback
     * sound.
     */
    private boolean correct;
    /**
     * True only when the "Hint" key is present and true.
     */
    private boolean hintEnabled;
    /**
     * Lets onCreateView highlight only the first blank it creates.
     */
    private boolean firstBlankSelected = false;

    /**
     * The two final flags must be assigned in every constructor, and this is the only one.
     */
    public ConversationFragment() {
        defaultOn = true;
        defaultOff = false;
        waiting = false;
        finished = false;
    }

    /**
     * Item and index go into the arguments Bundle, which the framework keeps when it recreates the
     * fragment; onCreate reads them back under the same keys.
     */
    public static ConversationFragment newInstance(ItemInfo item, int index) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        args.putInt("Index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Spring curve for the bounce animation, built in onCreateView.
     */
    private SpringInterpolator interpolator;

    /**
     * Builds the views from the state onCreate prepared: word chips first, then one bubble per
     * answer with its words, then the blank focus, the animations and the button handlers. It
     * needs answers, wordBank and blanks to be non-null. These are created only when the fragment
     * has arguments, as newInstance provides.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        conversationList = (LinearLayout) view.findViewById(R.id.conversationList);
        choiceList = (FlowLayout) view.findViewById(R.id.choiceList);
        conversationName = (TextView) view.findViewById(R.id.conversationName);
        nextButton = (Button) view.findViewById(R.id.cNextButton);
        scrollView = (ScrollView) view.findViewById(R.id.converScrollView);
        playButton = (FloatingActionButton) view.findViewById(R.id.playConversation);
        maskView = view.findViewById(R.id.maskView);

        ViewGroup.MarginLayoutParams fillmentLayoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        fillmentLayoutParams.setMargins(margin, margin, margin, 0);

        ViewGroup.MarginLayoutParams contentLayoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.setMargins(0, smallMargin, 0, smallMargin);

        // Shuffling only reorders the chips; each chip's listener keeps its own word, so checking
        // is unaffected.
        Collections.shuffle(wordBank);
        for (int i = 0; i < wordBank.size(); i++) {
            String word = wordBank.get(i);

            final TextView text = (TextView) activity.getLayoutInflater().inflate(R.layout.conversation_fill_text, null);
            text.setText(word);
            text.setOnClickListener(new WordClickListener(word));
            // The generated id is stored as a blank's choiceId when this chip fills it, so
            // BlankClickListener can find the chip and show it again.
            text.setId(View.generateViewId());
            text.setTag(text.getId());

            choiceList.addView(text);
        }

        conversationName.setText(item.getName());

        for (int i = 0; i < answers.size(); i++) {
            Answer answer = answers.get(i);
            boolean isRight = answer.isRight;

            // isRight picks the right- or left-aligned bubble layout; the same flag later picks
            // the matching bubble backgrounds.
            final View answerBubble = activity.getLayoutInflater()
                    .inflate(isRight ?
                            R.layout.conversation_right :
                            R.layout.conversation_left, null);

            final TextView charName = (TextView) answerBubble.findViewById(R.id.charName);
            final CircleImageView charImage = (CircleImageView) answerBubble.findViewById(R.id.charImage);
            final FlowLayout charConversation = (FlowLayout) answerBubble.findViewById(R.id.charConversation);

            AppUtils.loadImageWithPlaceholder(activity, charImage, answer.getImageUrl(), R.drawable.ic_user);

            charName.setText(answer.getName());
            // row is the answer's index and also the bubble's child index in conversationList.
            final int row = i;
            for (int j = 0; j < answer.words.size(); j++) {
                Word word = answer.words.get(j);

                // Empty segments produce no view.
                if (word.text.equals("")) {
                    continue;
                }
                // Same bracket test that splitBlanks uses for the fillWord type, so every Word in
                // this branch is a fillWord.
                if (word.text.contains("[") && word.text.contains("]")) {
                    // Filling word
                    blanks.add(word);

                    final TextView fillable_text = (TextView) activity.getLayoutInflater().inflate(R.layout.conversation_fillable_text, null);
                    fillable_text.setTextColor(activity.getResources().getColor(R.color.white));
                    fillable_text.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.value_56dp));
                    // blanks.size() - 1 is this blank's position in blanks, because it was just
                    // appended.
                    fillable_text.setOnClickListener(new BlankClickListener(word, row, blanks.size() - 1));
                    // filled is still empty here, so the blank starts as an empty slot held open
                    // by the 56dp minimum width.
                    fillable_text.setText(word.filled);
                    fillable_text.setId(View.generateViewId());
                    // viewId lets selectBlank and focusNextBlank find the view by id. The Word tag
                    // lets WordClickListener and checkAnswers find it with findViewWithTag. Word
                    // inherits equals from Object, so that lookup matches by identity.
                    word.viewId = fillable_text.getId();
                    fillable_text.setTag(word);
                    fillable_text.setBackgroundResource(R.drawable.conversation_fillable_unselect);
                    // Only the first blank created starts highlighted, matching focusedBlank =
                    // blanks.get(0) below and focusedBlankIndex as its row.
                    if (!firstBlankSelected) {
                        firstBlankSelected = true;
                        focusedBlankIndex = row;
                        fillable_text.setBackgroundResource(R.drawable.conversation_fillable_select);
                    }
                    charConversation.addView(fillable_text);
                } else {
                    // Not a filling word
                    // Split it into multiple words and insert each of them
                    String[] arr = word.text.split(" ");

                    for (int k = 0; k < arr.length; k++) {
                        TextView fixed_text = (TextView) activity.getLayoutInflater().inflate(R.layout.conversation_static_text, null);
                        fixed_text.setText(arr[k]);
                        fixed_text.setId(View.generateViewId());
                        fixed_text.setTag(arr[k]);
                        charConversation.addView(fixed_text);
                    }
                }
            }
            // Tapping a bubble plays only that line's audio.
            answerBubble.setOnClickListener(new AnswerClickListener(row));
            conversationList.addView(answerBubble);
        }

        // A dialogue without a bracketed blank has no blank to focus.
        focusedBlank = blanks.size() > 0 ? blanks.get(0) : null;
        // currentBlank 0 matches the first blank, which already has focus.
        currentBlank = 0;
        bounceAnim = AnimationUtils.loadAnimation(activity, R.anim.bounce);
        rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        rotateReverseAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);

        // With decay 0.1 and frequency 5 the curve is about 0.68 at t = 0.1, overshoots to about
        // 1.005 at t = 0.5 and settles at 1, which gives the bounce its spring.
        interpolator = new SpringInterpolator(0.1, 5);

        bounceAnim.setInterpolator(interpolator);

        playButton.bringToFront();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!answerPlaying) {
                    if (!playing) {
                        setPlayState(true, true);
                        playing = true;
                        playAnswer(0);
                    } else {
                        clearBubbleHighlight();
                        setPlayState(false, true);
                        playing = false;
                    }
                } else {
                    clearBubbleHighlight();
                    setPlayState(false, true);
                    answerPlaying = false;
                }
            }
        });

        // Hidden until every blank is filled; WordClickListener shows it.
        nextButton.setOnClickListener(new CheckClickListener(index));
        nextButton.setVisibility(View.GONE);

        // initPopup reads note, which onCreate has already set.
        initPopup(view);
        return view;
    }

    /**
     * Switches a blank to its checked look; result picks the true or false drawable.
     */
    public void markBlank(TextView view, boolean result) {
        view.setTextColor(Color.WHITE);
        view.setBackgroundResource(result ? R.drawable.conversation_fillable_true : R.drawable.conversation_fillable_false);
    }

    /**
     * The isEnabled guard makes repeated calls no-ops. The button becomes visible with a black
     * tint at alpha 64 of 255, about a quarter opacity, so it shows greyed while disabled.
     */
    public void disableNext() {
        if (nextButton.isEnabled()) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            nextButton.getBackground().setAlpha(64);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Reverses disableNext with the accent tint and full alpha 255. Visibility is left alone, so
     * callers make the button visible themselves.
     */
    public void enableNext() {
        if (!nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            nextButton.getBackground().setAlpha(255);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Moves focus to another blank. If the blank losing focus is still empty, it goes back to the
     * unselected look, while a filled one keeps its background. The old view is found through the
     * previous row index as a child of conversationList, then by the Word's viewId. Nothing is
     * reset when there was no previous blank or row.
     */
    public void selectBlank(int rowIndex, Word focused) {
        previousFocusedIndex = focusedBlankIndex;
        previousBlank = focusedBlank;
        focusedBlank = focused;
        focusedBlankIndex = rowIndex;

        if (previousBlank == null || previousFocusedIndex <= -1) {
            return;
        }
        FlowLayout previousRow = (FlowLayout) ((LinearLayout) (conversationList.getChildAt(previousFocusedIndex))).findViewById(R.id.charConversation);
        AppUtils.printMessage(focusedBlank.viewId + " -- " + previousBlank.viewId);
        TextView previous = previousRow.findViewById(previousBlank.viewId);

        if (Objects.equals("" + previous.getText(), "")) {
            setBlankFilled(previous, false);
        }
    }

    /**
     * true gives the filled look used after a chip is placed; false gives the plain unselected
     * look.
     */
    public void setBlankFilled(TextView blank, boolean selected) {
        blank.setBackgroundResource(selected ?
                R.drawable.conversation_fillable_filled :
                R.drawable.conversation_fillable_unselect);
    }

    /**
     * One dialogue line, read from JSON by Gson through the SerializedName keys; onCreate then
     * sets order and fragment, and splitBlanks sets words.
     */
    public class Answer {
        @SerializedName("Description")
        public String text;
        @SerializedName("Name")
        public String name;
        @SerializedName("ImageUrl")
        public String imageUrl;
        @SerializedName("AudioUrl")
        public String audioUrl;
        @SerializedName("IsRight")
        public boolean isRight;
        public int order;
        public ArrayList<Word> words;

        /**
         * transient keeps Gson from reading or writing this field; onCreate sets it before
         * splitBlanks, which needs it to create Word objects as inner instances.
         */
        transient ConversationFragment fragment;

        /**
         * Cuts text around each bracketed segment. "I [am] a [student]." becomes "I |[am]| a
         * |[student]|." and splits on the pipe into "I ", "[am]", " a ", "[student]" and ".".
         * Segments with both brackets become fillWord and the rest staticWord, each carrying the
         * line's order. Text without both bracket kinds stays one staticWord. A pipe already in
         * the text also splits it.
         */
        public void splitBlanks() {
            words = new ArrayList<>();
            String[] arr;
            String mergedText = text;
            if (mergedText.contains("[") && mergedText.contains("]")) {
                mergedText = mergedText.replaceAll("\\[", "\\|[");
                mergedText = mergedText.replaceAll("\\]", "\\]|");

                arr = mergedText.split("\\|");
            } else {
                // There are no blank words, add a string containing the full text
                arr = new String[]{mergedText};
            }

            // Empty pieces are dropped, as when a line starts with a blank: "[Hi] there" splits
            // into "", "[Hi]" and " there".
            for (String e : arr) {
                if (e.equals("")) {
                    continue;
                }
                String type = (e.contains("[") && e.contains("]")) ? "fillWord" : "staticWord";
                words.add(fragment.new Word(e, type, order));
            }
        }


        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        /**
         * Collects the inside of each bracket pair with a lazy match, so "[am] a [student]" yields
         * "am" and "student" rather than one long span. These become chips, and their count sets
         * blankCount.
         */
        public List<String> getBlankWords() {
            List<String> list = new ArrayList<>();
            Matcher matcher = Pattern.compile("\\[(.*?)\\]").matcher(text);
            while (matcher.find()) {
                Log.e("Conversation", "macher :" + matcher.groupCount());
                list.add(matcher.group(1));
            }
            return list;
        }
    }

    /**
     * One segment of a line. filled holds the chosen chip word ("" when empty), choiceId the
     * filling chip's view id (0 when none), viewId the blank's own view id, and position the
     * answer's order, i.e. its row.
     */
    public class Word {
        public String text;
        public String type;
        public String filled;
        /**
         * Set true when a chip fills the blank and false when it is cleared, so it tracks being
         * filled, not being right; checkAnswers compares text instead.
         */
        public boolean correct;
        public int choiceId;
        public int viewId;
        public int position;

        public Word(String text, String type, int position) {
            this.text = text;
            this.filled = "";
            this.type = type;
            this.choiceId = 0;
            this.correct = false;
            this.position = position;
        }
    }

    /**
     * Plays one line when its bubble is tapped and takes over from play-all. Clearing playing
     * makes a running chain stop at its next completion, and answerPlaying marks single playback.
     * The icon only changes when nothing was playing, since it already shows pause otherwise.
     */
    public class AnswerClickListener implements OnClickListener {
        int row;

        public AnswerClickListener(int row) {
            this.row = row;
        }

        @Override
        public void onClick(final View view) {
            if (checking) {
                return;
            }
            if (!playing && !answerPlaying) {
                setPlayState(true, true);
            }
            playing = false;
            answerPlaying = true;
            // Bubbles are direct children of conversationList, so this parent is that list and
            // previousAnswer indexes into it.
            LinearLayout parentLayout = (LinearLayout) view.getParent();
            previousAnswer = currentAnswer;
            currentAnswer = row;
            // Bubble backgrounds follow the answer's isRight, like the bubble layout itself.
            if (previousAnswer > -1) {
                parentLayout.getChildAt(previousAnswer)
                        .findViewById(R.id.conversationBubble)
                        .setBackgroundResource(
                                !answers.get(previousAnswer).isRight ?
                                        R.drawable.bubble_left :
                                        R.drawable.bubble_right);
            }

            view.findViewById(R.id.conversationBubble)
                    .setBackgroundResource(
                            !answers.get(row).isRight ?
                                    R.drawable.bubble_left_active :
                                    R.drawable.bubble_right_active);

            AppUtils.playAudio(answers.get(row).getAudioUrl(), activity, new BubbleCompletionListener(view, row), new PlaybackErrorListener());
        }

        /**
         * Once the bubble's audio ends, restores the play icon, clears answerPlaying and removes
         * the bubble's highlight.
         */
        private class BubbleCompletionListener implements MediaPlayer.OnCompletionListener {

            View bubbleView;
            int row;

            public BubbleCompletionListener(View view, int row) {
                this.bubbleView = view;
                this.row = row;
            }

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                setPlayState(false, true);
                answerPlaying = false;
                bubbleView.findViewById(R.id.conversationBubble)
                        .setBackgroundResource(!answers.get(row).isRight ? R.drawable.bubble_left : R.drawable.bubble_right);
            }
        }
    }

    /**
     * Fills the focused blank with this chip's word. The labeled loop stops at the first Word that
     * is a still-empty fillWord and is the focused blank, then leaves both loops at once.
     */
    public class WordClickListener implements OnClickListener {
        String word;

        public WordClickListener(String word) {
            this.word = word;
        }

        @Override
        public void onClick(View v) {
            if (checking || currentBlank == -1) {
                return;
            }
            int choiceId = v.getId();
            outerloop:
            for (Answer answer : answers) {
                for (Word w : answer.words) {
                    if (w.type.equals("fillWord") && w.filled.equals("") && w == focusedBlank) {
                        filledCount++;
                        currentBlank++;
                        TextView fillable_text = conversationList.findViewWithTag(w);

                        fillable_text.setText(word);
                        fillable_text.setMinimumWidth(0);

                        w.filled = word;
                        w.choiceId = choiceId;
                        // Here correct only marks the blank as filled, so focusNextBlank skips it.
                        w.correct = true;

                        setBlankFilled(fillable_text, true);

                        // Send delayed signal to enable "next" button
                        if (filledCount >= blankCount) {
                            // All blank filled
                            // Send delayed signal
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextButton.setVisibility(View.VISIBLE);
                                    enableNext();
                                }
                            }, 50);
                        } else {
                            focusNextBlank();
                        }
                        break outerloop;
                    }
                }
            }
            // The chip is hidden; BlankClickListener makes it visible again through choiceId when
            // the blank is cleared.
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Number of word-bank entries, set at the end of onCreate; being static, it reflects the most
     * recently created fragment.
     */
    public static int blankCount;

    /**
     * Tapping a filled blank empties it, decrements filledCount, shows its chip again and hides
     * the next button. Any tapped blank is then highlighted and becomes the target for the next
     * chip.
     */
    public class BlankClickListener implements OnClickListener {

        Word blank;
        int row, blankIndex;

        public BlankClickListener(Word blank, int row, int blankIndex) {
            this.blank = blank;
            this.row = row;
            this.blankIndex = blankIndex;
        }

        @Override
        public void onClick(View v) {
            if (checking) {
                return;
            }
            // A choiceId above 0 means a chip filled this blank; generated view ids start at 1.
            if (blank.choiceId > 0) {
                TextView blankView = (TextView) v;
                if (!("" + blankView.getText()).equals("")) {
                    filledCount--;
                    blankView.setText("");
                    v.setMinimumWidth(ConversationFragment.this.getResources().getDimensionPixelSize(R.dimen.value_64dp));
                    choiceList.findViewById(blank.choiceId).setVisibility(View.VISIBLE);
                    blank.choiceId = 0;
                    blank.filled = "";
                    blank.correct = false;
                    if (nextButton.getVisibility() == View.VISIBLE) {
                        nextButton.setVisibility(View.GONE);
                    }
                }
            }
            v.setBackgroundResource(R.drawable.conversation_fillable_select);
            // currentBlank moves here too, so a later focusNextBlank resumes its search from this
            // blank.
            currentBlank = blankIndex;
            // selectBlank runs only on a real focus change, so the previous blank's look is reset
            // only when focus moves.
            if (blank != focusedBlank) {
                selectBlank(row, blank);
            }
        }
    }

    /**
     * Rotates the button forward for play and backward for stop. With animate set, the icon
     * switches to pause or play 200 ms after the rotation starts; every caller here passes true.
     */
    public void setPlayState(final boolean play, boolean animate) {
        playButton.startAnimation(play ? rotateAnim : rotateReverseAnim);
        if (animate) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playButton.setImageDrawable(
                            play ?
                                    activity.getResources().getDrawable(R.drawable.ic_media_pause) :
                                    activity.getResources().getDrawable(R.drawable.ic_media_play));
                }
            }, 200);
        }
    }

    /**
     * Highlights one line, scrolls toward it and plays its audio. While playing is true, the
     * completion callback chains to answerId + 1, so a call with 0 plays the whole dialogue in
     * order.
     */
    public void playAnswer(final int answerId) {
        previousAnswer = currentAnswer;
        if (previousAnswer > -1) {
            conversationList.getChildAt(previousAnswer)
                    .findViewById(R.id.conversationBubble)
                    .setBackgroundResource(
                            !answers.get(previousAnswer).isRight ?
                                    R.drawable.bubble_left :
                                    R.drawable.bubble_right);
        }
        currentAnswer = answerId;
        scrollView.smoothScrollTo(0, currentAnswer * (scrollView.getHeight() / Math.max(blanks.size(), 1) + conversationList.getChildAt(currentAnswer).getHeight() / 2));
        conversationList.getChildAt(answerId)
                .findViewById(R.id.conversationBubble)
                .setBackgroundResource(
                        !answers.get(answerId).isRight ?
                                R.drawable.bubble_left_active :
                                R.drawable.bubble_right_active);
        AppUtils.playAudio(answers.get(answerId).getAudioUrl(), activity, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                conversationList.getChildAt(answerId)
                        .findViewById(R.id.conversationBubble)
                        .setBackgroundResource(
                                !answers.get(answerId).isRight ?
                                        R.drawable.bubble_left :
                                        R.drawable.bubble_right);
                // Each completion starts the next answer while play-all runs, so the whole dialogue
                // plays in order. The last one resets the play button and the playing flag.
                if (!playing) {
                    // Play-all was stopped (the button, a bubble, checking or an error).
                    return;
                }
                if (answerId + 1 < answers.size()) {
                    // Play next
                    playAnswer(answerId + 1);
                } else {
                    // All segments are played
                    setPlayState(false, true);
                    playing = false;
                }
            }
        }, new PlaybackErrorListener());
    }

    /**
     * The host context must implement OnFragmentInteractionListener, or attaching fails with a
     * RuntimeException; onDetach drops the reference.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppUtils.printMessage("onAttach");

        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Final, so they must be assigned in the constructor.
     */
    private final boolean defaultOn, defaultOff;
    private boolean waiting, finished;

    /**
     * Searches blanks from currentBlank for the first one not yet filled, wrapping to 0 past the
     * end, then focuses, scrolls to and highlights it. It recurses once per skipped or wrapped
     * step and returns only on finding an empty blank, so one must exist. WordClickListener calls
     * it only while filledCount is below blankCount.
     */
    public void focusNextBlank() {
        if (currentBlank >= blanks.size()) {
            currentBlank = 0;
        } else {
            if (!blanks.get(currentBlank).correct) {
                focusedBlank = blanks.get(currentBlank);
                // position is the line's order, so focusedBlankIndex stays a row index, as in
                // selectBlank.
                focusedBlankIndex = focusedBlank.position;
                TextView fillText = (TextView) conversationList.findViewById(focusedBlank.viewId);

                // Calculate scroll distance
                scrollView.smoothScrollTo(0, focusedBlankIndex * (scrollView.getHeight() / blanks.size() + (fillText.getHeight() * (focusedBlankIndex - 1)) / 2));
                fillText.setBackgroundResource(R.drawable.conversation_fillable_select);
                return;
            } else {
                currentBlank += 1;
            }
        }
        focusNextBlank();
    }

    /**
     * Hides the chips and marks every blank right or wrong by comparing its trimmed filled word
     * with the trimmed bracket content, so "[ am ]" expects "am". Returns false if any blank is
     * wrong, and true when all match, including a dialogue with no blanks.
     */
    public boolean checkAnswers() {
        choiceList.setVisibility(View.GONE);
        boolean result = true;
        for (int i = 0; i < answers.size(); i++) {
            Answer answer = answers.get(i);
            // Row i of conversationList belongs to answers.get(i).
            LinearLayout row = (LinearLayout) conversationList.getChildAt(i);
            FlowLayout wordList = row.findViewById(R.id.charConversation);
            for (int j = 0; j < answer.words.size(); j++) {
                Word word = answer.words.get(j);
                if (!word.type.equals("fillWord")) {
                    continue;
                }
                String answerText = word.text.replaceAll("\\[", "");
                answerText = answerText.replaceAll("\\]", "").trim();
                TextView fillable = (TextView) wordList.findViewWithTag(word);
                if (word.filled.trim().equals(answerText) &&
                        word.filled.trim().length() == answerText.length()) {
                    markBlank(fillable, true);
                } else {
                    result = false;
                    markBlank(fillable, false);
                }
            }
        }
        return result;
    }

    /**
     * Reads the item and index, then builds answers, wordBank, blanks and the score settings from
     * the content JSON before onCreateView uses them. Without arguments none of this is
     * initialized.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            item = (ItemInfo) getArguments().getSerializable("Item");
            index = getArguments().getInt("Index");
            activity = getActivity();
            checking = false;

            answers = new ArrayList<>();
            wordBank = new ArrayList<>();
            blanks = new ArrayList<>();

            Gson gson = new Gson();

            try {
                String content = item.getContent();
                // The content field carries JSON metadata. Text starting with "null" is treated as
                // no metadata, leaving the answer and word lists empty.
                if (content.startsWith("null")) {
                    content = null;
                }
                if (content != null) {
                    JSONObject metaData = new JSONObject(content);
                    point = metaData.has("Point") ? metaData.getInt("Point") : 0;
                    note = metaData.has("Note") ? metaData.getString("Note") : null;
                    hintEnabled = metaData.has("Hint") && metaData.getBoolean("Hint");
                    // "Answers" is required; if it is missing, getJSONArray throws, the catch
                    // below logs it and the lists stay empty.
                    JSONArray dialogue = metaData.getJSONArray("Answers");

                    for (int i = 0; i < dialogue.length(); i++) {
                        // Gson reads each line by its SerializedName keys. order and fragment must
                        // be set before splitBlanks, because its Word objects take the order and
                        // are created through the fragment.
                        Answer answer = gson.fromJson(dialogue.get(i).toString(), Answer.class);
                        answer.order = i;
                        answer.fragment = this;
                        answer.splitBlanks();
                        // Bank entries come from getBlankWords, separately from the fillWord
                        // split, and their count becomes blankCount.
                        wordBank.addAll(answer.getBlankWords());
                        answers.add(answer);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            textSize = getResources().getDimensionPixelSize(R.dimen.value_16sp);
            margin = getResources().getDimensionPixelSize(R.dimen.value_8dp);
            smallMargin = getResources().getDimensionPixelSize(R.dimen.value_4dp);
            padding = getResources().getDimensionPixelSize(R.dimen.value_16dp);

            blankCount = wordBank.size();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Binds the result popup views. When a note exists, it is loaded into the web view as HTML
     * with the assets folder as base URL, so relative paths in it resolve there. The popup and
     * note start hidden, and the close button hides the popup and the mask.
     */
    public void initPopup(final View view) {
        popupLayout = view.findViewById(R.id.popupLayout);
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

            String styledHtml = AppUtils.wrapNoteHtml(note);

            popupDesc.loadDataWithBaseURL("file:///android_asset/", styledHtml, "text/html", "UTF-8", null);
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
    }

    /**
     * Shows the result of checkAnswers: the mask, the feedback sound, the score report to
     * LectureActivity, then the popup sliding in. Points are always added, progress only when
     * correct. The note appears only for a wrong answer.
     */
    private void showResult() {
        maskView.setVisibility(View.VISIBLE);
        try {
            AppUtils.playFeedbackSound(activity, correct);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LectureActivity activity = (LectureActivity) this.activity;
        if (activity != null) {
            activity.addPoints(point);
            activity.addProgress(correct ? point : 0);
            activity.onPageChanged(index);
        }
        maskView.bringToFront();
        popupLayout.bringToFront();

        popupDesc.setVisibility(!correct && note != null ? View.VISIBLE : View.GONE);

        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(correct ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(correct ? AppUtils.randomPraise() : AppUtils.randomEncouragement());
        popupTitle.setTextColor(correct ?
                this.activity.getResources().getColor(R.color.colorPrimary) :
                this.activity.getResources().getColor(R.color.wrongColor));

        popupIcon.setBackground(correct ? this.activity.getResources().getDrawable(AppUtils.randomSmileImage()) :
                this.activity.getResources().getDrawable(AppUtils.randomCryImage()));

        popupIcon.bringToFront();
        popupCloseButton.bringToFront();

        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // Starts one screen width to the right and slides into place in 200 ms.
        popupAnim = new TranslateAnimation(width, 0, 0, 0);
        popupAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 500 ms after the slide ends, the button is re-enabled with the continue label;
                // checking is still true, so its next tap takes the open-page branch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableNext();
                        nextButton.setText(R.string.cont);
                    }
                },500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        popupAnim.setDuration(200);
        popupAnim.setFillAfter(false);
        popupAnim.setFillBefore(true);
        popupLayout.startAnimation(popupAnim);
        AppUtils.printMessage("showPopup yourResult " + width);
    }

    /**
     * On the first tap, stops any playback and disables the button. The label gains a dot at 300
     * ms, another at 600 ms, and a third at 1000 ms, when the check runs and the result appears.
     * Later taps open the page for index after 250 ms.
     */
    public class CheckClickListener implements View.OnClickListener {
        int index;

        public CheckClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(final View v) {
            if (!checking) {
                checking = true;
                if (playing || answerPlaying) {
                    playing = false;
                    answerPlaying = false;
                    clearBubbleHighlight();
                    setPlayState(false, true);
                }

                nextButton.setText("Đang kiểm tra");
                disableNext();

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
                                        correct = checkAnswers();
                                        nextButton.setText("   Đang kiểm tra...");
                                        showResult();
                                    }
                                }, 400);
                            }
                        }, 300);
                    }
                }, 300);
            } else {
                // Disabled at once so repeated taps during the 250 ms delay cannot call
                // openPage twice.
                v.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((LectureActivity) getActivity()).openPage(index);
                    }
                }, 250);
            }
        }
    }

    /**
     * getChildAt returns null for an index outside the list, which covers currentAnswer of -1
     * before any line has played.
     */
    public void clearBubbleHighlight() {

        AppUtils.printMessage("clearBubbleHighlight");

        if (conversationList.getChildAt(currentAnswer) != null) {
            conversationList.getChildAt(currentAnswer)
                    .findViewById(R.id.conversationBubble)
                    .setBackgroundResource(
                            !answers.get(currentAnswer).isRight ?
                                    R.drawable.bubble_left :
                                    R.drawable.bubble_right);
        }
    }

    /**
     * True while one bubble's audio plays on its own; the play button then only resets the UI
     * state.
     */
    private boolean answerPlaying = false;

    /**
     * Resets the highlight, the icon and both flags on a playback error. Returning false tells
     * MediaPlayer the error was not handled, and MediaPlayer then calls a completion listener if
     * one is set; playing is already cleared by then, so a play-all callback returns without
     * starting the next line.
     */
    private class PlaybackErrorListener implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            clearBubbleHighlight();
            setPlayState(false, true);
            playing = false;
            answerPlaying = false;
            return false;
        }
    }

    /**
     * Maps animation time t in [0, 1] to 1 - e^(-t/decay) × cos(frequency × t). The curve starts
     * at 0 and oscillates around 1 with an amplitude that decay shrinks; the constructor replaces
     * the field defaults.
     */
    class SpringInterpolator implements Interpolator {

        double decay = 1;

        double frequency = 10;
        SpringInterpolator(double d, double f) {
            this.decay = d;
            this.frequency = f;
        }

        @Override
        public float getInterpolation(float aInput) {
            final double decayFactor = Math.pow(Math.E, -aInput / decay);
            final double sineFactor = -1 * Math.cos(frequency * aInput);
            return (float) (decayFactor * sineFactor + 1);
        }
    };

    /**
     * onAttach requires the host context to implement this interface; it declares no methods.
     */
    public interface OnFragmentInteractionListener {

    }
}
