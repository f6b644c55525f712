/*
 * Tests lecture 1003's word-order page. order taps each space-separated word as a tile in
 * flowSource, which moves it to flowTarget, and check then reads the popup and the points. ask
 * replaces the page with one built from the same item but other content, so tile counts and
 * repeated words can be tested.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ItemInfo;

import org.junit.Test;

/** Lecture 1003's third page: put "Tổng của 3 và 5 là 8" in order (1 point). */
public class WordOrderFragmentTest extends Pages {

    private void order(String sentence) {
        // Tiles are found by exact text, so "Tổng của 3 và 5 là 8" gives 7 taps.
        for (String word : sentence.split(" ")) tap(view(R.id.flowSource), word);
    }

    /** The page as LectureActivity shows it, with other question data (null: none). */
    private void ask(String content) {
        ItemInfo item = (ItemInfo) page().getArguments().getSerializable("Item");
        item.setContent(content);
        lecture.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_layout, WordOrderFragment.newInstance(item, 2)).commitNow();
    }

    private int tiles() {
        return ((ViewGroup) view(R.id.flowSource)).getChildCount();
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
        // Tapping a placed tile in flowTarget sends it back to flowSource and turns Next off
        // again.
        tap(view(R.id.flowTarget), "là");
        assertFalse(view(R.id.woNextBtn).isEnabled());
        assertNotNull(find(view(R.id.flowSource), "là"));
    }

    @Test public void eachAnswersWordsAreTilesOnce() throws Exception {
        open(1003, 2);
        ask("{\"Point\": 1, \"Answers\": [{\"Description\": \"Tổng của\"}, {\"Description\": \"3 và 5\"}]}");
        // Tiles come from splitting each answer's description: "Tổng của" gives 2 and "3 và 5"
        // gives 3, so 5 in all.
        assertEquals(5, tiles());
    }

    @Test public void aPageWithoutQuestionDataShowsNoTiles() throws Exception {
        open(1003, 2);
        ask(null);
        assertEquals(0, tiles());
        // Both a null content and the JSON text "null" give a page with no tiles.
        ask("null");
        assertEquals(0, tiles());
    }

    @Test public void takingBackTheLaterOfTwoSameWordsKeepsTheOrder() throws Exception {
        open(1003, 2);
        ask("{\"Point\": 1, \"Answers\": [{\"Description\": \"3 và 3\"}]}");
        // flowTarget then holds 3, và, 3. Clicking child 2 returns the later 3, and tapping "3"
        // again must rebuild the same right order.
        order("3 và 3");
        ((ViewGroup) view(R.id.flowTarget)).getChildAt(2).performClick();
        order("3");
        check(R.id.woNextBtn, true, 1, 1);
    }
}
