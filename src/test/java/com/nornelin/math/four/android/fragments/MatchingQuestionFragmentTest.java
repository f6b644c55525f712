/*
 * Drives the matching page of lecture 1002 by taking the word shown above the grid and either
 * dropping it on a sum's cell or tapping that cell's picture, three times. It then checks scoring,
 * taking a word back and a question without answers. SUMS and RESULTS are index-aligned, so
 * RESULTS.get(i) belongs under SUMS.get(i). word, cell and drop read the screen afresh on each
 * call, because the shown word changes after every placement.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ItemInfo;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;

import java.util.Arrays;
import java.util.List;

/** Lecture 1002's third page: put each result under its sum (50, 70, 30; 2 points). */
public class MatchingQuestionFragmentTest extends Pages {
    private static final List<String> SUMS = Arrays.asList("20 + 30", "40 + 30", "90 - 60");
    private static final List<String> RESULTS = Arrays.asList("50", "70", "30");

    private String word() {
        return ((TextView) view(R.id.questionText)).getText().toString();
    }

    /** The grid cell of the sum at the given index in SUMS. */
    private View cell(int sum) {
        ViewGroup grid = (ViewGroup) view(R.id.matchingGridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.matchingGridText)).getText().toString().equals(SUMS.get(sum))) return cell;
        }
        // Fails the test, naming the sum, when no cell shows it.
        throw new AssertionError(SUMS.get(sum));
    }

    /** The user holds the shown word, drags it over the grid and lets go on the cell. */
    private void drop(View cell) {
        // A touch down on the shown word starts the drag; the cell then gets the started and drop
        // events a real drag would deliver, with a plain-text clip description.
        view(R.id.questionText).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ClipDescription text = new ClipDescription("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            cell.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setClipDescription(text).build());
        }
    }

    /** Drags the shown word onto its own sum's cell (shift 0) or the next one's, or taps that cell's picture. */
    private void place(int shift, boolean drag) throws Exception {
        for (int n = 0; n < 3; n++) {
            // Shift 0 picks the word's own sum and shift 1 the next one, wrapping around: 30 is at
            // index 2, and (2 + 1) % 3 = 0 puts it under 20 + 30, so every word lands wrong.
            View cell = cell((RESULTS.indexOf(word()) + shift) % 3);
            if (drag) drop(cell);
            else cell.findViewById(R.id.matchingGridImage).performClick();
            idle(100);
        }
    }

    @Test public void droppingEachResultOnItsSumEarnsThePoints() throws Exception {
        open(1002, 2);
        place(0, true);
        check(R.id.mqNextButton, true, 2, 2);
        assertTrue(page() instanceof CheckPointFragment);
    }

    @Test public void resultsUnderOtherSumsAreWrong() throws Exception {
        open(1002, 2);
        place(1, false);
        check(R.id.mqNextButton, false, 0, 2);
    }

    @Test public void tappingAFilledCellGivesItsWordBackAndTurnsNextOff() throws Exception {
        open(1002, 2);
        place(0, false);
        assertTrue(view(R.id.mqNextButton).isEnabled());
        // Cell 1 is 40 + 30, so tapping it gives back 70, which becomes the shown word again.
        cell(1).findViewById(R.id.matchingGridImage).performClick();
        assertFalse(view(R.id.mqNextButton).isEnabled());
        assertEquals("70", word());
    }

    @Test public void aQuestionWithoutAnswersShowsAnEmptyGrid() throws Exception {
        open(1002, 2);
        ItemInfo item = (ItemInfo) page().getArguments().getSerializable("Item");
        item.setContent("{\"Type\": \"Matching\", \"Point\": 2}");
        lecture.getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, MatchingQuestionFragment.newInstance(item, 2)).commitNow();
        assertEquals(0, ((ViewGroup) view(R.id.matchingGridView)).getChildCount());
        // With no answers, the word line is left empty.
        assertEquals("", word());
    }
}
