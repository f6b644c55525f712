/*
 * Shows one spoken-answer question in a lecture: onCreate parses the item's JSON content into
 * point, note and a QuestionData, and onCreateView binds the views and wires the speaker, mic,
 * Next, Skip and settings buttons. A mic tap creates a speech-to-text engine whose SpeechListener
 * forwards results to onResult, which compares the transcription with the question description,
 * sets correct and enables Next. The first Next tap shows the result popup and reports points and
 * progress to the hosting LectureActivity, and a later tap opens the page for index. The
 * popupShown, listening and audioPlaying flags are shared by all these handlers and decide which
 * taps still act.
 */
package com.nornelin.math.four.android.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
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

import com.google.gson.annotations.SerializedName;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.speech2.EngineFactory;
import com.nornelin.math.four.android.speech.engine.SpeechEngine;
import com.nornelin.math.four.android.speech.SpeechResultListener;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a context implementing OnFragmentInteractionListener, and its host activity
 * is cast to LectureActivity whenever points are reported or a page is opened.
 */
public class VoiceQuestionFragment extends android.support.v4.app.Fragment {

    /**
     * Set only from the "Item" argument; its name fills nameText and its content is the JSON
     * parsed in onCreate.
     */
    private com.nornelin.math.four.android.data.ItemInfo item;
    /**
     * Starts as an empty QuestionData so onCreateView can read description even when the content
     * has no answers; replaced by the first entry of Answers.
     */
    private QuestionData question;
    private TextView nameText, descriptionText, hintText;
    private Button nextButton, skipButton, settingsButton;
    private ImageView speakerButton, micButton, micBackground;
    /**
     * listening is true from a mic tap that starts recognition until a result, an error, a speaker
     * tap or a second mic tap; audioPlaying tracks the speaker toggle and is cleared by the media
     * completion and error listeners.
     */
    private boolean listening = false, audioPlaying = false;
    private OnFragmentInteractionListener listener;

    private Animation pulseAnimation;
    /**
     * point is the score from the content's Point key, added to the total and, only when correct,
     * to progress; index is the page handed to LectureActivity.onPageChanged and openPage.
     */
    private int point, index;
    /**
     * popupShown turns true on the first Next or Skip tap, after which the mic ignores taps and
     * Next only advances; correct holds the outcome of the last recognition result.
     */
    private boolean popupShown, correct = false;


    /**
     * HTML note from the content; when non-null it is loaded into the popup WebView and shown only
     * after a wrong answer.
     */
    private String note;
    private TranslateAnimation popupAnimation;
    private Activity activity, hostActivity;
    private ImageView popupIcon, popupCloseButton;
    private TextView popupTitle;
    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private WebView popupDesc;
    private View maskView;
    private boolean hintEnabled;
    private SpeechEngine speechRecognizer;

