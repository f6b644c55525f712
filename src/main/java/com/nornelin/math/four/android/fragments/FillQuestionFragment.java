/*
 * Shows one fill-in-the-blank question from a lecture item inside a WebView and reports the result
 * to the hosting LectureActivity. onCreate reads the item's JSON settings and turns each bracketed
 * answer in the item's html into either a text input or, in hint mode, a drop target plus a
 * shuffled word bank. onCreateView loads that page, and page script reports back through JsBridge
 * to enable the next button and deliver the verdict. The next button works in two steps: the first
 * press locks the page and asks the script to check, which leads to the result popup; the second
 * press, allowed once the popup has animated in, moves to another page.
 */
package com.nornelin.math.four.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.data.ItemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FillQuestionFragment extends Fragment {
    /**
     * Read from the "Item" argument; its content JSON supplies the settings below and its html
     * supplies the question text.
     */
    private ItemInfo item;
    private WebView descriptionView;
    private WebView popupDescView;
    private TextView nameView;
    private Button nextButton;
    private ImageView speakerIcon;
    private ImageView popupIcon;
    private ImageView popupCloseButton;
    private FragmentInteractionListener listener;

    /**
     * Starts as the item's html and is rewritten in onCreate into the page loaded by onCreateView,
     * or stays null when the item has no html.
     */
    private String html;

    private int index;
    private int point;
    private String note;
    private boolean exactly;
    private String allowText;
    private String denyText;

    /**
     * False until the first press of the next button; once true, the same button moves on instead
     * of checking again.
     */
    private boolean checking;
    /**
     * Set by JsBridge.getResult from page script, then read by showResultPopup.
     */
    private boolean correct;
    /**
     * Chooses between hint mode (span targets with a word bank, checked by checkFill) and typed
     * input (text fields, checked by checkEdit).
     */
    private boolean hint;
    private String mediaUrl;
    /**
     * Shared by the delayed autoplay, the speaker click handler and both playback listeners, so
     * the speaker icon and the audio state stay in step.
     */
    private boolean playing = false;
    private TranslateAnimation popupAnimation;

    private View maskView;
    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private TextView popupTitle;

    private Activity activity;
    /**
     * Word bank shown in hint mode: stored words from the content JSON plus answers pulled from
     * the html.
     */
    private ArrayList<String> words;

    public FillQuestionFragment() {

    }

    /**
     * Stores the item and index under the "Item" and "Index" keys that onCreate reads back.
     */
    public static FillQuestionFragment newInstance(ItemInfo item, int index) {
        FillQuestionFragment fragment = new FillQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        args.putInt("Index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Collects capture group 1 of each match, splitting on "|" and dropping empty pieces; for
     * example "[3|three] and [5]" with the bracket pattern gives "3", "three", "5", and "[]" adds
     * nothing.
     */
    private ArrayList<String> extractValues(String content, String regex) {
        ArrayList<String> tagValues = new ArrayList<>();
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);
        while (m.find()) {
            if (m.group(1).contains("|")) {
                for (String word : m.group(1).split("\\|")) {
                    if (!word.isEmpty()) {
                        tagValues.add(word);
                    }
                }
            } else {
                String word = m.group(1);
                if (!word.isEmpty()) {
                    tagValues.add(word);
                }
            }
        }
        Log.e("Fill:", "tagValues = " + tagValues.size());
        return tagValues;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (ItemInfo) getArguments().getSerializable("Item");
            index = getArguments().getInt("Index");
            activity = getActivity();
            final String contentJson;
            words = new ArrayList<>();
            int totalWordLength = 0;

            try {
                // A missing content value or one starting with "null" means no settings, and every
                // field keeps its default. A JSON error partway through leaves the fields read
                // before it set.
                contentJson = item.getContent() == null || item.getContent().startsWith("null") ? null : item.getContent();
                if (contentJson != null) {
                    JSONObject contentObject = new JSONObject(contentJson);
                    point = contentObject.has("Point") ? contentObject.getInt("Point") : 0;
                    note = contentObject.has("Note") ? contentObject.getString("Note") : null;
                    hint = contentObject.has("Hint") && contentObject.getBoolean("Hint");
                    mediaUrl = contentObject.has("MediaUrl") ? contentObject.getString("MediaUrl") : null;
                    exactly = contentObject.has("Exactly") && contentObject.getBoolean("Exactly");
                    allowText = contentObject.has("Allow") ? contentObject.getString("Allow") : "";
                    denyText = contentObject.has("Deny") ? contentObject.getString("Deny") : "";
                    Log.e("Fill:", "mediaUrl" + mediaUrl);

                    if (contentObject.has("Words")) {
                        // Split on "|" with empty entries dropped, so "a||b|" adds "a" and "b".
                        String[] storedWords = contentObject.getString("Words").split("\\|");
                        for (String word : storedWords) {
                            if (word.length() > 0) {
                                words.add(word);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            html = item.getHtml();
            if (html != null) {
                String wordHtml = "";
                String extraClass = "";
                ArrayList<String> realWords = extractValues(html, "\\[(.*?)\\]");

                // The word bank holds the stored words plus every bracketed answer from the html,
                // shuffled so the answer order is not shown.
                words.addAll(realWords);

                Collections.shuffle(words);

                // Each word is HTML-encoded both as text and as the android-data-fill attribute
                // the page script reads, so characters such as "<" or quotes cannot break the
                // markup.
                for (String word : words) {
                    Log.e("Fill:", word.length() + " dai " + word.length());
                    String encodedWord = TextUtils.htmlEncode(word);
                    wordHtml += "<span class=\"android-word\" android-data-fill=\"" + encodedWord + "\">" + encodedWord + "</span>";
                    totalWordLength += word.length();
                }

                Log.e("Fill:", wordHtml);

                // Picks a size class from the integer average word length: "12", "34" gives 4 / 2
                // = 2 and " android-big", while "12", "5", "7" gives 4 / 3 = 1 and "
                // android-small".
                if (hint) {
                    if (totalWordLength / words.size() > 1) {
                        extraClass = " android-big";
                    } else {
                        extraClass = " android-small";
                    }
                }

                // Every bracket becomes a blank whose android-data-fill keeps the whole bracket
                // text, including any "|" alternatives, for the page script to compare against; in
                // hint mode these are non-editable spans, otherwise text inputs.
                html = html.replaceAll(hint ? "\\[(.*?)\\]":"\\[(.*?)\\]", hint ? "<span class=\"android-data-fill" + extraClass + "\"  contenteditable=\"" + !hint + "\" android-data-fill=\"$1\"></span>" : "<input class=\"android-data-edit" + extraClass + "\" type=\"text\" android-data-fill=\"$1\"/>");
                // The word bank goes under the question only in hint mode, as typed answers need
                // no choices.
                html = hint ? html + "<p style=\"text-align: center;\">" + wordHtml + "</p>" : html;

                Log.e("Fill:", html);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fill_question, container, false);
        descriptionView = (WebView) v.findViewById(R.id.fillDescription);
        nameView = (TextView) v.findViewById(R.id.fillName);
        nextButton = (Button) v.findViewById(R.id.fillNextBtn);
        speakerIcon = (ImageView) v.findViewById(R.id.fillSpeaker);
        PlaybackCompletionListener playbackCompletionListener = new PlaybackCompletionListener();
        PlaybackErrorListener playbackErrorListener = new PlaybackErrorListener();

        // The literal text "null" counts as no audio as well, matching how content values are
        // treated in onCreate; without audio the speaker icon is hidden.
        if (this.mediaUrl != null && !this.mediaUrl.isEmpty() && !this.mediaUrl.equalsIgnoreCase("null")) {
            // Plays the item's audio by itself half a second after the view is built.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A page left before the delay ends plays nothing.
                    if (getActivity() == null) return;
                    AppUtils.playAudio(
                            mediaUrl,
                            activity,
                            playbackCompletionListener,
                            playbackErrorListener
                    );
                    playing = true;
                    animateSpeaker(true);
                }
            }, 500);
            // Tapping the speaker toggles between playing and stopping, and the playing flag
            // decides which.
            speakerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!playing) {
                        playing = true;
                        animateSpeaker(playing);
                        AppUtils.playAudio(
                                mediaUrl,
                                getActivity(),
                                playbackCompletionListener,
                                playbackErrorListener
                        );
                    } else {
                        playing = false;
                        animateSpeaker(playing);
                        AppUtils.stopAudio();
                    }
                }
            });
        } else {
            Log.e("Fill:", "ẩn");
            speakerIcon.setVisibility(View.GONE);
        }

        if (html != null) {
            descriptionView.getSettings().setJavaScriptEnabled(true);
            descriptionView.getSettings().setDomStorageEnabled(true);
            descriptionView.getSettings().setSupportZoom(false);
            // Page script calls getResult, isEdited, isFilled and showText under the name
            // "JSInterface".
            descriptionView.addJavascriptInterface(new JsBridge(activity), "JSInterface");
            descriptionView.getSettings().setDefaultTextEncodingName("utf-8");
            descriptionView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            descriptionView.getSettings().setAppCacheEnabled(true);
            descriptionView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            descriptionView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            descriptionView.getSettings().setUseWideViewPort(true);
            descriptionView.getSettings().setLoadWithOverviewMode(true);

            // The question html is wrapped into a full page by AppUtils with the "fill" style.
            String htmlData = AppUtils.wrapHtml(html, "fill");

            // This runs once the page has loaded. The three settings travel as one
            // comma-joined string, for example exactly=true, allow "a", deny "" gives "true,a,".
            descriptionView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.loadUrl("javascript:setExactlyAllowDeny(" + toJsString(exactly + "," + allowText + "," + denyText) + ")");
                }
            });
            // Loading with the asset folder as base URL lets relative links in the wrapped page
            // resolve to the app's bundled files.
            descriptionView.loadDataWithBaseURL("file:///android_asset/",
                    htmlData, "text/html", "UTF-8", null);

            Log.e("Fill:", "htmlData: " + htmlData);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // Built after the settings are parsed so the popup can load the note read in onCreate.
        setupPopup(v);

        nameView.setText(item.getName());
        nextButton.setOnClickListener(new SubmitClickListener(index));
        // The button starts dimmed and disabled; JsBridge enables it once the page reports that
        // the blanks have content.
        nextButton.getBackground().setAlpha(64);
        nextButton.setEnabled(false);
        return v;
    }

    /**
     * Resets the speaker icon only if it still shows playing, so a stop already made by a tap is
     * not animated twice.
     */
    private class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playing) {
                animateSpeaker(false);
                playing = false;
            }
        }
    }

    /**
     * Holds the page index handed to LectureActivity.openPage on the second press.
     */
    private class SubmitClickListener implements View.OnClickListener {
        int index;
        public SubmitClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(final View view) {
            // First press: hide the keyboard, disable the button and the page, then show a
            // checking label that gains a dot every 250 ms before runCheck asks the page to grade
            // the answers, about 750 ms after the press.
            if (!checking) {
                ((LectureActivity)getActivity()).hideKeyboard();
                disableNext();
                nextButton.setText("Đang kiểm tra");
                checking = true;
                descriptionView.clearFocus();
                descriptionView.setFocusable(false);
                descriptionView.setFocusableInTouchMode(false);
                // Page script locks every blank so answers cannot change while they are checked.
                descriptionView.loadUrl("javascript:disableAll()");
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
                                        runCheck();
                                    }
                                }, 250);
                            }
                        } , 250);
                    }
                }, 250);
            } else {
                // Second press: the button is disabled at once so repeated taps within the 250 ms
                // delay do not open the page twice.
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is left to move on once the screen has been left.
                        if (getActivity() == null) return;
                        ((LectureActivity)getActivity()).openPage(index);
                    }
                }, 250);
            }
        }
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so its completion listener is
     * called too; both listeners check playing, so the icon is reset only once.
     */
    private class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (playing) {
                animateSpeaker(false);
                playing = false;
            }
            return false;
        }
    }

    private static String toJsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Calls the check function that matches the markup built in onCreate; the page answers through
     * JsBridge.getResult.
     */
    private void runCheck() {
        if (hint) {
            descriptionView.loadUrl("javascript:checkFill()");
        } else {
            descriptionView.loadUrl("javascript:checkEdit()");
        }
    }

    /**
     * Methods called by page script; JavaScript interface calls arrive off the main thread, so
     * each one hands its view work to runOnUiThread.
     */
    public class JsBridge {
        private Activity activity;
        public JsBridge(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void getResult(boolean _correct) {
            // The verdict is stored at once, while the popup appears after a 250 ms delay.
            FillQuestionFragment.this.correct = _correct;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResultPopup();
                        }
                    });
                }
            }, 250);
        }

        @JavascriptInterface
        public void isEdited(final boolean isEdited) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isEdited) {
                                enableNext();
                            } else {
                                disableNext();
                            }
                        }
                    });
                }
            }, 50);
        }

        @JavascriptInterface
        public void isFilled(final boolean isFilled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFilled) {
                                enableNext();
                            } else {
                                disableNext();
                            }
                        }
                    });
                }
            }, 50);
        }

        @JavascriptInterface
        public void showText(final String text) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Fill:TEXT = ", text);
                        }
                    });
                }
            }, 50);
        }
    }

    /**
     * Starts the rotation and, 250 ms later, swaps the image so that playing shows the pause
     * picture and stopped shows the play picture.
     */
    public void animateSpeaker(boolean play) {
        Animation rotate = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation rotateReverse = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        if (!play) {
            speakerIcon.startAnimation(rotateReverse);
        } else {
            speakerIcon.startAnimation(rotate);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                speakerIcon.setImageResource(!play ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg);
            }
        }, 250);
    }

    /**
     * Does nothing if already enabled, so repeated reports from the page do not restart the tint
     * change.
     */
    public void enableNext() {
        if (!nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            nextButton.getBackground().setAlpha(255);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Mirror of enableNext: black tint and alpha 64 mark the button as unavailable.
     */
    public void disableNext() {
        if (nextButton.isEnabled()) {
            nextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            nextButton.getBackground().setAlpha(64);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Finds the result popup views and loads the item's note into the popup WebView once; the
     * popup starts hidden and showResultPopup shows it.
     */
    public void setupPopup(View v) {
        popupLayout = (FrameLayout)v.findViewById(R.id.popupLayout);
        maskView = v.findViewById(R.id.maskView);
        popupContent = (LinearLayout)v.findViewById(R.id.popupContent);
        popupTitle = (TextView)v.findViewById(R.id.popupTitle);
        popupDescView = (WebView)v.findViewById(R.id.popupDesc);
        popupIcon = (ImageView)v.findViewById(R.id.popupIcon);
        popupCloseButton = (ImageView)v.findViewById(R.id.popupCloseBtn);

        popupDescView.getSettings().setSupportZoom(false);
        popupDescView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        popupDescView.getSettings().setUseWideViewPort(true);
        popupDescView.getSettings().setLoadWithOverviewMode(true);

        String html = AppUtils.wrapNoteHtml(note);
        popupDescView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);

        // Closing hides only the popup and its mask; the next button keeps its state.
        popupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        popupDescView.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    private void showResultPopup() {
        try {
            // The feedback sound starts before points are set. A failure is only logged and the
            // popup still shows.
            AppUtils.playFeedbackSound(activity, correct);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Points are given for the attempt either way, while progress gets the points only for a
        // correct answer.
        LectureActivity lectureActivity = ((LectureActivity)activity);
        if (lectureActivity != null) {
            lectureActivity.addPoints(point);
            lectureActivity.addProgress(correct ? point : 0);
            lectureActivity.onPageChanged(index);
        }

        // Mask and popup are brought to the front of the layout so they cover the question page.
        maskView.bringToFront();
        popupLayout.bringToFront();

        // The note is shown only after a wrong answer, and only if the content had one.
        popupDescView.setVisibility(!correct && note != null ? View.VISIBLE : View.GONE);
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(correct ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(correct ? AppUtils.randomPraise() : AppUtils.randomEncouragement());
        popupTitle.setTextColor(correct ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(correct ? activity.getResources().getDrawable(AppUtils.randomSmileImage()) : activity.getResources().getDrawable(AppUtils.randomCryImage()));
        popupIcon.bringToFront();
        popupCloseButton.bringToFront();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Slides the popup in from one screen width to the right of its place to its resting
        // position over 200 ms.
        popupAnimation =
                new TranslateAnimation(width, 0, 0, 0);
        popupAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Half a second after the slide-in, the button is re-enabled with its continue
                // label; checking is already true, so the next press moves on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableNext();
                        nextButton.setText(R.string.cont);
                    }
                }, 500);
            }
        });
        popupAnimation.setDuration(200);
        popupAnimation.setFillAfter(false);
        popupAnimation.setFillBefore(true);
        popupLayout.startAnimation(popupAnimation);
        Log.e("Fill:", "showPopup yourResult "+width);
    }

    public interface FragmentInteractionListener {
    }

    /**
     * Stops any audio still playing from an earlier page, and requires the host to implement
     * FragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppUtils.stopAudio();
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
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
}
