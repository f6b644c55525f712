/*
 * Builds ParentsActivity, types a birth year digit by digit on its T9 keypad and walks through two
 * dialogs, checking that a child's age finishes the activity with RESULT_CANCELED. The main looper
 * is idled after each step, so the dialog posted by the previous click exists before
 * `ShadowDialog.getLatestDialog` fetches it.
 */
package com.nornelin.math.four.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.nornelin.math.four.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The parents' age gate refusing a child (the adult's way through it is in StartTest). */
@RunWith(RobolectricTestRunner.class)
public class ParentsActivityTest {
    /**
     * Indexed by digit value, so that KEYS[d] is the key for digit d. The order must stay 0
     * through 9.
     */
    private static final int[] KEYS = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3,
            R.id.t9_key_4, R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};

    /** Types a birth year on the keyboard, confirms it, and answers the next dialog with the given button. */
    private ParentsActivity enterBirthYear(int age, int answer) {
        ParentsActivity activity = Robolectric.buildActivity(ParentsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ParentsActivity.class)).setup().get();
        // The year is computed from the current calendar year, so the typed age stays the same
        // whenever the test runs. An age of 10 types the four digits of the year ten below the
        // current one.
        for (char digit : String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - age).toCharArray()) {
            // `digit - '0'` turns the character '0'..'9' into the index 0..9.
            activity.findViewById(KEYS[digit - '0']).performClick();
        }
        // This idle lets the confirmation dialog appear after the last digit; its positive button
        // is pressed next.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This idle lets the dialog that follows the confirmation appear, so the given answer
        // button is pressed on it and not on the confirmation.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        // The last idle lets the answer be handled, so `isFinishing` and the result code are set
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test public void aChildsBirthYearClosesTheGateCancelled() {
        ParentsActivity activity = enterBirthYear(10, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