    /**
     * Stores the item and page index under the "Item" and "Index" keys that onCreate reads back
     * from the arguments.
     */
    public static VoiceQuestionFragment newInstance(com.nornelin.math.four.android.data.ItemInfo item, int index) {
        VoiceQuestionFragment fragment = new VoiceQuestionFragment();

        Bundle args = new Bundle();
        args.putSerializable("Item", item);

        args.putInt("Index", index);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments nothing is parsed and item, question and activity stay null.
        if (getArguments() != null) {
            item = (com.nornelin.math.four.android.data.ItemInfo) getArguments().getSerializable("Item");


            index = getArguments().getInt("Index");


            activity = getActivity();
            popupShown = false;
            question = new QuestionData();
            com.google.gson.Gson gson = new com.google.gson.Gson();
            try {
                String content = item.getContent();
                // Missing content or content starting with "null" counts as no content. In that
                // case point stays 0, note stays null, hint stays false and question stays an
                // empty QuestionData with null fields.
                if (content != null && content.startsWith("null"))
                    content = null;

                if (content != null) {
                    // Content without an Answers array throws at getJSONArray; the catch below
                    // then leaves question empty while point, note and hint keep what was already
                    // read.
                    JSONObject jObject = new JSONObject(content);
                    // Missing keys fall back to defaults, so content holding only an Answers array
                    // gives point 0, note null and hint false.
                    point = jObject.has("Point") ? jObject.getInt("Point") : 0;
                    note = jObject.has("Note") ? jObject.getString("Note") : null;
                    hintEnabled = jObject.has("Hint") ? jObject.getBoolean("Hint") : false;

                    JSONArray answerArr = jObject.getJSONArray("Answers");
                    if (answerArr.length() > 0) {
                        // Only the first answer object is used; Gson maps its Description,
                        // ImageUrl and AudioUrl keys onto QuestionData through the SerializedName
                        // annotations.
                        question = gson.fromJson(answerArr.get(0).toString(), QuestionData.class);

                        // When Gson yields null, the fields are read by hand from the same object,
                        // with an empty string for each missing key.
                        if (question == null) {
                            Log.e("VoiceQuestion", "câu hỏi null nên tạo lại");
                            JSONObject object = answerArr.getJSONObject(0);
                            if (object != null) {
                                question = new QuestionData();
                                question.setAudioUrl(object.has("AudioUrl") ? object.getString("AudioUrl") : "");
                                question.setImageUrl(object.has("ImageUrl") ? object.getString("ImageUrl") : "");
                                question.setDescription(object.has("Description") ? object.getString("Description") : "");

                                if (Objects.equals(question.getAudioUrl(), "") && Objects.equals(question.getDescription(), "")) {
                                    Log.e("VoiceQuestion", "câu hỏi vẫn null thì chịu rồi");
                                }
                            }
                        }
                    } else {
                        // An empty Answers array is reported through Globals.logError with the
                        // current lecture and device description, and question stays empty.
                        Globals.logError(new Exception("Không thể lấy được câu hỏi phần Voice " + Globals.getCurrentLecture().getDescription() + Globals.DeviceInfo.describe()));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            hostActivity = getActivity();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here; every handler below reads these fields, so they depend on
        // this method having run.
        View view = inflater.inflate(R.layout.fragment_voice_question, container, false);

        nameText = (TextView) view.findViewById(R.id.vqNameTextView);
        descriptionText = (TextView) view.findViewById(R.id.vqDescription);

        hintText = (TextView) view.findViewById(R.id.vqHint);
        speakerButton = (ImageView) view.findViewById(R.id.vqSpeaker);
        micButton = (ImageView) view.findViewById(R.id.vqMic);
        micBackground = (ImageView) view.findViewById(R.id.vqMicBack);


        nextButton = (Button) view.findViewById(R.id.vqNextButton);

        skipButton = (Button) view.findViewById(R.id.vSkipBtn);
        settingsButton = (Button) view.findViewById(R.id.settingBtn);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!popupShown) {
                    // Setting popupShown and disabling Next and this button first means no later
                    // tap can add the points again or queue a second advance.
                    popupShown = true;
                    disableNextButton();
                    v.setEnabled(false);
                    // The Handler posts to the main thread after 250 ms; Skip reports the same
                    // points and progress as showResultPopup but opens the page without showing
                    // the popup.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is left to report to once the screen has been left.
                            if (getActivity() == null) return;
                            ((LectureActivity) getActivity()).addPoints(point);
                            ((LectureActivity) getActivity()).addProgress(correct ? point : 0);
                            ((LectureActivity) getActivity()).onPageChanged(index);
                            ((LectureActivity) getActivity()).openPage(index);
                        }
                    }, 250);
                }
            }
        });




        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppSettings();
            }
        });
        // Hidden until onError reports missing record permission.
        settingsButton.setVisibility(View.GONE);

        // Runs on micBackground while listening and is cleared whenever listening ends.
        pulseAnimation = AnimationUtils.loadAnimation(activity, R.anim.pulse);

        nameText.setText(item.getName());
        // Shows the expected answer text that the spoken words are compared against in onResult.
        descriptionText.setText(question.description);

        //Cau hoi khi xong thi bam vao
        nextButton.setOnClickListener(new NextClickListener(index));
        // Next starts disabled at alpha 64 of 255, the same look disableNextButton gives, and is
        // enabled only by a recognition result.
        nextButton.getBackground().setAlpha(64);
        nextButton.setEnabled(false);

        // One pair of listeners is shared by all speaker taps; both reset the speaker when
        // playback ends or fails.
        final MediaCompletionListener mediaCompletionListener = new MediaCompletionListener();
        final MediaErrorListener mediaErrorListener = new MediaErrorListener();
        // Without audio the speaker is hidden, as in the other question pages.
        String audioUrl = question.getAudioUrl();
        if (audioUrl == null || audioUrl.isEmpty() || audioUrl.equalsIgnoreCase("null")) speakerButton.setVisibility(View.GONE);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting playback stops any running recognizer and ends the listening state and
                // its hint, so recording and audio do not overlap; a tap while playing stops the
                // audio instead.
                if (!audioPlaying) {
                    audioPlaying = true;
                    if (speechRecognizer != null) {
                        speechRecognizer.stop();
                    }
                    setSpeakerPlaying(true);
                    AppUtils.playAudio(question.getAudioUrl(),
                            activity, mediaCompletionListener, mediaErrorListener);
                    micBackground.clearAnimation();
                    if (listening)
                    {
                        hintText.setTypeface(Typeface.DEFAULT);
                        hintText.setText("");
                    }
                    listening = false;
                }
                else
                {
                    audioPlaying = false;
                    setSpeakerPlaying(false);
                    AppUtils.stopAudio();
                }
            }
        });


        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the popup has been shown the mic does nothing, so a new result can no
                // longer change correct.
                if (!popupShown) {
                    if (settingsButton.getVisibility() == View.VISIBLE)
                        settingsButton.setVisibility(View.GONE);
                    Log.e("VoiceQuestion","sayAgain" + listening);
                    // A tap while listening cancels the attempt: it stops the recognizer, clears
                    // the hint and disables Next, so the learner must speak again.
                    if (listening) {
                        //say again
                        micBackground.clearAnimation();
                        disableNextButton();
                        hintText.setText("");
                        hintText.setTypeface(Typeface.DEFAULT);

                        listening = false;

                        if (speechRecognizer != null) {
                            speechRecognizer.stop();
                        }

                    } else {
                        // start listening
                        micButton.setImageResource(R.drawable.microphone);
                        micBackground.startAnimation(pulseAnimation);
                        hintText.setText(R.string.speech_prompt);
                        hintText.setTypeface(Typeface.DEFAULT);
                        hintText.setTextColor(activity.getResources().getColor(R.color.text_black_87));
                        startListening();

                        listening = true;

                    }
                }
            }
        });

        bindPopupViews(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio still playing when the fragment attaches.
        AppUtils.stopAudio();

        // If the host does not implement the listener interface, attaching throws a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Declares no methods; it serves only as the type the host is checked against in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }

    public void onBeginningOfSpeech() {
    }

    /**
     * Called through SpeechListener.onStart when the engine starts, switching the hint from the
     * prompt to the recording message.
     */
    public void onReadyForSpeech() {
        hintText.setText(R.string.record_voice);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops any running recognition when the fragment is detached.
        if (speechRecognizer != null) {
            speechRecognizer.stop();
        }
    }

    /**
     * Stops any previous engine, then creates a speech-to-text engine from EngineFactory with a
     * new SpeechListener and starts it with a prompt and the activity; any exception is printed
     * and swallowed.
     */
    public void startListening() {
        try {
            if (speechRecognizer != null) {
                speechRecognizer.stop();
            }

            speechRecognizer = EngineFactory.getInstance().createEngine(EngineFactory.EngineType.SPEECH_TO_TEXT, new SpeechListener());
            speechRecognizer.start("Mời bạn nói", activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null transcription is ignored, leaving the hint and listening state unchanged.
     */
    public void onResult(String transcription) {
        if (transcription != null) {

            hintText.setText(transcription.trim());

            // Both strings drop every character that is neither a word character nor whitespace,
            // then every space: a description "Hello, world!" becomes "helloworld", a
            // transcription "hello world" also becomes "helloworld", and the equalsIgnoreCase test
            // passes.
            String des = question != null && question.description != null
                    ? question.description.toLowerCase().replaceAll("[^\\w\\s]", "").replaceAll(" ", "")
                    : "";

            transcription = transcription.replaceAll("[^\\w\\s]", "").replaceAll(" ", "");


            hintText.setTypeface(Typeface.DEFAULT_BOLD);
            // A match marks correct and shows the correct icon and colour, any other result marks
            // it wrong; both cases enable Next and end listening, so the learner can retry with
            // the mic before pressing Next.
            if (des.equalsIgnoreCase(transcription))
            {
                correct = true;
                micButton.setImageResource(R.drawable.correct);
                hintText.setTextColor(activity.getResources().getColor(R.color.trueVoice));
            }
            else
            {
                correct = false;
                micButton.setImageResource(R.drawable.incorrect);
                hintText.setTextColor(activity.getResources().getColor(R.color.falseVoice));
            }

            enableNextButton();

            listening = false;
            micBackground.clearAnimation();
        }
    }

    /**
     * Plays the rotate or reverse-rotate animation at once and swaps the speaker image 250 ms
     * later, to the pause image while playing and to the play image otherwise.
     */
    public void setSpeakerPlaying(final boolean playing) {

            Animation rotate = AnimationUtils.loadAnimation(activity, R.anim.rotate);
            Animation rotateStop = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
            speakerButton.startAnimation(playing ? rotate : rotateStop);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    speakerButton.setImageResource(playing ?
                            R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
                }
            }, 250);

    }

    /**
     * Only the message "Insufficient permissions", ignoring case and surrounding spaces, logs the
     * user's email and device and shows the settings button; any other message shows the generic
     * no-voice hint, and both paths stop the pulse and end listening.
     */
    public void onError(String message) {
        if (message.trim().equalsIgnoreCase("Insufficient permissions")) {
            Globals.logError(new Exception(Globals.profile.getEmail() + " : " + message + Globals.DeviceInfo.describe()));

            hintText.setText("Chưa cấp quyền ghi âm");
            Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            settingsButton.startAnimation(fadeIn);
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            hintText.setText(R.string.no_voice);
        }
        micBackground.clearAnimation();
        listening = false;
    }

    /**
     * The isEnabled checks make both methods do nothing when Next is already in the target state,
     * so repeated calls neither re-tint nor reset alpha.
     */
    public void enableNextButton() {
        if (!nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            nextButton.getBackground().setAlpha(255);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Restores the black tint and alpha 64 that Next has before any result.
     */
    public void disableNextButton() {
        if (nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            nextButton.getBackground().setAlpha(64);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Runs from the first Next tap: plays the feedback sound, reports points, progress and the
     * page change, then shows the mask and a popup styled for the outcome.
     */
    private void showResultPopup() {
        try {
            AppUtils.playFeedbackSound(activity, correct);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The null check skips reporting when onCreate captured no activity.
        LectureActivity lectureActivity = (LectureActivity) activity;
        if (lectureActivity != null) {
            lectureActivity.addPoints(point);
            lectureActivity.addProgress(correct ? point : 0);
            lectureActivity.onPageChanged(index);
        }

        maskView.bringToFront();
        popupLayout.bringToFront();

        // The note is shown only for a wrong answer that has a note; bindPopupViews loaded it
        // earlier.
        popupDesc.setVisibility(!correct && note != null ? View.VISIBLE : View.GONE);


        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);

        popupContent.setBackgroundResource(correct
                ? R.drawable.popup_true_bg
                : R.drawable.popup_false_bg);
        popupTitle.setText(correct ? AppUtils.randomPraise() : AppUtils.randomEncouragement());
        popupTitle.setTextColor(correct ? activity.getResources().getColor(R.color.colorPrimary) :
                activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(correct ? activity.getResources().getDrawable(AppUtils.randomSmileImage())
                : activity.getResources().getDrawable(AppUtils.randomCryImage()));

        popupIcon.bringToFront();
        popupCloseButton.bringToFront();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // Slides the popup in from one screen width to the right over 200 ms; fillBefore keeps the
        // start offset applied before the first frame.
        popupAnimation = new TranslateAnimation(width, 0, 0, 0);
        popupAnimation.setDuration(200);
        popupAnimation.setFillAfter(false);
        popupAnimation.setFillBefore(true);
        popupLayout.startAnimation(popupAnimation);

        // The button now reads as continue; the next tap takes the else branch of
        // NextClickListener and opens the page.
        nextButton.setText(R.string.cont);



        AppUtils.printMessage("showPopup yourResult " + width);
    }

    /**
     * Must run before showResultPopup, which uses these fields; the note is loaded into the
     * WebView once here, and the popup, mask and note all start hidden.
     */
    public void bindPopupViews(View v) {
        maskView = v.findViewById(R.id.maskView);
        popupLayout = (FrameLayout) v.findViewById(R.id.popupLayout);
        popupContent = (LinearLayout) v.findViewById(R.id.popupContent);
        popupTitle = (TextView) v.findViewById(R.id.popupTitle);
        popupDesc = (WebView) v.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) v.findViewById(R.id.popupIcon);
        popupCloseButton = (ImageView) v.findViewById(R.id.popupCloseBtn);
        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(
                    WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);

            // The wrapped note is loaded with the asset folder as base URL, so relative references
            // in the HTML resolve against the app's assets.
            String htmlText = AppUtils.wrapNoteHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", htmlText, "text/html", "UTF-8", null);
        }


        // Closing only hides the popup and mask; popupShown stays true, so Next still advances.
        popupCloseButton.setOnClickListener(new View.OnClickListener() {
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
     * Keeps its own copy of the page index passed at construction, the same value as the
     * fragment's index field.
     */
    private class NextClickListener implements View.OnClickListener {
        int index;

        public NextClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // popupShown is set before the delay, so a second tap within 250 ms takes the advance
            // branch rather than scoring twice.
            if (!popupShown) {
                popupShown = true;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showResultPopup();

                    }
                }, 250);
            } else {
                v.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is left to move on once the screen has been left.
                        if (getActivity() == null) return;
                        ((LectureActivity) getActivity()).openPage(index);
                    }
                }, 250);
            }
        }
    }

    /**
     * Hands the recognizer's events to the fragment: onStart and onStop are not the fragment's
     * own lifecycle methods.
     */
    private class SpeechListener implements SpeechResultListener {
        @Override
        public void onStart() {
            onReadyForSpeech();
        }

        @Override
        public void onResult(String results) {
            VoiceQuestionFragment.this.onResult(results);
        }

        @Override
        public void onError(String error) {
            VoiceQuestionFragment.this.onError(error);
        }

        @Override
        public void onStop() {
            // onBeginningOfSpeech has an empty body, so the engine stopping changes nothing here.
            onBeginningOfSpeech();
        }
    }

    private class MediaCompletionListener implements MediaPlayer.OnCompletionListener {


        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The audioPlaying check keeps a late callback from re-running the stop animation
            // after a tap has already stopped playback.
            if (audioPlaying) {
                setSpeakerPlaying(false);
                audioPlaying = false;
            }
        }
    }

    private class MediaErrorListener implements MediaPlayer.OnErrorListener {


        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (audioPlaying) {
                setSpeakerPlaying(false);
                audioPlaying = false;
            }
            // Returning false tells MediaPlayer the error was not handled, so it also calls the
            // completion listener, which then finds audioPlaying already false.
            return false;
        }
    }

    public void openAppSettings() {
        try {

            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds the app's own details page URI from the fixed package name; if no activity
            // handles it, the general application list opens instead.
            Uri uri = Uri.parse("package:" + "com.nornelin.math.four.android");
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * Holder for the first answer; Gson fills the public fields from the JSON keys named in
     * SerializedName, and the setters serve the manual fallback in onCreate.
     */
    private class QuestionData {
        @SerializedName("Description")
        public String description;

        public QuestionData() {

        }

        @SerializedName("ImageUrl")
        public String imageUrl;
        @SerializedName("AudioUrl")
        public String audioUrl;

        public String getAudioUrl() {

            return audioUrl;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setAudioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
        }
    }
}
