/*
 * Shows an inflated numeric keypad that collects a four-digit year into ageField and then runs a
 * chain of confirmation dialogs. Digit keys append their text. The press that brings the field to
 * four characters opens showAgeDialog, whose confirm button checks the age and leads to either
 * showLoginDialog or showParentsOnlyDialog, while change or cancel clears the field. Every dialog
 * is built on, and finishes through, the ParentsActivity passed to setActivity, so that call must
 * come before any key is pressed.
 */
package com.nornelin.math.four.android.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.ParentsActivity;

import java.util.Calendar;

public class KeyboardView extends FrameLayout implements View.OnClickListener {
    private ParentsActivity parentsActivity;
    private EditText ageField;

    public KeyboardView(Context context) {
        super(context);
        setup();
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * All three constructors end here, so the keypad layout is inflated into this frame and its
     * keys are bound whichever constructor the framework uses.
     */
    private void setup() {
        inflate(getContext(), R.layout.keyboard, this);
        bindKeys();
    }

    /**
     * Every listed key shares this view's onClick. Each id must exist in the inflated layout, or
     * findView returns null and setting the listener throws.
     */
    private void bindKeys() {
        ageField = findView(R.id.age_field);

        findView(R.id.t9_key_0).setOnClickListener(this);
        findView(R.id.t9_key_1).setOnClickListener(this);
        findView(R.id.t9_key_2).setOnClickListener(this);
        findView(R.id.t9_key_3).setOnClickListener(this);
        findView(R.id.t9_key_4).setOnClickListener(this);
        findView(R.id.t9_key_5).setOnClickListener(this);
        findView(R.id.t9_key_6).setOnClickListener(this);
        findView(R.id.t9_key_7).setOnClickListener(this);
        findView(R.id.t9_key_8).setOnClickListener(this);
        findView(R.id.t9_key_9).setOnClickListener(this);

        findView(R.id.t9_key_clear).setOnClickListener(this);
        findView(R.id.t9_key_backspace).setOnClickListener(this);
    }

    /**
     * The unchecked cast lets callers assign the result to any View subtype, and a wrong type
     * throws ClassCastException at the assignment.
     */
    protected <T extends View> T findView(int id) {
        return (T) super.findViewById(id);
    }

    /**
     * Its only button closes the activity through closeWithAnimation.
     */
    public void showParentsOnlyDialog()
    {
        new AlertDialog.Builder(parentsActivity).setTitle("").setMessage("Rất tiếc, chỉ dành cho cha mẹ.")
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                parentsActivity.closeWithAnimation();
            }
        }).show();
    }

    /**
     * The positive button finishes with the age result, and the negative button finishes with the
     * login result.
     */
    public void showLoginDialog() {
        new AlertDialog.Builder(parentsActivity).setTitle("Cám ơn đã xác nhận").setMessage("Giờ bạn có thể vào học luôn hoặc đăng nhập.")
                .setPositiveButton("VÀO HỌC LUÔN", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                parentsActivity.finishWithAgeResult();
            }
        }).setNegativeButton("ĐĂNG NHẬP", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                parentsActivity.finishWithLoginResult();
            }
        }).show();
    }

    public void showAgeDialog(final int age) {
        new AlertDialog.Builder(parentsActivity).setTitle("Vui lòng xác nhận tuổi của cha/mẹ để tiếp tục")
                .setMessage("Bạn nói bạn sinh năm " + age + ", đúng không?")
                .setNegativeButton("THAY ĐỔI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing lets the user type four fresh digits, since the dialog opens
                        // only when the length reaches four.
                        ageField.setText(null);
                    }
                })
                .setPositiveButton("XÁC NHẬN", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // acting-like setting ages from 18 to 100
                        int yearNow = Calendar.getInstance().get(Calendar.YEAR);
                        // Passes only when the difference is 19 to 99. A current year minus entry
                        // of 18 or 100 shows the parents-only dialog, while 40 leads to the login
                        // dialog.
                        if (yearNow - age > 18 && yearNow - age < 100) {
                            showLoginDialog();
                        } else {
                            showParentsOnlyDialog();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ageField.setText(null);
                    }
                })
                .show();
    }

    public String getInputText() {
        return ageField.getText().toString();
    }

    @Override
    public void onClick(View view) {
        // Only views tagged "number_button" count as digits. Backspace and clear fall through to
        // the switch by their ids.
        if (view.getTag() != null && "number_button".equals(view.getTag())) {
            TextView button = (TextView) view;
            ageField.append(button.getText());
            Editable ed = ageField.getText();
            // Only the press that makes the length exactly four opens the dialog, and a fifth
            // digit lengthens the field without one. parseInt relies on the keys supplying digits
            // only.
            if (ed.length() == 4) {
                showAgeDialog(Integer.parseInt(ed.toString()));
            }
        } else {
            switch (view.getId()) {
                case R.id.t9_key_backspace:
                    Editable ed = ageField.getText();
                    int len = ed.length();
                    // This guard keeps backspace on an empty field from deleting a negative range.
                    if (len > 0) {
                        ed.delete(len - 1, len);
                    }
                    break;
                case R.id.t9_key_clear:
                    ageField.setText(null);
                    break;
            }
        }
    }

    public void setActivity(ParentsActivity activity) {
        this.parentsActivity = activity;
    }
}
