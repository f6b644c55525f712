/*
 * Shows one multiple-choice question inside a lecture and reports its result to the host
 * LectureActivity. onCreate reads the ItemInfo and page index from the arguments and parses the
 * item's JSON content into a point value, a note, an audio URL and Answer objects. onCreateView
 * binds the name, the HTML description, optional auto-played audio and the result popup, then lays
 * up to four answers into a two-column grid. A choice tap highlights it and enables Next. The
 * first Next press grades the choice and shows the popup after a short animated label. A later
 * press asks the activity to open the page at this fragment's index.
 */
package com.nornelin.math.four.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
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
import android.widget.GridLayout.Spec;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoicesQuestionFragment extends Fragment {

    /**
     * Answers in the order of the JSON "Answers" array; grid slots 0 to 3 and ChoiceClickListener
     * positions index into this list, and each Answer is also the tag of its cell view.
     */
    public ArrayList<Answer> choices;
    private ItemInfo question;
    private OnFragmentInteractionListener listener;

    /**
     * index is this fragment's page index, passed to onPageChanged and openPage; point comes from
     * the JSON "Point" key and is 0 when that key is absent.
     */
    private int index, point;
    /**
     * -1 means nothing is selected yet; the reset loop in ChoiceClickListener runs only once this
     * is above -1.
     */
    public int selectedIndex = -1;
    private String mediaUrl, imageUrl, note, description;
    /**
     * checking becomes true on the first Next press and never goes back to false, which blocks
     * further choice taps and routes the next Next press to openPage; correct is set by
     * NextClickListener and read by showPopup.
     */
    private boolean correct, checking;

    public Activity activity;
    private DisplayMetrics displayMetrics;
    private LinearLayout contentLayout;
    private GridLayout choicesGrid;
    private Button nextButton;
    private TextView nameTextView;
    private WebView descriptionWebView;
    private ImageView speakerView;

    public Answer selectedChoice;
    /**
     * Shared by the speaker button, choice taps and both media listeners so that only one of them
     * flips the speaker icon back when playback stops.
     */
    private boolean playing = false;

    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private WebView popupDescWebView;
    private ImageView popupIcon, popupCloseButton;

    private TranslateAnimation popupAnimation;
    private View maskView;

    public ChoicesQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * The keys "Item" and "Index" must match the ones onCreate reads; ItemInfo must be
     * Serializable for putSerializable.
     */
    public static ChoicesQuestionFragment newInstance(ItemInfo item, int index) {
        ChoicesQuestionFragment fragment = new ChoicesQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        args.putInt("Index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parsing happens only when arguments were supplied, as they are through newInstance.
        if (getArguments() != null) {

            question = (ItemInfo) getArguments().getSerializable("Item");
            index = getArguments().getInt("Index");

            // Kept for later use by populateChoices, animateSpeaker, the audio calls and
            // showPopup.
            activity = getActivity();
            checking = false;

            displayMetrics = new DisplayMetrics();
            // The window width stored here is where the popup slide animation in showPopup starts.
            activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);

            choices = new ArrayList<>();

            com.google.gson.Gson gson = new com.google.gson.Gson();
            try {

                String json;

                // The answer data is a JSON object stored in the item's content field. A value
                // starting with "null" is treated as no data, which leaves choices empty.
                json = question.getContent();

                if (json.startsWith("null")) json = null;

                if (json != null) {

                    JSONObject jsonObject = new JSONObject(json);
                    // Point, Note, MediaUrl and ImageUrl are optional, and each falls back to 0 or
                    // null when absent.
                    if (jsonObject.has("Point")) {
                        point = jsonObject.getInt("Point");
                    } else {
                        point = 0;
                    }

                    if (jsonObject.has("Note")) {
                        note = jsonObject.getString("Note");
                    } else note = null;

                    if (jsonObject.has("MediaUrl")) {
                        mediaUrl = jsonObject.getString("MediaUrl");
                    } else mediaUrl = null;

                    if (jsonObject.has("ImageUrl")) {
                        imageUrl = jsonObject.getString("ImageUrl");
                    } else imageUrl = null;

                    // Answers is required; if it is missing, getJSONArray throws and the catch
                    // below leaves choices empty, while the optional fields read above keep their
                    // values.
                    JSONArray answers = jsonObject.getJSONArray("Answers");
                    for (int i = 0; i < answers.length(); i++) {
                        // Each element is turned back into a JSON string and mapped by Gson
                        // through Answer's SerializedName keys, so a key absent from an element
                        // leaves that field null.
                        Answer answer = gson.fromJson(answers.get(i).toString(), Answer.class);
                        Log.e("ChoicesQuestionFragment", "choicesQuestion = " + answer.text);
                        choices.add(answer);
                    }
                }
            } catch (JSONException e) {
                // JSON errors are only logged, and the fragment goes on with whatever was parsed
                // before the failure.
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_choices_question, container, false);

        contentLayout = rootView.findViewById(R.id.cqContent);
        nameTextView = rootView.findViewById(R.id.cqNameTextView);
        nextButton = rootView.findViewById(R.id.cqNextButton);
        descriptionWebView = rootView.findViewById(R.id.cqDescription);
        speakerView = rootView.findViewById(R.id.choiceSpeaker);

        // question is read here, so it must have been set in onCreate from the arguments.
        nameTextView.setText(question.getName());
        description = question.getHtml();

        Log.e("ChoicesQuestionFragment", "desc" + description);
        Log.e("ChoicesQuestionFragment", "id=" + question.getId());

        // If the html is null, the description WebView is hidden.
        if (description != null) {
            // The description runs with JavaScript on, wide viewport and overview mode, so wide
            // content is scaled to the view width.
            descriptionWebView.getSettings().setJavaScriptEnabled(true);
            descriptionWebView.getSettings().setSupportZoom(false);
            descriptionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            descriptionWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            descriptionWebView.getSettings().setUseWideViewPort(true);
            descriptionWebView.getSettings().setLoadWithOverviewMode(true);

            String html = AppUtils.wrapHtml(description, "choice");
            descriptionWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);

        } else descriptionWebView.setVisibility(View.GONE);

        final CompletionListener completion = new CompletionListener();
        final ErrorListener errorListener = new ErrorListener();

        // Audio is offered only for a non-empty URL that is not the literal text "null"; otherwise
        // the speaker is hidden.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {

            // Playback starts 500 ms after the view is created and marks playing, so a speaker tap
            // during it stops the audio.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.playAudio(mediaUrl, activity, completion, errorListener);
                    playing = true;
                    animateSpeaker(true);
                }
            }, 500);

            // The speaker toggles: when idle it starts the question audio, and when playing it
            // stops it. The same listeners reset the icon when audio ends on its own.
            speakerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!playing) {

                        playing = true;
                        animateSpeaker(true);
                        AppUtils.playAudio(mediaUrl, activity, completion, errorListener);

                    } else {
                        playing = false;
                        animateSpeaker(false);
                        AppUtils.stopAudio();
                    }
                }
            });
        } else speakerView.setVisibility(View.GONE);

        // The popup views must be bound before any choice can lead to showPopup; initPopup also
        // reads note, which onCreate has already set.
        initPopup(rootView);

        nextButton.setOnClickListener(new NextClickListener(index));
        // Next starts dimmed and disabled; enableNextButton acts only on a disabled button, so
        // this state is what lets the first choice tap light it up.
        nextButton.getBackground().setAlpha(64);
        nextButton.setEnabled(false);

        // populateChoices adds the grid to contentLayout, so it must run after contentLayout is
        // bound above.
        populateChoices();

        return rootView;
    }

    /**
     * Runs the rotate or reverse-rotate animation and swaps the icon 250 ms later; play true ends
     * on the pause image, false on the play image.
     */
    public void animateSpeaker(final boolean play) {
        Animation show = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation hide = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        speakerView.startAnimation(play ? show : hide);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                speakerView.setImageResource(play ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // stop playing current audio
        AppUtils.stopAudio();

        // The host must implement the empty listener interface, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Populate choices as grid layout
     */
    public void populateChoices() {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a 1080 px wide screen at density 3.0 gives dpToPx(32) = 96, so width = 1080 -
        // 96 - 16 = 968 and each column is 484 px.
        int width = size.x - dpToPx(32) - 16;
        int height = size.y;
        int colWidth = (int) ((float) width * 0.5);

        // Cells use only row2 and row3 with col1 and col2: choices 1 and 2 share grid row 2 and
        // choices 3 and 4 share grid row 3.
        Spec row1 = GridLayout.spec(0, 2);
        Spec row2 = GridLayout.spec(2);
        Spec row3 = GridLayout.spec(3);
        Spec row2col = GridLayout.spec(4, 2);
        Spec col1 = GridLayout.spec(0);
        Spec col2 = GridLayout.spec(1);
        Spec colspan = GridLayout.spec(0, 2);

        // A new two-column grid is created and appended to contentLayout on every call.
        choicesGrid = new GridLayout(activity);
        contentLayout.addView(choicesGrid);
        choicesGrid.setColumnCount(2);
        choicesGrid.setRowCount(15);

        // choice 1
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
        // Every cell is colWidth wide, wraps its content in height and has 4 px margins.
        GridLayout.LayoutParams param = new GridLayout.LayoutParams(row2, col1);
        param.width = colWidth;
        param.height = GridLayout.LayoutParams.WRAP_CONTENT;
        param.setMargins(4, 4, 4, 4);

        // A null or missing entry gets no cell, and the slot stays empty.
        Answer choice = choices.size() >= 1 ? choices.get(0) : null;
        if (choice != null ) {

            ImageView imageView = (ImageView) layout.findViewById(R.id.cqImageView);
            TextView textView = (TextView) layout.findViewById(R.id.cqItemName);

            boolean hasImage = false;
            // The image is loaded resized to the column width, with a gray placeholder drawable
            // while it loads.
            if (choice.getImageUrl() != null && !choice.getImageUrl().isEmpty()) {
                hasImage = true;
                AppUtils.loadImageResized(activity, imageView, choice.getImageUrl(), R.drawable.gray_image_bg, colWidth);
                imageView.setVisibility(View.VISIBLE);
            }

            if (choice.getText() != null &&
                    !choice.getText().isEmpty()) {
                // Only the first paragraph of the answer HTML is shown as plain text in the cell.
                textView.setText(extractParagraph(choice.getText()));
                textView.setTextColor(getResources().getColor(R.color.text_black_54));
                textView.setVisibility(View.VISIBLE);
                textView.setPadding(dpToPx(3), 0, dpToPx(3), dpToPx(6));
            }

            // Text-only cells get top padding and a 90 dp minimum height so they keep some height
            // without an image.
            if (!hasImage) {
                textView.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(6));
                layout.setMinimumHeight(dpToPx(90));
            }

            // The tag lets ChoiceClickListener find this cell again from its Answer through
            // findViewWithTag.
            layout.setTag(choice);
            layout.setOnClickListener(new ChoiceClickListener(choice, 0));
            choicesGrid.addView(layout, param);
        }
        //End Choice 1

        // choice 2
        layout = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
        param = new GridLayout.LayoutParams(row2, col2);
        param.width = colWidth;
        param.height = GridLayout.LayoutParams.WRAP_CONTENT;
        param.setMargins(4, 4, 4, 4);

        // Same layout as choice 1, in the second column of the same grid row.
        choice = choices.size() >= 2 ? choices.get(1) : null;
        if (choice != null) {

            ImageView imageView = (ImageView) layout.findViewById(R.id.cqImageView);
            TextView textView = (TextView) layout.findViewById(R.id.cqItemName);

            boolean hasImage = false;
            if (choice.getImageUrl() != null && !choice.getImageUrl().isEmpty()) {
                hasImage = true;
                AppUtils.loadImageResized(activity, imageView, choice.getImageUrl(), R.drawable.gray_image_bg, colWidth);
                imageView.setVisibility(View.VISIBLE);
            }

            if (choice.getText() != null && !choice.getText().isEmpty()) {
                textView.setText(extractParagraph(choice.getText()));
                textView.setTextColor(getResources().getColor(R.color.text_black_54));
                textView.setVisibility(View.VISIBLE);
                textView.setPadding(dpToPx(3), 0, dpToPx(3), dpToPx(6));
            }

            if (!hasImage) {
                textView.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(6));
                layout.setMinimumHeight(dpToPx(90));
            }

            layout.setTag(choice);
            layout.setOnClickListener(new ChoiceClickListener(choice, 1));
            choicesGrid.addView(layout, param);
        }
        //End choice 2

        // choice 3
        if (choices.size() >= 3) {
            layout = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
            param = new GridLayout.LayoutParams(row3, col1);
            param.width = colWidth;
            param.height = GridLayout.LayoutParams.WRAP_CONTENT;
            param.setMargins(4, 4, 4, 4);

            choice = choices.get(2);
            if (choice != null) {

                ImageView imageView = (ImageView) layout.findViewById(R.id.cqImageView);
                TextView textView = (TextView) layout.findViewById(R.id.cqItemName);

                boolean hasImage = false;
                if (choice.getImageUrl() != null && !choice.getImageUrl().isEmpty()) {
                    hasImage = true;
                    AppUtils.loadImageResized(activity, imageView, choice.getImageUrl(), R.drawable.gray_image_bg, colWidth);
                    imageView.setVisibility(View.VISIBLE);
                }

                if (choice.getText() != null && !choice.getText().isEmpty()) {
                    textView.setText(extractParagraph(choice.getText()));
                    textView.setTextColor(getResources().getColor(R.color.text_black_54));
                    textView.setVisibility(View.VISIBLE);
                    textView.setPadding(dpToPx(3), 0, dpToPx(3), dpToPx(6));
                }

                if (!hasImage) {
                    textView.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(6));
                    layout.setMinimumHeight(dpToPx(90));
                }

                layout.setTag(choice);
                layout.setOnClickListener(new ChoiceClickListener(choice, 2));
                choicesGrid.addView(layout, param);
            }
        }
        // End choice 3

        // choice 4
        if (choices.size() >= 4) {
            layout = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
            param = new GridLayout.LayoutParams(row3, col2);
            param.width = colWidth;
            param.height = GridLayout.LayoutParams.WRAP_CONTENT;
            param.setMargins(4, 4, 4, 4);

            choice = choices.get(3);
            if (choice != null) {

                ImageView imageView = (ImageView) layout.findViewById(R.id.cqImageView);
                TextView textView = (TextView) layout.findViewById(R.id.cqItemName);

                boolean hasImage = false;
                if (choice.getImageUrl() != null && !choice.getImageUrl().isEmpty()) {
                    hasImage = true;
                    AppUtils.loadImageResized(activity, imageView, choice.getImageUrl(), R.drawable.gray_image_bg, colWidth);
                    imageView.setVisibility(View.VISIBLE);
                }

                if (choice.getText() != null && !choice.getText().isEmpty()) {
                    textView.setText(extractParagraph(choice.getText()));
                    textView.setTextColor(getResources().getColor(R.color.text_black_54));
                    textView.setVisibility(View.VISIBLE);
                    textView.setPadding(dpToPx(3), 0, dpToPx(3), dpToPx(6));
                }

                if (!hasImage) {
                    textView.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(6));
                    layout.setMinimumHeight(dpToPx(90));
                }

                layout.setTag(choice);
                layout.setOnClickListener(new ChoiceClickListener(choice, 3));
                choicesGrid.addView(layout, param);
            }
        }
        // End choice 4
    }

    /**
     * Tints the next button with the accent color and enables it
     */
    public void enableNextButton() {
        // Guarded so repeated calls from choice taps and the popup timer only apply the accent
        // tint and full opacity once.
        if (!nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            nextButton.getBackground().setAlpha(255);
            nextButton.setEnabled(true);
        }
    }

    public void disableNextButton() {
        // Mirror of enableNextButton: black tint, alpha 64 and disabled, applied only when the
        // button is currently enabled.
        if (nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            nextButton.getBackground().setAlpha(64);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Binds the result popup views, loads the note and hides the popup
     */
    public void initPopup(View rootView) {

        popupLayout = (FrameLayout) rootView.findViewById(R.id.popupLayout);
        maskView = rootView.findViewById(R.id.maskView);
        popupContent = (LinearLayout) rootView.findViewById(R.id.popupContent);
        popupTitle = (TextView) rootView.findViewById(R.id.popupTitle);
        popupDescWebView = (WebView) rootView.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) rootView.findViewById(R.id.popupIcon);
        popupCloseButton = (ImageView) rootView.findViewById(R.id.popupCloseBtn);

        // Without a note the WebView stays empty and showPopup keeps it hidden.
        if (note != null) {
            popupDescWebView.getSettings().setSupportZoom(false);
            popupDescWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            // Enable responsive layout
            popupDescWebView.getSettings().setUseWideViewPort(true);
            // Zoom out if the content width is greater than the width of the viewport
            popupDescWebView.getSettings().setLoadWithOverviewMode(true);

            String html = AppUtils.wrapNoteHtml(note);
            popupDescWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }

        // close popup
        popupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        // Popup, mask and note all start hidden until the first Next press.
        popupDescWebView.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * Displays popup after user presses the check
     */
    private void showPopup() throws IOException {
        AppUtils.playFeedbackSound(activity, correct);

        LectureActivity activity = (LectureActivity) this.activity;
        if (activity != null) {
            // addPoints always gets the full point value, while addProgress gets it only for a
            // correct answer; with point = 10 and a wrong choice the calls are addPoints(10) and
            // addProgress(0).
            activity.addPoints(point);
            activity.addProgress(correct ? point : 0);
            activity.onPageChanged(index);
        }

        maskView.bringToFront();
        popupLayout.bringToFront();

        // The note is shown only after a wrong answer, and only if the JSON had one.
        if(correct || note == null) popupDescWebView.setVisibility(View.GONE);
        else popupDescWebView.setVisibility(View.VISIBLE);
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);

        // Background, title text, title color and icon all switch on correct, with praise and a
        // smile image for right answers and encouragement and a cry image for wrong ones.
        popupContent.setBackgroundResource(correct ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);

        popupTitle.setText(correct ? AppUtils.randomPraise() : AppUtils.randomEncouragement());
        popupTitle.setTextColor(correct ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(correct ? activity.getResources().getDrawable(AppUtils.randomSmileImage()) : activity.getResources().getDrawable(AppUtils.randomCryImage()));

        popupIcon.bringToFront();
        popupCloseButton.bringToFront();

        // Moves from a horizontal offset equal to the window width to 0, so the popup slides in
        // from the right over 200 ms.
        popupAnimation = new TranslateAnimation(displayMetrics.widthPixels, 0, 0, 0);
        popupAnimation.setAnimationListener(new TranslateAnimation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                // checking is already true here, so once Next is enabled, pressing it opens the
                // next page.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        enableNextButton();
                        nextButton.setText(R.string.cont);
                    }
                }, 500);
            }

            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        popupAnimation.setDuration(200);
        popupAnimation.setFillAfter(false);
        popupAnimation.setFillBefore(true);
        popupLayout.startAnimation(popupAnimation);

        AppUtils.printMessage("showPopup yourResult "+displayMetrics.widthPixels);
    }

    /**
     * Converts density-independent pixels to pixels and truncates; at density 2.0, 6 dp gives 12
     * px.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
        );
    }

    /**
     * Returns the inner text of the first <p>...</p> pair, or the input unchanged if none matches.
     */
    private String extractParagraph(String input) {
        List<String> toReturn = new ArrayList<>();

        // The lazy group stops at the nearest </p>, and since . does not match line breaks a
        // paragraph spanning lines is not matched; "<p>7 + 3</p><p>x</p>" yields "7 + 3".
        Pattern pattern = Pattern.compile("<p>(.+?)</p>");
        Matcher matcher = pattern.matcher(input);
        while ( matcher.find() ) toReturn.add(matcher.group(1));

        return toReturn.size() > 0 ? toReturn.get(0) : input;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {

    }

    /**
     * Holds one Answer and its grid position; taps are ignored once checking has started.
     */
    private class ChoiceClickListener implements View.OnClickListener {

        private Answer answer;
        private int position;

        public ChoiceClickListener(Answer answer, int position) {
            this.answer = answer;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (!checking) {

                // selectedChoice is what NextClickListener grades, so the latest tapped choice
                // counts.
                selectedChoice = answer;

                // if is playing audio, stop on click new choice
                if (playing) {
                    playing = false;
                    animateSpeaker(false);
                    AppUtils.stopAudio();
                }
                // The choice's own audio plays on every tap, including a repeat tap on the same
                // choice, and it does not set playing, so the speaker icon is left in its play
                // state.
                AppUtils.playAudio(answer.getMediaUrl(), activity, null, new ErrorListener());

                // check last select to change state
                if (selectedIndex != position) {
                    if (selectedIndex > -1) {
                        // reset previously selected choices
                        for (int i = 0; i<choices.size(); i++) {
                            if (i != position) {
                                LinearLayout l = (LinearLayout) choicesGrid.findViewWithTag(choices.get(i));
                                l.setBackgroundResource(R.drawable.choice_not_select);
                                TextView textView = (TextView) l.findViewById(R.id.cqItemName);
                                textView.setTextColor(getResources().getColor(R.color.text_black_54));
                            }
                        }
                    }

                    v.setBackgroundResource(R.drawable.choice_select);
                    TextView textView = (TextView) v.findViewById(R.id.cqItemName);
                    textView.setTextColor(getResources().getColor(R.color.white));

                    selectedIndex = position;

                    // The first selection enables Next; later selections find it already enabled.
                    enableNextButton();
                }
            }
        }
    }

    /**
     * Gson target for one element of "Answers"; correct is a Boolean so it stays null when
     * "IsCorrect" is absent.
     */
    private class Answer {

        @SerializedName("Description")
        public String text;
        @SerializedName("IsCorrect")
        public Boolean correct;
        @SerializedName("ImageUrl")
        public String imageUrl;
        @SerializedName("AudioUrl")
        public String mediaUrl;

        public String getText() {
            return text;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getMediaUrl() {
            return mediaUrl;
        }

    }

    /**
     * position is the fragment's own index. LectureActivity.openPage receives it on the second
     * press.
     */
    private class NextClickListener implements View.OnClickListener {
        int position;

        public NextClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            // First press: grade the current selection and start the check sequence.
            if (!checking) {

                correct = false;

                // Only an explicit true counts as correct; no selection or a null IsCorrect is
                // graded wrong.
                if (selectedChoice != null && selectedChoice.correct != null && selectedChoice.correct)
                    correct = true;

                nextButton.setText("Đang kiểm tra");
                disableNextButton();

                // Three chained 250 ms steps add a dot each, and showPopup runs about 750 ms after
                // the press.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setText(" Đang kiểm tra.");
                        Handler handler1 = new Handler();
                        handler1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.setText("  Đang kiểm tra..");
                                Handler handler2 = new Handler();
                                handler2.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextButton.setText("   Đang kiểm tra...");
                                        try {
                                            showPopup();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);

                // Set at once, before the delayed steps run, so choice taps are blocked while the
                // label animates.
                checking = true;
            }else {
                // The button is disabled first so the page is opened once, 250 ms later, with this
                // fragment's index.
                v.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((LectureActivity) getActivity()).openPage(position);
                    }
                }, 250);
            }
        }
    }

    /**
     * Resets the speaker only while playing, so audio that was already stopped from the speaker
     * button is not reset a second time.
     */
    private class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (playing) {
                animateSpeaker(false);
                playing = false;
            }
        }
    }

    /**
     * Returning false reports the error as unhandled, so MediaPlayer will also call the completion
     * listener when one is set.
     */
    private class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (playing) {
                animateSpeaker(false);
                playing = false;
            }

            return false;
        }
    }
}
