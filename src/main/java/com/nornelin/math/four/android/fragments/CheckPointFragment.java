/*
 * Shows the result screen at a checkpoint: the score out of the maximum, a trophy sticker, and the
 * text of the highest answer tier the score reaches. newInstance packs the item, index and score
 * into the arguments. onCreate parses MaxPoint, IsCertificate and the Answers list from the item's
 * JSON content and sorts the tiers by minimum points, which onCreateView relies on when picking a
 * tier. The chosen tier's Unlocked flag decides whether the next button works and, on certificate
 * checkpoints, is passed to the host LectureActivity. The again button asks the host to reset the
 * lecture, and the next button asks it, after 250 ms, to open the page at the stored index.
 */
package com.nornelin.math.four.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.LectureActivity;
import com.nornelin.math.four.android.data.ItemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckPointFragment extends Fragment {

    private ItemInfo item;
    private int index;
    private int point;
    /**
     * Score tiers, sorted ascending by minPoint in onCreate. The list stays empty when the Answers
     * key is missing or parsing fails before it is read.
     */
    private ArrayList<Answer> answers;
    /**
     * Largest score the checkpoint offers, 0 when MaxPoint is absent.
     */
    private int maxPoint;
    private double grade;
    /**
     * A value of 1 marks a certificate checkpoint. Any other value, or a missing key, skips
     * submitCertificate.
     */
    private int certificate;
    private OnCheckPointInteractionListener listener;

    public CheckPointFragment() {

    }

    public static CheckPointFragment newInstance(ItemInfo item, int index, int point) {

        CheckPointFragment fragment = new CheckPointFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        args.putInt("Index", index);
        args.putInt("Point", point);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_check_point, container, false);

        ImageView checkPointImage = (ImageView) view.findViewById(R.id.checkPointImage);
        ImageView trophyView = (ImageView) view.findViewById(R.id.trophyImage);
        TextView checkPointName = (TextView) view.findViewById(R.id.checkPointName);
        TextView checkPointDescription = (TextView) view.findViewById(R.id.checkPointDescription);
        TextView checkPointPoint = (TextView) view.findViewById(R.id.checkPointPoint);
        Button checkPointAgain = (Button) view.findViewById(R.id.checkPointAgain);
        Button checkPointNext = (Button) view.findViewById(R.id.checkPointNext);

        int trophy;
        // Because the tiers are sorted ascending, the loop ends on the last tier whose minimum is
        // met; with minimums 0, 5 and 8 and a score of 6 it gives index 1. When no minimum is met,
        // index 0 is kept.
        int answerIndex = 0;

        // find out right index of answers
        for (int i = 0; i < answers.size(); i++) {

            if (point >= answers.get(i).getMinPoint()) {

                answerIndex = i;
            }
        }

        // pick the trophy level
        if (point == 0) {
            trophy = 0;
        } else {
            // A zero score gets trophy 0. Otherwise the trophy is the tier index plus one, so the
            // example above gives trophy 2.
            trophy = answerIndex + 1;
        }

        // With no answers, a blank tier stands in: no text, and locked.
        Answer answer = answers.isEmpty() ? new Answer() : answers.get(answerIndex);

        AppUtils.loadStickerImage(getActivity(), checkPointImage, trophy);

        // set text
        checkPointName.setText(item.getName());
        // Shows the score against the maximum, e.g. "6 / 10".
        checkPointPoint.setText(point + " / " + maxPoint);
        checkPointDescription.setText(answer.getText());

        checkPointAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // restart lecture
                ((LectureActivity) getActivity()).resetLecture();
            }
        });

        checkPointNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled at once so repeated taps cannot queue several openPage calls.
                view.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ((LectureActivity) getActivity()).openPage(CheckPointFragment.this.index);
                    }
                }, 250);
            }
        });

        // A locked tier disables the next button and dims it to alpha 64 with a black tint,
        // leaving only the again button to move on.
        if (!answer.getUnlocked()) {
            checkPointNext.setBackgroundTintList(getActivity().getResources().getColorStateList(R.color.black));
            checkPointNext.getBackground().setAlpha(64);
            checkPointNext.setEnabled(false);
        }

        ((LectureActivity) getActivity()).onPageChanged(this.index);

        if (certificate == 1) {

            ((LectureActivity) getActivity()).submitCertificate(answer.getUnlocked());
        }

        return view;
    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Audio from an earlier page stops when this page attaches, and a host without the
        // listener interface fails with a RuntimeException.
        AppUtils.stopAudio();

        if (context instanceof OnCheckPointInteractionListener) {
            listener = (OnCheckPointInteractionListener) context;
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
            point = getArguments().getInt("Point");
            answers = new ArrayList<>();
            Gson gson = new Gson();

            try {

                String data = item.getContent();

                // Content that fails to parse goes to the catch. answers then keeps the empty list
                // made above, and any field not yet read keeps its default of 0.
                JSONObject metaData = new JSONObject(data);

                maxPoint = metaData.has("MaxPoint") ? metaData.getInt("MaxPoint") : 0;
                certificate = metaData.has("IsCertificate") ? metaData.getInt("IsCertificate") : 0;
                // Gson fills Answer's private fields from the JSON keys MinPoint, Unlocked and
                // Description.
                answers = gson.fromJson(metaData.getString("Answers"), new TypeToken<List<Answer>>() {
                }.getType());

                Log.e("CheckPointFragment", maxPoint + "ans = " + answers.size());

                Log.e("CheckPointFragment", "getMetaData = " + metaData.getString("Answers"));

            } catch (JSONException e) {

                e.printStackTrace();
            }

            // Subtracting in this order sorts ascending by minPoint, which lets onCreateView take
            // the last tier that matches.
            Collections.sort(answers, new Comparator<Answer>() {
                @Override
                public int compare(Answer answerA, Answer answerB) {

                    return answerA.getMinPoint() - answerB.getMinPoint();
                }
            });

            // Scales the score to the range 0 to 3 and rounds up, e.g. 7 of 10 gives ceil(2.1) =
            // 3, and 0 points gives 0.
            grade = Math.ceil(point * 3.0f / maxPoint);
            AppUtils.printMessage("grade = " + grade);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * One score tier, filled by Gson: the minimum points needed to reach it, whether it unlocks
     * moving on, and the text shown for it.
     */
    private class Answer {

        @SerializedName("MinPoint")
        private int minPoint;
        @SerializedName("Unlocked")
        private boolean unlocked;
        @SerializedName("Description")
        private String text;

        public int getMinPoint() {
            return minPoint;
        }

        public boolean getUnlocked() {
            return unlocked;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Has no methods, so it only requires the host activity to declare it.
     */
    public interface OnCheckPointInteractionListener {

    }
}
