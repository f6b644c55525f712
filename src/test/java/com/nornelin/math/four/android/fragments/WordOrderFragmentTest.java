package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import com.nornelin.math.four.android.R;

import org.junit.Test;

/** Lecture 1003's third page: put "Tổng của 3 và 5 là 8" in order (1 point). */
public class WordOrderFragmentTest extends Pages {

    private void order(String sentence) {
        for (String word : sentence.split(" ")) tap(view(R.id.flowSource), word);
    }

    @Test public void theRightOrderEarnsThePoint() throws Exception {
        open(1003, 2);
        order("Tổng của 3 và 5 là 8");
        check(R.id.woNextBtn, true, 1, 1);
        assertTrue(page() instanceof ConversationFragment);
    }

    @Test public void anotherOrderIsWrong() throws Exception {
        open(1003, 2);
        order("Tổng của 5 và 3 là 8");
        check(R.id.woNextBtn, false, 0, 1);
    }

    @Test public void takingAWordBackTurnsNextOff() throws Exception {
        open(1003, 2);
        order("Tổng của 3 và 5 là 8");
        assertTrue(view(R.id.woNextBtn).isEnabled());
        tap(view(R.id.flowTarget), "là");
        assertFalse(view(R.id.woNextBtn).isEnabled());
        assertNotNull(find(view(R.id.flowSource), "là"));
    }
}
