/*
 * Opens the multiple-choice page of lecture 1001, clicks answer tiles by position, and checks
 * scoring, the enabling of Next and a one-answer layout. A right pick moves on to the check-box
 * question page.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ItemInfo;

import org.junit.Test;

/** Lecture 1001's third page: which number is largest (2 points, the second answer). */
public class ChoicesQuestionFragmentTest extends Pages {

    private ViewGroup tiles() {
        // The answer tiles are the children of cqContent's first child, in answer order.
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
        // Only the last click counts: the right tile picked first is replaced by the fourth, which
        // is wrong, so nothing is earned.
        tiles().getChildAt(3).performClick();
        check(R.id.cqNextButton, false, 0, 2);
    }

    @Test public void nextStaysOffUntilAChoiceIsMade() throws Exception {
        open(1001, 2);
        assertFalse(view(R.id.cqNextButton).isEnabled());
        tiles().getChildAt(0).performClick();
        assertTrue(view(R.id.cqNextButton).isEnabled());
    }

    @Test public void aQuestionWithOneAnswerShowsOneTile() throws Exception {
        open(1001, 2);
        // The new content leaves one right answer, so the grid holds a single tile and clicking it
        // enables Next.
        ItemInfo item = (ItemInfo) page().getArguments().getSerializable("Item");
        item.setContent("{\"Type\": \"Choices\", \"Point\": 1, \"Answers\": [{\"Description\": \"<p>102 345</p>\", \"IsCorrect\": true}]}");
        lecture.getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, ChoicesQuestionFragment.newInstance(item, 2)).commitNow();
        assertEquals(1, tiles().getChildCount());
        tiles().getChildAt(0).performClick();
        assertTrue(view(R.id.cqNextButton).isEnabled());
    }
}
