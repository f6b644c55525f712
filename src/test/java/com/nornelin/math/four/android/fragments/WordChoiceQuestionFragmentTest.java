/*
 * Tests lecture 1003's word-choice page. Words are tapped inside questionContent with Pages.tap,
 * then Next, the popup and the points are checked. The last test swaps in a page built from an
 * item whose content is null.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ItemInfo;

import org.junit.Test;

/** Lecture 1003's second page: pick the round tens in two rows (20, 50 | 70, 90; 2 points). */
public class WordChoiceQuestionFragmentTest extends Pages {

    private void pick(String... words) {
        for (String word : words) tap(view(R.id.questionContent), word);
    }

    @Test public void pickingExactlyTheMarkedWordsIsRight() throws Exception {
        open(1003, 1);
        pick("20", "50", "70", "90");
        check(R.id.wcqNextButton, true, 2, 2);
        assertTrue(page() instanceof WordOrderFragment);
    }

    @Test public void anUnmarkedWordTooIsWrong() throws Exception {
        open(1003, 1);
        // The four marked words plus "34" earn 0 of 2: one extra word loses all of the page's
        // points.
        pick("20", "34", "50", "70", "90");
        check(R.id.wcqNextButton, false, 0, 2);
    }

    @Test public void unpickingTheOnlyWordTurnsNextOff() throws Exception {
        open(1003, 1);
        // Any pick turns Next on, right or not, and tapping the same word again unpicks it.
        pick("77");
        assertTrue(view(R.id.wcqNextButton).isEnabled());
        pick("77");
        assertFalse(view(R.id.wcqNextButton).isEnabled());
    }

    @Test public void aPageWithoutContentShowsNoWords() throws Exception {
        open(1003, 1);
        ItemInfo item = (ItemInfo) page().getArguments().getSerializable("Item");
        item.setContent(null);
        lecture.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_layout, WordChoiceQuestionFragment.newInstance(item, 1)).commitNow();
        assertEquals(0, ((ViewGroup) view(R.id.questionContent)).getChildCount());
        assertFalse(view(R.id.wcqNextButton).isEnabled());
    }
}
