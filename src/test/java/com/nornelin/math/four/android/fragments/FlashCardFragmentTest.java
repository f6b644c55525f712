/*
 * Checks that a flash card page removed while its Next is still pending adds no points to the
 * total.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import com.nornelin.math.four.android.R;

import org.junit.Test;

/** Lecture 1001's second page: a flash card (1 point) whose Next turns on after 2 s. */
public class FlashCardFragmentTest extends Pages {

    @Test public void leavingRightAfterNextReportsNothing() throws Exception {
        open(1001, 1);
        idle(1100);
        FlashCardFragment card = page();
        view(R.id.fcNextButton).performClick();
        // The page goes away within Next's 250 ms, as it does when the lecture is left.
        lecture.getSupportFragmentManager().beginTransaction().remove(card).commitNow();
        // Idling past Next's delay lets the pending step run after the page is already gone.
        idle(500);
        assertEquals(0, points("pointsTotal"));
    }
}
