/*
 * Shows one multiple-answer question inside a lecture. onCreate parses the item's content JSON
 * into shuffled choices, points, note and audio URL. onCreateView then builds the description
 * WebView, the speaker button, the result popup and up to four choice tiles in a two-column grid.
 * Tapping tiles toggles each choice's selected flag and enables Next once any is selected. The
 * first Next tap grades every choice, reports points to the hosting LectureActivity and slides in
 * the popup; the next tap asks that activity to open the page at this fragment's index. The shared
 * playing flag keeps the speaker icon and audio state in step across button taps, auto-play, tile
 * taps and media callbacks.
 */
package com.nornelin.math.four.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.data.ItemInfo;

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
 * Activities that contain this fragment must implement the
 * {@link CheckboxQuestionFragment.OnFragmentInteractionListener} interface.
 * Use the {@link CheckboxQuestionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CheckboxQuestionFragment extends android.support.v4.app.Fragment {
    // the fragment initialization parameters
    private static final String ITEM = "Item";
    private static final String INDEX = "Index";

    /**
     * Source of the title, description HTML and content JSON. It is read back from the arguments
     * in onCreate and used again in onCreateView, so the fragment relies on newInstance having set
     * the arguments.
     */
    private ItemInfo item;
    /**
     * Position passed on to NextClickListener, which hands it to LectureActivity.openPage after
     * the answer has been submitted.
     */
    private int index;
    /**
     * Host captured in onCreate and used for window metrics, inflation, resources and the AppUtils
     * audio and image calls.
     */
    private Activity activity;

    private DisplayMetrics metrics;
    private View maskView;

    //fragment views
    private TextView nameView;
    private LinearLayout choicesContainer;
    private WebView descriptionView;
    private ImageView speakerButton;
    private Button nextButton;

    //popup views
    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private WebView popupDescription;
    private ImageView popupIcon;

    private ImageView popupCloseButton;

    private TranslateAnimation slideAnimation;

    /**
     * Written only by the first Next tap and read by showPopup to pick sound, colours, title and
     * icon. It stays false until grading runs.
     */
    private boolean correct;
    private String description;
    private String note;
    private String mediaUrl;
    /**
     * Taken from the "Point" key, or 0 when the key or the whole content is missing. It is
     * reported to the activity once, on submit.
     */
    private int points;
    private boolean hint;
    /**
     * Stays false until the first Next tap. After that, tile taps are ignored and Next navigates
     * instead of grading.
     */
    boolean submitted;

    /**
     * True while question audio is taken to be playing. The speaker button, auto-play, tile taps
     * and both media listeners all read and reset it, so each must keep it matched to the icon set
     * by setSpeakerPlaying.
     */
    private boolean playing = false;

    private GridLayout gridLayout;

    /**
     * Filled in onCreate in shuffled order. A choice's position in this list decides its grid
     * slot, and grading walks the same list.
     */
    private ArrayList<Choice> choices;

    /**
     * One answer option holding its text, image URL and audio URL, the expected value isCorrect
     * that grading compares against, and the selected flag.
     */
    private class Choice {
        // Gson reads text to audioUrl from the JSON keys named below; selected is set by the fragment only.
        @SerializedName("Description")
        public String text;
        @SerializedName("IsCorrect")
        public Boolean isCorrect;
        @SerializedName("ImageUrl")
        public String imageUrl;
        @SerializedName("AudioUrl")
        public String audioUrl;
        /**
         * Assigned false right after each Gson parse, so the unboxing in the tile toggle and in
         * grading always sees a value.
         */
        public Boolean selected;

        public String getText() {
            return this.text;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }

        public String getAudioUrl() {
            return this.audioUrl;
        }

        public Boolean getSelected() {
            return this.selected;
        }
    }

    private OnFragmentInteractionListener listener;

    public CheckboxQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the item and its position into the arguments bundle. Both are read back in onCreate(Bundle),
     * and the position is later passed to openPage.
     */
    public static CheckboxQuestionFragment newInstance(ItemInfo item, int index) {
        CheckboxQuestionFragment fragment = new CheckboxQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ITEM, item);
        args.putInt(INDEX, index);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Parsing happens here rather than in onCreateView so that note and mediaUrl are ready
        // before bindPopup and the speaker setup read them.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (ItemInfo) getArguments().getSerializable(ITEM);
            index = getArguments().getInt(INDEX);
            activity = getActivity();

            submitted = false;

            metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            choices = new ArrayList<>();
            com.google.gson.Gson gson = new com.google.gson.Gson();

            try {
                String content = item.getContent();
                // Content that begins with "null" is treated as absent. The choices then stay
                // empty, points stay 0, no tiles are built and grading finds nothing wrong.
                if (content.startsWith("null")) {
                    content = null;
                }

                if (content != null) {
                    JSONObject jsonObject = new JSONObject(content);
                    // Each optional key falls back to a default: Point to 0, Note and MediaUrl to
                    // null, and Hint to false.
                    points = jsonObject.has("Point") ? jsonObject.getInt("Point") : 0;
                    note = jsonObject.has("Note") ? jsonObject.getString("Note") : null;
                    hint = jsonObject.has("Hint") && jsonObject.getBoolean("Hint");
                    mediaUrl = jsonObject.has("MediaUrl") ? jsonObject.getString("MediaUrl") : null;

                    // "Answers" is required. If it is missing, getJSONArray throws a
                    // JSONException, which is caught below; the choices stay empty while the
                    // fields read above keep their values.
                    JSONArray jsonChoices = jsonObject.getJSONArray("Answers");
                    for (int i = 0; i < jsonChoices.length(); i++) {
                        // Each element is turned back into a string and parsed by Gson, which maps
                        // the keys through the SerializedName annotations on Choice.
                        Choice choice = gson.fromJson(jsonChoices.get(i).toString(), Choice.class);
                        choice.selected = false;

                        choices.add(choice);
                    }

                    // Shuffling changes which grid slot each choice lands in every time the
                    // fragment is created. Grading checks every choice, so the order does not
                    // affect the result.
                    Collections.shuffle(choices);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkboxes_question, container, false);

        nameView = view.findViewById(R.id.cbqNameTextView);
        maskView = view.findViewById(R.id.maskView);

        nextButton = view.findViewById(R.id.cbqNextButton);
        choicesContainer = view.findViewById(R.id.cbContent);

        descriptionView = view.findViewById(R.id.cbqDescription);
        speakerButton = view.findViewById(R.id.checkboxSpeaker);
        // Null HTML hides the WebView. Otherwise the HTML is wrapped by AppUtils and rendered with
        // zoom off and fitted to the screen width.
        description = item.getHtml();

        System.out.println("cb description " + description);

        if (description != null) {
            descriptionView.getSettings().setJavaScriptEnabled(true);
            descriptionView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            descriptionView.getSettings().setSupportZoom(false);
            descriptionView.getSettings().setUseWideViewPort(true);
            descriptionView.getSettings().setLoadWithOverviewMode(true);

            String html = AppUtils.wrapHtml(description, "checkbox");
            // With the asset base URL, relative references in the wrapped HTML resolve against the
            // app's bundled assets.
            descriptionView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        final MediaPlayer.OnCompletionListener completionListener = new CompletionListener();
        final MediaPlayer.OnErrorListener errorListener = new ErrorListener();

        // Null, an empty string or the literal text "null" all count as no audio, so the speaker
        // is hidden and no auto-play is scheduled.
        if (mediaUrl == null || mediaUrl.isEmpty() || mediaUrl.equalsIgnoreCase("null")) {
            speakerButton.setVisibility(View.GONE);
        } else {
            // Question audio starts 500 ms after the view is built and marks playing, so the first
            // speaker tap stops it rather than starting it again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    playing = true;
                    setSpeakerPlaying(true);
                }
            }, 500);

            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The speaker toggles on the shared flag. A stop goes through
                    // AppUtils.stopAudio, and the completion and error listeners reset the flag
                    // when playback ends by itself.
                    if (!playing) {
                        playing = true;
                        setSpeakerPlaying(true);

                        AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    } else {
                        playing = false;
                        setSpeakerPlaying(false);

                        AppUtils.stopAudio();
                    }
                }
            });
        }

        // bindPopup reads note, which onCreate has already parsed by this point.
        bindPopup(view);

        nameView.setText(item.getName());
        nextButton.setOnClickListener(new NextClickListener(index));
        // Alpha 64 equals the 0x40 used by disableNext, so the starting look matches the disabled
        // state. The enabled flag set below lets enableNext's guard act on the first selection.
        nextButton.getBackground().setAlpha(64);
        nextButton.setEnabled(false);

        buildChoices();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio left over from the previous page before this one attaches. The host must
        // then implement the listener interface, or a RuntimeException is thrown.
        AppUtils.stopAudio();

        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Only the visuals change here. The parameter shadows the field, so callers set playing
     * themselves. The icon is swapped 250 ms after the rotation starts.
     */
    public void setSpeakerPlaying(final boolean playing) {
        Animation rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation rotateReverseAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);

        speakerButton.startAnimation(playing ? rotateAnim : rotateReverseAnim);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                speakerButton.setImageResource(playing ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }



    /**
     * Returns true when at least one choice is selected. An empty list gives false, which keeps
     * Next disabled.
     */
    public boolean hasSelection() {
        int count = 0;
        for (Choice choice : choices) {
            count += (choice.selected ? 1 : 0);
        }

        return count > 0;
    }

    /**
     * Builds one tile per choice for at most the first four entries of choices, which stay in
     * shuffled order. Every tile is half the usable width and carries its choice as a tag for
     * later lookup.
     */
    public void buildChoices() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        Point windowSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(windowSize);
        // Usable width is the screen width minus 32 dp minus 16 px. For example, 1080 px at
        // density 3 gives 1080 - 96 - 16 = 968, so each tile is 484 px wide.
        int w = windowSize.x - dp(16 + 16) - 16;
        int h = windowSize.y;

        // Only row1, row2, col0 and col1 place tiles. Choices 0 and 1 go in row spec 2, columns 0
        // and 1, and choices 2 and 3 go in row spec 3 in the same columns, giving a two by two
        // block.
        final GridLayout.Spec row0 = GridLayout.spec(0, 2),
                row1 = GridLayout.spec(2),
                row2 = GridLayout.spec(3),
                row3 = GridLayout.spec(4, 2);

        final GridLayout.Spec col0 = GridLayout.spec(0),
                col1 = GridLayout.spec(1),
                col2 = GridLayout.spec(0, 2);

        gridLayout = new GridLayout(activity);
        choicesContainer.addView(gridLayout);

        gridLayout.setColumnCount(2);
        gridLayout.setRowCount(15);

        final LinearLayout itemLayout0 = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
        GridLayout.LayoutParams itemParams0 = new GridLayout.LayoutParams(row1, col0);
        itemParams0.width = (int) (w * 0.5);
        itemParams0.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        itemParams0.setMargins(4, 4, 4, 4);

        // With fewer than one or two choices, the slot is left empty and the inflated layout is
        // dropped.
        Choice choice0 = choices.size() >= 1 ? choices.get(0) : null;

        if (choice0 != null) {
            ImageView itemImageView = itemLayout0.findViewById(R.id.cqImageView);
            TextView itemTextView = itemLayout0.findViewById(R.id.cqItemName);

            boolean hasImage = false;

            // The image is loaded resized to the tile width, with a gray placeholder, and only
            // when a URL is present.
            if (choice0.getImageUrl() != null && !choice0.getImageUrl().isEmpty()) {
                AppUtils.loadImageResized(activity, itemImageView, choice0.getImageUrl(), R.drawable.gray_image_bg, itemParams0.width);
                itemImageView.setVisibility(View.VISIBLE);
                hasImage = true;
            }

            if (choice0.getText() != null && !choice0.getText().isEmpty()) {
                // Only the first paragraph's inner text is shown, so markup around it does not
                // show up as literal tags.
                itemTextView.setText(extractParagraph(choice0.getText()));
                itemTextView.setTextColor(getResources().getColor(R.color.text_black_54));
                itemTextView.setVisibility(View.VISIBLE);
                itemTextView.setPadding(dp(3), 0, dp(3), dp(6));
            }

            // Without an image, extra top padding and a 90 dp minimum height keep a text-only tile
            // from shrinking to the text line.
            if (!hasImage) {
                itemTextView.setPadding(dp(3), dp(3), dp(3), dp(6));
                itemLayout0.setMinimumHeight(dp(90));
            }

            // The choice object itself is the tag. ChoiceClickListener finds this tile again with
            // findViewWithTag(choice), which compares by equals; Choice does not override it, so
            // the match is by identity.
            itemLayout0.setTag(choice0);
            itemLayout0.setOnClickListener(new ChoiceClickListener(choice0, 0));

            gridLayout.addView(itemLayout0, itemParams0);
        }

        final LinearLayout itemLayout1 = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
        GridLayout.LayoutParams itemParams1 = new GridLayout.LayoutParams(row1, col1);
        itemParams1.width = (int) (w * 0.5);
        itemParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        itemParams1.setMargins(4, 4, 4, 4);

        Choice choice1 = choices.size() >= 2 ? choices.get(1) : null;

        if (choice1 != null) {
            ImageView itemImageView = itemLayout1.findViewById(R.id.cqImageView);
            TextView itemTextView = itemLayout1.findViewById(R.id.cqItemName);

            boolean hasImage = false;

            if (choice1.getImageUrl() != null && !choice1.getImageUrl().isEmpty()) {
                AppUtils.loadImageResized(activity, itemImageView, choice1.getImageUrl(), R.drawable.gray_image_bg, itemParams1.width);
                itemImageView.setVisibility(View.VISIBLE);
                hasImage = true;
            }

            if (choice1.getText() != null && !choice1.getText().isEmpty()) {
                itemTextView.setText(extractParagraph(choice1.getText()));
                itemTextView.setTextColor(getResources().getColor(R.color.text_black_54));
                itemTextView.setVisibility(View.VISIBLE);
                itemTextView.setPadding(dp(3), 0, dp(3), dp(6));
            }

            if (!hasImage) {
                itemTextView.setPadding(dp(3), dp(3), dp(3), dp(6));
                itemLayout1.setMinimumHeight(dp(90));
            }

            itemLayout1.setTag(choice1);
            itemLayout1.setOnClickListener(new ChoiceClickListener(choice1, 1));

            gridLayout.addView(itemLayout1, itemParams1);
        }

        // The third and fourth choices go on the second tile row, under columns 0 and 1.
        if (choices.size() >= 3) {
            final LinearLayout itemLayout2 = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
            GridLayout.LayoutParams itemParams2 = new GridLayout.LayoutParams(row2, col0);
            itemParams2.width = (int) (w * 0.5);
            itemParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemParams2.setMargins(4, 4, 4, 4);

            Choice choice2 = choices.get(2);

            if (choice2 != null) {
                ImageView itemImageView = itemLayout2.findViewById(R.id.cqImageView);
                TextView itemTextView = itemLayout2.findViewById(R.id.cqItemName);

                boolean hasImage = false;

                if (choice2.getImageUrl() != null && !choice2.getImageUrl().isEmpty()) {
                    AppUtils.loadImageResized(activity, itemImageView, choice2.getImageUrl(), R.drawable.gray_image_bg, itemParams2.width);
                    itemImageView.setVisibility(View.VISIBLE);
                    hasImage = true;
                }

                if (choice2.getText() != null && !choice2.getText().isEmpty()) {
                    itemTextView.setText(extractParagraph(choice2.getText()));
                    itemTextView.setTextColor(getResources().getColor(R.color.text_black_54));
                    itemTextView.setVisibility(View.VISIBLE);
                    itemTextView.setPadding(dp(3), 0, dp(3), dp(6));
                }

                if (!hasImage) {
                    itemTextView.setPadding(dp(3), dp(3), dp(3), dp(6));
                    itemLayout2.setMinimumHeight(dp(90));
                }

                itemLayout2.setTag(choice2);
                itemLayout2.setOnClickListener(new ChoiceClickListener(choice2, 2));

                gridLayout.addView(itemLayout2, itemParams2);
            }
        }

        // This tile fills the last slot of the two-by-two block.
        if (choices.size() >= 4) {
            final LinearLayout itemLayout3 = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
            GridLayout.LayoutParams itemParams3 = new GridLayout.LayoutParams(row2, col1);
            itemParams3.width = (int) (w * 0.5);
            itemParams3.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemParams3.setMargins(4, 4, 4, 4);

            Choice choice3 = choices.get(3);

            if (choice3 != null) {
                ImageView itemImageView = itemLayout3.findViewById(R.id.cqImageView);
                TextView itemTextView = itemLayout3.findViewById(R.id.cqItemName);

                boolean hasImage = false;

                if (choice3.getImageUrl() != null && !choice3.getImageUrl().isEmpty()) {
                    AppUtils.loadImageResized(activity, itemImageView, choice3.getImageUrl(), R.drawable.gray_image_bg, itemParams3.width);
                    itemImageView.setVisibility(View.VISIBLE);
                    hasImage = true;
                }

                if (choice3.getText() != null && !choice3.getText().isEmpty()) {
                    itemTextView.setText(extractParagraph(choice3.getText()));
                    itemTextView.setTextColor(getResources().getColor(R.color.text_black_54));
                    itemTextView.setVisibility(View.VISIBLE);
                    itemTextView.setPadding(dp(3), 0, dp(3), dp(6));
                }

                if (!hasImage) {
                    itemTextView.setPadding(dp(3), dp(3), dp(3), dp(6));
                    itemLayout3.setMinimumHeight(dp(90));
                }

                itemLayout3.setTag(choice3);
                itemLayout3.setOnClickListener(new ChoiceClickListener(choice3, 3));

                gridLayout.addView(itemLayout3, itemParams3);
            }
        }
    }

    /**
     * Guarded by isEnabled, so repeated calls while Next is already enabled do not reapply the
     * tint and alpha.
     */
    public void enableNext() {
        if (!nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            nextButton.getBackground().setAlpha(0xFF);
            nextButton.setEnabled(true);
        }
    }

    public void bindPopup(View view) {
        popupLayout = view.findViewById(R.id.popupLayout);
        popupContent = view.findViewById(R.id.popupContent);
        popupTitle = view.findViewById(R.id.popupTitle);
        popupDescription = view.findViewById(R.id.popupDesc);
        popupIcon = view.findViewById(R.id.popupIcon);

        popupCloseButton = view.findViewById(R.id.popupCloseBtn);

        // The note HTML is loaded only once, here. The WebView still starts hidden, and showPopup
        // decides whether to show it.
        if (note != null) {
            popupDescription.getSettings().setSupportZoom(false);
            popupDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDescription.getSettings().setUseWideViewPort(true);
            popupDescription.getSettings().setLoadWithOverviewMode(true);

            String html = AppUtils.wrapNoteHtml(note);
            popupDescription.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }

        popupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        // The popup, its note and the dimming mask start hidden until a graded answer opens them.
        popupDescription.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * Returns the inner text of the first <p>...</p> pair. For example, "<p>3 + 4</p><p>x</p>"
     * gives "3 + 4". With no match, the input comes back unchanged, tags included.
     */
    private String extractParagraph(String s) {
        List<String> allMatches = new ArrayList<>();

        // The non-greedy group stops at the first closing tag. The dot does not match line
        // terminators, so a paragraph broken across lines does not match and the whole string is
        // returned.
        String pattern = "<p>(.+?)</p>";
        Pattern p = Pattern.compile(pattern);

        Matcher m = p.matcher(s);
        while (m.find()) {
            allMatches.add(m.group(1));
        }

        return allMatches.size() > 0 ? allMatches.get(0) : s;
    }

    /**
     * The mirror of enableNext: the guard skips the work when Next is already disabled, and the
     * black tint at alpha 0x40 gives the dimmed look.
     */
    public void disableNext() {
        if (nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            nextButton.getBackground().setAlpha(0x40);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Called only at the end of the checking-label sequence, after grading has set correct.
     */
    private void showPopup() {
        try {
            // A failed feedback sound is only logged, and the popup is still shown.
            AppUtils.playFeedbackSound(activity, correct);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The mask is raised first and the popup after it, so the popup draws above the mask that
        // blocks the question.
        maskView.bringToFront();
        popupLayout.bringToFront();

        // The note appears only for a wrong answer, and only when the content had a Note.
        popupDescription.setVisibility(!correct && note != null ? View.VISIBLE : View.GONE);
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

        // Slides the popup in from a full screen width to the right, ending at its laid-out
        // position after 200 ms.
        slideAnimation = new TranslateAnimation(width, 0, 0 ,0);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Next comes back 500 ms after the slide ends, now labelled to continue. Because
                // submitted is already true, the next tap navigates.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableNext();
                        nextButton.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        slideAnimation.setDuration(200);
        slideAnimation.setFillAfter(false);
        slideAnimation.setFillBefore(true);

        popupLayout.startAnimation(slideAnimation);

        AppUtils.printMessage("showPopup yourResult " + width);
    }

    /**
     * The first tap grades and shows feedback. Any later tap opens the page for the stored index.
     */
    private class NextClickListener implements View.OnClickListener {
        int index;

        public NextClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (!submitted) {
                // Starts as true and can only be turned false. With an empty choice list it stays
                // true.
                correct = true;
                // Grades every parsed choice, so correct means the selection matches isCorrect on all of
                // them.
                for (int i = 0; i < choices.size(); i++) {
                    Choice choice = choices.get(i);
                    AppUtils.printMessage("cbq " + choice.isCorrect);

                    boolean rightAnswer = true;

                    // A choice whose expected value isCorrect is null counts as right only while
                    // unselected. Otherwise its selected flag must equal isCorrect. A single mismatch on
                    // any choice makes the whole answer wrong.
                    if (choice.isCorrect == null) {
                        rightAnswer = !choice.selected;
                    } else if ((choice.isCorrect == true && choice.selected == false) || (choice.isCorrect == false && choice.selected == true)) {
                        rightAnswer = false;
                    }

                    // Example: choice A has isCorrect true and choice B has isCorrect false.
                    // Selecting only A grades as correct. Selecting A and B makes B mismatch, so
                    // the whole answer is wrong.
                    if (!rightAnswer) {
                        correct = false;
                    }
                }

                // The label gains a leading space and a dot every 250 ms. showPopup runs after
                // three such steps, so 750 ms after the tap.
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
                                        nextButton.setText("   Đang kiểm tra...");
                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);

                // Set at once rather than after the popup, so tile taps during the label animation
                // are ignored and no new grading can start.
                submitted = true;

                LectureActivity lectureActivity = (LectureActivity) activity;
                if (lectureActivity != null) {
                    // The full points are always added to the total, while progress gets them only
                    // when correct. For example, a 10-point question answered wrongly adds 10 and
                    // 0.
                    lectureActivity.addPoints(points);
                    lectureActivity.addProgress(correct ? points : 0);
                }

            } else {
                // Disabling first keeps a second tap within the 250 ms delay from scheduling
                // openPage twice.
                v.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((LectureActivity) Objects.requireNonNull(getActivity())).openPage(index);
                    }
                }, 250);
            }

        }
    }

    /**
     * Toggles one choice while the answer is still open, repaints its tile and keeps Next enabled
     * exactly while any choice is selected.
     */
    private class ChoiceClickListener implements View.OnClickListener {
        private Choice choice;
        private int position;

        public ChoiceClickListener(final Choice choice, final int position) {
            this.choice = choice;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (!submitted) {
                choice.selected = !choice.selected;

                // Question audio is stopped first so that the choice's own audio plays on its own
                // and the speaker icon resets.
                if (playing) {
                    playing = false;
                    setSpeakerPlaying(false);

                    AppUtils.stopAudio();
                }

                // No completion listener is passed. The error listener only acts when playing is
                // true, and playing is false by now.
                AppUtils.playAudio(choice.getAudioUrl(), activity, null, new ErrorListener());

                // The tile is found through the tag set in buildChoices. Selected tiles get the
                // selected background and white text; unselected ones go back to the default look.
                final LinearLayout itemLayout = gridLayout.findViewWithTag(choice);
                itemLayout.setBackgroundResource(choice.getSelected() ? R.drawable.choice_select : R.drawable.choice_not_select);

                TextView itemTextView = itemLayout.findViewById(R.id.cqItemName);
                itemTextView.setTextColor(choice.getSelected() ? getResources().getColor(R.color.white) : getResources().getColor(R.color.text_black_54));

                if (hasSelection()) {
                    enableNext();
                } else {
                    disableNext();
                }
            }
        }
    }

    /**
     * Resets the speaker only when playing is still set, so an end that comes after a manual stop
     * does not animate the icon again.
     */
    private class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playing) {
                setSpeakerPlaying(false);
                playing = false;
            }
        }
    }

    /**
     * Same reset as on completion. Returning false tells MediaPlayer the error was not handled,
     * which also leads to the completion callback.
     */
    private class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (playing) {
                setSpeakerPlaying(false);
                playing = false;
            }

            return false;
        }
    }

    /**
     * Converts dp to pixels with the device density and truncates the result. For example, 90 dp
     * at density 2.75 gives 247.5, which becomes 247.
     */
    public int dp(int d) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics());
    }

    /**
     * Has no methods. onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {
    }
}
