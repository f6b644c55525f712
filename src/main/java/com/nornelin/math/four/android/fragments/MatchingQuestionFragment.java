/*
 * Runs one matching exercise. onCreate parses the item's JSON content into answer slots and a
 * shuffled queue of words. onCreateView builds a grid of slots, a draggable label showing the
 * front word, optional description HTML and optional question audio. The learner places words by
 * dragging the label onto a cell or tapping a cell's image; both paths take the front word and put
 * any word they displace back at the front of the queue. The shared answered flag ends editing
 * once the next button's first click checks the slots, reports points to LectureActivity and shows
 * the result popup; the second click then calls openPage with this fragment's index.
 */
package com.nornelin.math.four.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.data.ItemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchingQuestionFragment extends Fragment {

    /**
     * Built in onCreateView after the label's touch listener is attached, and read only when a
     * touch starts a drag, so it is set by the time it is used.
     */
    private View.DragShadowBuilder shadowBuilder;
    private ClipData clipData;

    private OnFragmentInteractionListener mListener;

    private Activity activity;
    private ItemInfo question;
    private int index;
    AnswerAdapter adapter;
    private FrameLayout popupLayout;
    private View maskView;
    private LinearLayout popupContent;
    private ImageView popupIcon;
    private ImageView popupCloseButton;
    private TextView popupTitle;
    private WebView popupDesc;
    private WebView descView;
    private TextView nameView;
    private TextView questionText;
    private Button nextButton;
    private GridView gridView;
    /**
     * One entry per slot in the grid. Each entry's selected field holds the word currently placed
     * there, or "" when the slot is empty.
     */
    private ArrayList<Answer> answers;
    /**
     * Queue of words not yet placed. Index 0 is the word shown in questionText and the one every
     * drop or tap consumes, so it is filled in onCreate before the views exist.
     */
    private ArrayList<String> words = new ArrayList<>();

    private boolean hint;
    private String note;
    private String mediaUrl;
    private ImageView speakerButton;
    private int points;
    /**
     * Result of checkAnswers from the first next-button click. It picks the popup's sound, colors
     * and text, and whether the points count as progress.
     */
    private boolean correct;
    private int answerCount = 0;
    private int wordCount = 0;
    /**
     * Set on the first next-button click. After that, drops and image taps are ignored, and the
     * next button switches from checking to navigation.
     */
    private boolean answered;
    private DragListener dragListener;

    /**
     * Speaker state shared by the speaker button, image taps and both media listeners. Each checks
     * or clears it, so the speaker icon is animated back only once per playback.
     */
    private boolean mediaPlaying = false;
    CompletionListener completionListener;
    ErrorListener errorListener;
    private int score = 0;
    private int attempts = 0;
    private String imageUrl;

    public MatchingQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * The keys "Item" and "Index" are read back in onCreate. Storing them in the argument bundle
     * keeps them available when the system recreates the fragment; the ItemInfo must be
     * Serializable for putSerializable.
     */
    public static MatchingQuestionFragment newInstance(ItemInfo question, int index) {
        MatchingQuestionFragment fragment = new MatchingQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", question);
        args.putInt("Index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(11)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, answers stays null and words stays empty, and onCreateView relies on
        // both being set.
        if (getArguments() != null) {
            question = (ItemInfo) getArguments().getSerializable("Item");
            index = getArguments().getInt("Index");
            activity = getActivity();

            answered = false;

            answers = new ArrayList<>();

            // org.json reads the top-level fields, while Gson maps each answer object onto Answer
            // through its SerializedName keys.
            Gson gson = new Gson();

            try {
                String content = question.getContent();
                // A content string starting with "null" is treated as absent, which leaves answers
                // and words empty.
                if (content.startsWith("null"))
                    content = null;
                if (content != null) {
                    JSONObject jobj = new JSONObject(content);

                    // Missing keys fall back to 0 points, no note, no hint and no media or image
                    // URL. "Answers" has no fallback, so a content object without it throws
                    // JSONException and the remaining fields stay unset.
                    points = jobj.has("Point") ? jobj.getInt("Point") : 0;
                    note = jobj.has("Note") ? jobj.getString("Note") : null;
                    hint = jobj.has("Hint") && jobj.getBoolean("Hint");
                    mediaUrl = jobj.has("MediaUrl") ? jobj.getString("MediaUrl") : null;
                    imageUrl = jobj.has("ImageUrl") ? jobj.getString("ImageUrl") : null;
                    JSONArray jsonAnswers = jobj.getJSONArray("Answers");
                    for (int i = 0; i < jsonAnswers.length(); i++) {
                        Answer answer = gson.fromJson(jsonAnswers.get(i).toString(), Answer.class);
                        // Slots start as "" rather than null, so checkAnswers and the adapter can
                        // compare and test them directly.
                        answer.setSelected("");
                        answers.add(answer);
                        // Each answer contributes its correct word to the queue. With Answers
                        // [{Answer:"3"},{Answer:"5"}], words becomes ["3","5"] before the shuffle.
                        words.add(answer.answer);
                    }
                }
                // Shuffling changes only the order in which words are offered; the slot order in
                // answers stays as in the JSON.
                Collections.shuffle(words);
                wordCount = words.size();
                Log.e("MatchingQuestion", "" + gson.toJson(answers));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showResultPopup() {
        try {
            // The feedback sound is chosen by correct, and an IOException here is logged without
            // stopping the popup.
            AppUtils.playFeedbackSound(activity, correct);
        } catch (IOException e) {
            e.printStackTrace();
        }
        maskView.bringToFront();
        popupLayout.bringToFront();
        // The note is shown only for a wrong answer, and only if the content had one, because
        // initPopup loads the note HTML only in that case.
        popupDesc.setVisibility(correct ? View.GONE : (note != null ? View.VISIBLE: View.GONE));
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(correct ? com.nornelin.math.four.android.R.drawable.popup_true_bg : com.nornelin.math.four.android.R.drawable.popup_false_bg);
        popupTitle.setText(correct ? AppUtils.randomPraise() : AppUtils.randomEncouragement());
        popupTitle.setTextColor(correct ? activity.getResources().getColor(com.nornelin.math.four.android.R.color.colorPrimary) : activity.getResources().getColor(com.nornelin.math.four.android.R.color.wrongColor));
        popupIcon.setBackground(correct ? activity.getResources().getDrawable(AppUtils.randomSmileImage()) : activity.getResources().getDrawable(AppUtils.randomCryImage()));
        popupIcon.bringToFront();
        popupCloseButton.bringToFront();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        // The width becomes the animation's starting X offset, so the popup starts just off the
        // right edge. On a 1080-pixel-wide screen it slides from +1080 to 0 over 200 ms.
        int width = displayMetrics.widthPixels;
        // Slide the popup in from the right edge of the screen
        Animation anim = new TranslateAnimation(width, 0, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The next button is re-enabled 500 ms after the slide ends and relabelled, so the
                // second click, which navigates, cannot come before the popup has fully appeared.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        enableNextButton();
                        nextButton.setText(com.nornelin.math.four.android.R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }
        );
        anim.setDuration(200);
        anim.setFillAfter(false);
        // Fill-before applies the starting offset at once, and no fill-after leaves the view at
        // its layout position, which is also the animation's end point.
        anim.setFillBefore(true);
        popupLayout.startAnimation(anim);
        AppUtils.printMessage("showPopup yourResult " + width);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.nornelin.math.four.android.R.layout.fragment_matching_question, container, false);

        maskView = v.findViewById(com.nornelin.math.four.android.R.id.maskView);

        gridView = (GridView) v.findViewById(com.nornelin.math.four.android.R.id.matchingGridView);
        descView = (WebView) v.findViewById(com.nornelin.math.four.android.R.id.matchingDesc);
        nameView = (TextView) v.findViewById(com.nornelin.math.four.android.R.id.matchingName);
        questionText = (TextView) v.findViewById(com.nornelin.math.four.android.R.id.questionText);
        nextButton = (Button) v.findViewById(com.nornelin.math.four.android.R.id.mqNextButton);
        speakerButton = (ImageView) v.findViewById(com.nornelin.math.four.android.R.id.matchingSpeaker);
        // A null HTML body hides the description but keeps its space, since INVISIBLE still takes
        // part in layout.
        String desc = question.getHtml();
        Log.e("MatchingQuestion", "desc" + desc);
        if (desc != null) {
            descView.getSettings().setJavaScriptEnabled(true);
            descView.getSettings().setSupportZoom(false);
            descView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            descView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            descView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            descView.getSettings().setUseWideViewPort(true);
            descView.getSettings().setLoadWithOverviewMode(true);

            String html = AppUtils.wrapHtml(desc, "choice");
            // Using the asset folder as base URL lets relative references in the wrapped HTML
            // resolve to files bundled in the app's assets.
            descView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } else {
            descView.setVisibility(View.INVISIBLE);
        }

        dragListener = new DragListener();
        completionListener = new CompletionListener();
        errorListener = new ErrorListener();

        // The literal text "null" counts as absent as well, matching how onCreate treats content.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // Question audio starts automatically 500 ms after the view is built, and the speaker
            // is marked as playing at the same moment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    mediaPlaying = true;
                    animateSpeaker(true);
                }
            }, 500);

            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Playback is always stopped first, so a click while playing acts as stop and
                    // a click while stopped restarts from the beginning.
                    AppUtils.stopAudio();
                    if (!mediaPlaying) {
                        mediaPlaying = true;
                        animateSpeaker(true);
                        AppUtils.playAudio(mediaUrl, activity, completionListener, errorListener);
                    } else {
                        mediaPlaying = false;
                        animateSpeaker(false);
                    }
                }
            });
        } else {
            speakerButton.setVisibility(View.GONE);
        }

        nameView.setText(question.getName());

        // The label shows the front of the shuffled queue, or nothing when the item has no
        // answers.
        questionText.setText(words.size() > 0 ? words.get(0) : "");
        questionText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // questionText is passed as the drag's local state and hidden, so the word
                    // looks lifted off. A failed drop shows it again in ACTION_DRAG_ENDED, and a
                    // successful one sets its visibility in the drop handler.
                    questionText.startDrag(clipData, shadowBuilder, questionText, 0);
                    questionText.setVisibility(View.INVISIBLE);
                    return true;

                } else {
                    return false;
                }
            }
        });
        // Drag payload and shadow for the current word
        clipData = ClipData.newPlainText("", "");
        shadowBuilder = new View.DragShadowBuilder(questionText);

        // The adapter shares this answers list, so changes made by drops and taps show up after
        // refreshGrid.
        adapter = new AnswerAdapter(answers);
        gridView.setAdapter(adapter);
        nextButton.setOnClickListener(new NextButtonListener(index));

        // initPopup looks up maskView again and hides the popup, its mask and its note until
        // showResultPopup reveals them.
        initPopup(v);

        // The button stays disabled until the queue empties, so an answer can only be checked once
        // every word has been placed.
        disableNextButton();

        return v;
    }

    /**
     * The rotation starts at once, and the icon changes 250 ms later: to the pause image while
     * playing, to the play image when stopped.
     */
    public void animateSpeaker(boolean isPlaying) {
        Animation anim = AnimationUtils.loadAnimation(activity, com.nornelin.math.four.android.R.anim.rotate);
        Animation reverse = AnimationUtils.loadAnimation(activity, com.nornelin.math.four.android.R.anim.rotate_reverse);
        speakerButton.startAnimation(isPlaying ? anim : reverse);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                speakerButton.setImageResource(isPlaying ? com.nornelin.math.four.android.R.drawable.speaker_pause_bg
                        : com.nornelin.math.four.android.R.drawable.speaker_play_bg);
            }
        }, 250);
    }

    public void disableNextButton() {
        nextButton.setBackgroundTintList(activity.getResources().getColorStateList(com.nornelin.math.four.android.R.color.black));
        // An alpha of 64 out of 255 leaves the background at about a quarter opacity, marking the
        // button as inactive.
        nextButton.getBackground().setAlpha(64);
        nextButton.setEnabled(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio still playing from a previous page before this fragment's own audio can
        // start.
        AppUtils.stopAudio();
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Must be implemented by the activity hosting this fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Every drop or tap changes answers and words together, then calls this, so all cells are
     * bound again from the updated slots.
     */
    private void refreshGrid() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Each slot's placed word must equal its answer. For answers "3" and "5" with selected "3" and
     * "", the second slot fails and this returns false. An empty list returns true, and null
     * entries are skipped.
     */
    public boolean checkAnswers() {
        Gson gson = new Gson();
        Log.e("MatchingQuestion", "" + gson.toJson(answers));
        for (Answer item :
                answers) {
            if (   item != null && !item.getSelected().equals(item.getAnswer()))
                return false;
        }
        return true;
    }

    public void initPopup(View v) {
        popupLayout = (FrameLayout) v.findViewById(com.nornelin.math.four.android.R.id.popupLayout);
        maskView = v.findViewById(com.nornelin.math.four.android.R.id.maskView);
        popupContent = (LinearLayout) v.findViewById(com.nornelin.math.four.android.R.id.popupContent);
        popupTitle = (TextView) v.findViewById(com.nornelin.math.four.android.R.id.popupTitle);
        popupDesc = (WebView) v.findViewById(com.nornelin.math.four.android.R.id.popupDesc);
        popupIcon = (ImageView) v.findViewById(com.nornelin.math.four.android.R.id.popupIcon);
        popupCloseButton = (ImageView) v.findViewById(com.nornelin.math.four.android.R.id.popupCloseBtn);

        // The note HTML is loaded once, up front. Unlike the description view, this WebView does
        // not enable JavaScript.
        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);
            String html = AppUtils.wrapNoteHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            Log.e("MatchingQuestion", "note = " + html);
        }

        popupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the popup hides it and its mask but leaves answered set, so the next
                // button still navigates.
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    private class AnswerAdapter extends BaseAdapter {
        private ArrayList<Answer> answers;

        public AnswerAdapter(ArrayList<Answer> answers) {
            this.answers = answers;
        }

        @Override
        public int getCount() {
            // With no answers, one cell is still reported, so the grid shows a single blank cell;
            // getView then skips binding for it.
            return (answers.size() > 0 ? answers.size(): 1);
        }

        @Override
        public Object getItem(int i) {
            return answers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                LayoutInflater mInflater = activity.getLayoutInflater();
                view = mInflater.inflate(com.nornelin.math.four.android.R.layout.matching_gridview, null);

                holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(com.nornelin.math.four.android.R.id.matchingGridText);
                holder.wordView = (TextView) view.findViewById(com.nornelin.math.four.android.R.id.matchingGridWord);
                holder.imageView = (ImageView) view.findViewById(com.nornelin.math.four.android.R.id.matchingGridImage);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The drop handler reads the answer position from this tag, set on every bind so a
            // recycled cell carries its current position.
            holder.wordView.setTag(i);
            // Cells are recycled, so each visible field is set or hidden on every bind instead of
            // relying on the inflated state.
            if (answers.size() > 0) {
                Answer item = answers.get(i);
                if (item.getText() == null || item.getText().isEmpty()) holder.textView.setVisibility(View.INVISIBLE);
                else holder.textView.setText(item.getText());
                if (item.getImageUrl() != null) AppUtils.loadImageWithPlaceholder(activity, holder.imageView, item.getImageUrl(), com.nornelin.math.four.android.R.drawable.gray_image_bg);
                if (item.getSelected() == null || item.getSelected().isEmpty()) {
                    holder.wordView.setVisibility(View.GONE);
                } else {
                    holder.wordView.setText(item.getSelected());
                    holder.wordView.setVisibility(View.VISIBLE);
                }
                // A new listener is made on each bind so that a recycled cell taps through to its
                // current position.
                holder.imageView.setOnClickListener(new ImageClickListener(i));
            }
            // Every cell, including the blank placeholder, is a drop target.
            view.setOnDragListener(dragListener);
            return view;
        }

        private class ViewHolder {
            private TextView textView;
            private TextView wordView;
            private ImageView imageView;
        }

        private class ImageClickListener implements View.OnClickListener {

            int position;

            public ImageClickListener(int pos) {
                position = pos;
            }

            @Override
            public void onClick(View v) {
                if (!answered) {
                    Answer item = answers.get(position);
                    // Question audio is stopped and the speaker reset first, so the item's own
                    // audio does not overlap it.
                    if (mediaPlaying) {
                        mediaPlaying = false;
                        animateSpeaker(false);
                        AppUtils.stopAudio();
                    }

                    if (item.getAudioUrl() != null && !item.getAudioUrl().isEmpty() && !item.getAudioUrl().equalsIgnoreCase("null")) {
                        AppUtils.stopAudio();
                        AppUtils.playAudio(item.getAudioUrl(), activity, null, null);
                    }

                    // Tapping a filled slot returns its word; tapping an empty slot places the current word
                    String word = "";
                    // An empty slot takes the front word: with words ["B","C"], the slot gets "B"
                    // and words becomes ["C"]. A filled slot holding "A" is cleared and words
                    // becomes ["A","B","C"].
                    if (item.getSelected() == null || item.getSelected().isEmpty()) {
                        word = words.get(0);
                        try {
                            words.remove(0);
                        } catch (Exception e) {
                            Log.e("MatchingQuestion", e.getLocalizedMessage());
                        }
                    } else {
                        word = item.getSelected();
                        words.add(0, word);
                        word = "";
                    }
                    item.setSelected(word);
                    // The button is enabled exactly when no words remain. Clearing a slot refills
                    // the queue, which disables the button again.
                    if (words.size() > 0) {
                        questionText.setVisibility(View.VISIBLE);
                        questionText.setText(words.get(0));
                        disableNextButton();
                    } else {
                        questionText.setVisibility(View.INVISIBLE);
                        enableNextButton();
                    }
                    refreshGrid();
                }
            }
        }
    }

    protected class DragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(final View view, final DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning false here tells the system this cell does not take part in the
                    // drag, so it receives no further events for it.
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        view.setBackgroundTintList(null);
                    else
                        return false;
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    // The cell under the drag is tinted with the primary color, and the tint is
                    // cleared on exit and when the drag ends.
                    view.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(com.nornelin.math.four.android.R.color.colorPrimary)));
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    view.setBackgroundTintList(null);
                    break;

                case DragEvent.ACTION_DROP:
                    if (!answered) {

                        String word = words.get(0);
                        // The view is the root of the cell inflated from matching_gridview, which
                        // is where getView attached this listener.
                        ConstraintLayout mainLayout = (ConstraintLayout) view;
                        TextView textView = (TextView) mainLayout.findViewById(com.nornelin.math.four.android.R.id.matchingGridWord);
                        // getView stores the cell's position on its word view, so the index
                        // matches the slot even in a recycled cell.
                        int answerIndex = (int) textView.getTag();
                        try {
                            words.remove(0);
                        } catch (Exception e) {
                            Log.e("MatchingQuestion", e.getLocalizedMessage());
                        }
                        // A word already in the slot goes back to the front of the queue
                        if (answers.get(answerIndex).getSelected() != null && !answers.get(answerIndex).getSelected().isEmpty())
                            words.add(0, (String) textView.getText());

                        answers.get(answerIndex).setSelected(word);
                        if (words.size() > 0) {
                            questionText.setVisibility(View.VISIBLE);
                            questionText.setText(words.get(0));
                        } else {

                            questionText.setVisibility(View.INVISIBLE);
                            enableNextButton();
                        }
                        refreshGrid();
                    }
                    // The drop returns true even when answered is set, so ACTION_DRAG_ENDED
                    // reports the drop as handled.
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // ACTION_DRAG_ENDED reaches every cell that accepted the drag. Posting the
                    // reset lets each one clear its tint after the current event is dispatched.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackgroundTintList(null);
                            // getResult is true when the cell that got ACTION_DROP returned true.
                            // A drop outside every cell is false, and then the hidden label is
                            // shown again.
                            if (event.getResult()) {
                                Log.e("MatchingQuestion", "The drop was handled.");
                            } else {
                                Log.e("MatchingQuestion", "The drop did not work.");
                                if (questionText.getVisibility() == View.INVISIBLE) {
                                    questionText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                    break;
                default:
                    Log.e("Drag and Drop example", "Unknown action type received.");
                    return false;
            }
            return true;
        }
    }

    public void enableNextButton() {
        nextButton.setBackgroundTintList(activity.getResources().getColorStateList(com.nornelin.math.four.android.R.color.colorAccent));
        nextButton.setEnabled(true);
        nextButton.getBackground().setAlpha(255);
    }

    private class NextButtonListener implements View.OnClickListener {
        int index;

        public NextButtonListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            // The second click disables the button at once so repeated taps cannot call openPage
            // more than once during the 250 ms delay.
            if (answered) {
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                    ((LectureActivity) getActivity()).openPage(index);
                    }
                }, 250);
            } else {
                correct = checkAnswers();
                // Animated "checking..." label before the result popup appears
                nextButton.setText("Đang kiểm tra");
                disableNextButton();
                // Each of the three 250 ms steps adds a dot to the label, and the popup appears
                // after about 750 ms.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        nextButton.setText(" Đang kiểm tra.");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                nextButton.setText("  Đang kiểm tra..");
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        nextButton.setText("   Đang kiểm tra...");
                                        showResultPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);
                // answered and the point report are set immediately, not after the delays, so
                // drops and taps during the label animation are already ignored.
                answered = true;
                LectureActivity lectureActivity = (LectureActivity) activity;
                if (lectureActivity != null) {
                    // The full point value is always added as points, while progress gets it only
                    // for a correct answer. A 10-point item answered wrongly adds 10 points and 0
                    // progress.
                    lectureActivity.addPoints(points);
                    lectureActivity.addProgress(correct ? points: 0);
                    lectureActivity.onPageChanged(index);
                }
            }
        }
    }

    /**
     * Gson fills text, answer, imageUrl and audioUrl from the keys named below. selected is
     * runtime state holding the word placed in this slot.
     */
    private class Answer {
        public String selected;
        @SerializedName("Description")
        public String text;
        @SerializedName("Answer")
        public String answer;
        @SerializedName("ImageUrl")
        public String imageUrl;
        @SerializedName("AudioUrl")
        public String audioUrl;

        public String getText() {
            return text;
        }

        public void setSelected(String w) { selected = w; }

        public String getAnswer() {
            return answer;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public String getSelected() { return selected; }

    }
    /**
     * Resets the speaker only if it still counts as playing, so audio stopped by a tap does not
     * animate the icon a second time.
     */
    private class CompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mediaPlaying) {
                animateSpeaker(false);
                mediaPlaying = false;
            }
        }
    }

    private class ErrorListener implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mediaPlaying) {
                animateSpeaker(false);
                mediaPlaying = false;
            }
            // Returning false marks the error as unhandled, which makes MediaPlayer call the
            // completion listener. That call does nothing here, because mediaPlaying has already
            // been cleared.
            return false;
        }
    }
}
