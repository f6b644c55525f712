/*
 * Opens the fifth page of lecture 1001 and swaps in a check point built from content with a
 * maximum of 5 points and no answers. It then checks the score line, the empty tier text and the
 * disabled Next.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ItemInfo;

import org.junit.Test;

/** Lecture 1001's fifth page, the check point, with tiers missing from its data. */
public class CheckPointFragmentTest extends Pages {

    @Test public void aCheckPointWithoutAnswersShowsThePointsAndNoTier() throws Exception {
        open(1001, 4);
        ItemInfo item = (ItemInfo) page().getArguments().getSerializable("Item");
        item.setContent("{\"MaxPoint\": 5, \"IsCertificate\": 0}");
        // commitNow runs the replacement at once, so the new fragment's views exist for the
        // asserts that follow.
        lecture.getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, CheckPointFragment.newInstance(item, 4, 0)).commitNow();
        assertEquals("0 / 5", ((TextView) view(R.id.checkPointPoint)).getText().toString());
        assertEquals("", ((TextView) view(R.id.checkPointDescription)).getText().toString());
        assertFalse(view(R.id.checkPointNext).isEnabled());
    }
}
