package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.nornelin.math.four.android.R;

import org.junit.Test;

/** Lecture 1001's third page: which number is largest (2 points, the second answer). */
public class ChoicesQuestionFragmentTest extends Pages {

    private ViewGroup tiles() {
        return (ViewGroup) ((ViewGroup) view(R.id.cqContent)).getChildAt(0);
    }

    @Test public void theRightChoiceEarnsThePoints() throws Exception {
        open(1001, 2);
        tiles().getChildAt(1).performClick();
        check(R.id.cqNextButton, true, 2, 2);
        assertTrue(page() instanceof CheckboxQuestionFragment);
    }

    @Test public void aWrongChoiceShowsTheNoteAndEarnsNothing() throws Exception {
        open(1001, 2);
        tiles().getChildAt(1).performClick();
        tiles().getChildAt(3).performClick();
        check(R.id.cqNextButton, false, 0, 2);
    }

    @Test public void nextStaysOffUntilAChoiceIsMade() throws Exception {
        open(1001, 2);
        assertFalse(view(R.id.cqNextButton).isEnabled());
        tiles().getChildAt(0).performClick();
        assertTrue(view(R.id.cqNextButton).isEnabled());
    }
}
