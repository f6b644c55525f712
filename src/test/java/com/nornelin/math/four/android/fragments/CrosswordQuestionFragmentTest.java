/*
 * Opens the letter-tile page of lecture 1002 and spells words by tapping source tiles one
 * character at a time. It checks scoring, that the same letters in another order are wrong, and
 * that taking a letter back empties its blank and disables Next.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.nornelin.math.four.android.R;

import org.junit.Test;

/** Lecture 1002's second page: spell "nghìn" from the letter tiles (1 point). */
public class CrosswordQuestionFragmentTest extends Pages {

    private void spell(String word) {
        for (char c : word.toCharArray()) tap(view(R.id.crossSourceLayout), String.valueOf(c));
    }

    @Test public void theRightWordEarnsThePoint() throws Exception {
        open(1002, 1);
        spell("nghìn");
        check(R.id.crossNextBtn, true, 1, 1);
        assertTrue(page() instanceof MatchingQuestionFragment);
    }

    @Test public void lettersInAnotherOrderAreWrong() throws Exception {
        open(1002, 1);
        spell("hgnìn");
        check(R.id.crossNextBtn, false, 0, 1);
    }

    @Test public void takingTheOnlyLetterBackTurnsNextOff() throws Exception {
        open(1002, 1);
        spell("g");
        // The blanks are the children of crossTargetLayout's first child, and the first one holds
        // the g just tapped.
        ViewGroup blanks = (ViewGroup) ((ViewGroup) view(R.id.crossTargetLayout)).getChildAt(0);
        assertTrue(view(R.id.crossNextBtn).isEnabled());
        blanks.getChildAt(0).performClick();
        assertFalse(view(R.id.crossNextBtn).isEnabled());
        assertEquals("", Pages.texts(blanks).trim());
    }
}
