/*
 * Tests the score board WalletActivity for course 13 against the stub server, signed in as the
 * seeded user through VideoActivityTest's helpers before every test. The ranking test earns the
 * user one point by watching a lecture video. It then registers ten more users with raw requests
 * and gives each a higher score, so the user falls out of the top ten and is appended after it.
 * The expiry test saves a token with a past expiry date and checks that the board sends a
 * restarted process back to FirstActivity.
 */
package com.nornelin.math.four.android.activities;

import static com.nornelin.math.four.android.activities.Screens.*;
import static com.nornelin.math.four.android.activities.VideoActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The score board as MainActivity opens it, for the seeded user. */
@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {
    @Before public void start() throws Exception {
        StubServer.start();
        // Cleared so that signedIn signs in afresh instead of keeping a token from an earlier
        // test.
        Globals.token = null;
        signedIn();
    }

    @After public void stop() {
        StubServer.stop();
    }

    private static WalletActivity board() {
        return Robolectric.buildActivity(WalletActivity.class,
                new Intent(Globals.instance, WalletActivity.class).putExtra("courseId", 13)).setup().get();
    }

    /** Row texts: rank, name, points, and "*" when the row is highlighted as the user's. */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The user's own row differs only by its popupNoteColor background; the cast assumes every
        // row's background is a plain colour.
        boolean own = ((ColorDrawable) row.getBackground()).getColor() == Globals.instance.getColor(R.color.popupNoteColor);
        return ((TextView) row.findViewById(R.id.score_board_item_order)).getText() + " "
                + ((TextView) row.findViewById(R.id.score_board_item_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.score_board_item_point)).getText() + (own ? " *" : "");
    }

    private static ListView rows(WalletActivity board, int count) throws InterruptedException {
        ListView list = board.findViewById(R.id.score_board_list);
        // Waits for exactly count rows, so an earlier, shorter list cannot satisfy it.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    @Test public void theRankingShowsTheUsersRowAndAppendsItBelowTheTopTen() throws Exception {
        watchLectureVideo(); // 1 point; its report reloads the user's wallets
        assertEquals("1 Nguyễn Minh An 1 điểm *", row(rows(board(), 1), 0));
        for (int i = 1; i <= 10; i++) {
            // The regex pulls the Message value out of the register reply; the next request sends
            // it as that user's token.
            String token = send(Request.Method.POST, "https://apis.site.example/v1/account/register?UserName=ban" + i
                    + "&Password=matkhau" + i + "&Name=Ban" + i).replaceAll(".*\"Message\":\"([^\"]+)\".*", "$1");
            // Bani scores 10 + i points under key 1001, from 11 for Ban1 up to 20 for Ban10, all
            // above the user's 1.
            send(Request.Method.POST, "https://apis.courses.example/v1/courses/usercourse?courseId=13&type=Point&key=1001&value="
                    + (10 + i) + "&token=" + token);
        }
        ListView list = rows(board(), 11);
        // Eleven rows: the top ten by points, from Ban10 with 20 down to Ban1 with 11, then the
        // user's row with "..." in place of a rank.
        assertEquals("1 Ban10 20 điểm", row(list, 0));
        assertEquals("10 Ban1 11 điểm", row(list, 9));
        assertEquals("... Nguyễn Minh An 1 điểm *", row(list, 10));
    }

    @Test public void anExpiredSavedTokenOpensFirstActivityOnce() throws Exception {
        // An expiry date in the past makes the saved token expired.
        Globals.token.expires = "2000-01-01T00:00:00";
        Globals.saveToken();
        // Waits for the save to reach the file before the in-memory state is dropped.
        waitUntil(() -> file("token_math_four.json").contains("2000-01-01"));
        Globals.profile = null; // a restarted process
        Globals.token = null;
        WalletActivity board = board();
        assertEquals(FirstActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(board).getNextStartedActivity());
        assertTrue(board.isFinishing());
        // The expired token's file is emptied.
        assertEquals("", file("token_math_four.json"));
    }
}
