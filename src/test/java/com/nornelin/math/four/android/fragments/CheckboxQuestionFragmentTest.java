/*
 * Drives the check-box question page by tapping tiles by their text, and checks scoring, the
 * enabling of Next and a one-answer layout. Scoring is all or nothing: ticking only one of the two
 * right answers earns 0 of 2.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ItemInfo;

import org.junit.Test;

/** Lecture 1001's fourth page: pick every even number (124 and 2 010; 2 points). */
public class CheckboxQuestionFragmentTest extends Pages {

    @Test public void allTheRightChoicesEarnThePoints() throws Exception {
        open(1001, 3);
        tap(view(R.id.cbContent), "124");
        tap(view(R.id.cbContent), "2 010");
        check(R.id.cbqNextButton, true, 2, 2);
        assertTrue(page() instanceof CheckPointFragment);
    }

    @Test public void missingOneRightChoiceIsWrong() throws Exception {
        open(1001, 3);
        tap(view(R.id.cbContent), "124");
        check(R.id.cbqNextButton, false, 0, 2);
    }

    @Test public void untickingTheLastChoiceTurnsNextOff() throws Exception {
        open(1001, 3);
        // 357 is a wrong answer, yet any ticked tile enables Next; a second tap on the same tile
        // unticks it.
        tap(view(R.id.cbContent), "357");
        assertTrue(view(R.id.cbqNextButton).isEnabled());
        tap(view(R.id.cbContent), "357");
        assertFalse(view(R.id.cbqNextButton).isEnabled());
    }

    @Test public void aQuestionWithOneAnswerShowsOneTile() throws Exception {
        open(1001, 3);
        // The open page's own argument item is given new content, and a fresh fragment built from
        // it replaces the page.
        ItemInfo item = (ItemInfo) page().getArguments().getSerializable("Item");
        item.setContent("{\"Type\": \"Checkboxes\", \"Point\": 1, \"Answers\": [{\"Description\": \"<p>124</p>\", \"IsCorrect\": true}]}");
        lecture.getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, CheckboxQuestionFragment.newInstance(item, 3)).commitNow();
        // The tiles sit in the first child of cbContent, so one answer gives exactly one tile
        // there.
        assertEquals(1, ((ViewGroup) ((ViewGroup) view(R.id.cbContent)).getChildAt(0)).getChildCount());
        tap(view(R.id.cbContent), "124");
        assertTrue(view(R.id.cbqNextButton).isEnabled());
    }
}
