/*
 * Opens the dialogue page of lecture 1003 and fills its blanks by tapping word-bank entries. It
 * checks scoring, the return of a word when its blank is emptied, the stopping of play-all and a
 * dialogue with no blanks. The order of taps decides which blank each word lands in, so swapping
 * the words makes the answer wrong.
 */
package com.nornelin.math.four.android.fragments;

import static org.junit.Assert.*;

import android.view.View;

import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ItemInfo;

import org.junit.Test;

/** Lecture 1003's fourth page: fill the dialogue's blanks from the word bank (42, 32; 2 points). */
public class ConversationFragmentTest extends Pages {

    private void fill(String... words) {
        // Each tap places the word into the next empty blank, in the order given.
        for (String word : words) tap(view(R.id.choiceList), word);
    }

    @Test public void theRightWordsInTheBlanksEarnThePoints() throws Exception {
        open(1003, 3);
        assertTrue(texts(view(R.id.conversationList)).contains("Minh"));
        fill("42", "32");
        idle(100);
        check(R.id.cNextButton, true, 2, 2);
        assertTrue(page() instanceof CheckPointFragment);
    }

    @Test public void swappedWordsAreWrong() throws Exception {
        open(1003, 3);
        fill("32", "42");
        idle(100);
        check(R.id.cNextButton, false, 0, 2);
    }

    @Test public void emptyingABlankGivesItsWordBackAndHidesNext() throws Exception {
        open(1003, 3);
        fill("42", "32");
        idle(100);
        assertEquals(View.VISIBLE, view(R.id.cNextButton).getVisibility());
        // Tapping the word in the dialogue empties its blank and puts the word back in the bank;
        // Next is then hidden rather than only disabled.
        tap(view(R.id.conversationList), "32");
        assertEquals(View.GONE, view(R.id.cNextButton).getVisibility());
        assertNotNull(find(view(R.id.choiceList), "32"));
    }

    @Test public void stoppingPlayAllPlaysNoFurtherAnswer() throws Exception {
        open(1003, 3);
        view(R.id.playConversation).performClick();
        // The second click stops what the first one started.
        view(R.id.playConversation).performClick();
        idle(3000);
        // Reads the private field by name, so renaming it breaks this test; 0 shows that play-all
        // went on to no further answer during the three seconds.
        java.lang.reflect.Field current = ConversationFragment.class.getDeclaredField("currentAnswer");
        current.setAccessible(true);
        assertEquals(0, current.getInt(page()));
    }

    @Test public void aDialogueWithoutBlanksShowsAndPlays() throws Exception {
        open(1003, 3);
        ItemInfo item = (ItemInfo) page().getArguments().getSerializable("Item");
        item.setContent("{\"Point\": 0, \"Answers\": [{\"Name\": \"Lan\", \"Description\": \"Xin chào!\", \"AudioUrl\": \"/data/13/audio/tone.wav\"}]}");
        lecture.getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, ConversationFragment.newInstance(item, 3)).commitNow();
        assertTrue(texts(view(R.id.conversationList)).contains("Xin chào!"));
        view(R.id.playConversation).performClick();
        // No assertion follows: the test passes as long as playing the one line for a second
        // throws nothing.
        idle(1000);
    }
}
