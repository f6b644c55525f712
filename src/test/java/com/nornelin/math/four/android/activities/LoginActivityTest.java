/*
 * Covers the sign-in screen against StubServer. A good password returns OK and writes the token
 * and profile files. A wrong password shows the server's message as a toast. A Google sign-in
 * through the test account opens ProfileActivity because the profile has no name. A login answered
 * with a 200 and an empty Message gives the form back. Token and profile are cleared before each
 * test, so whatever is set afterwards comes only from the login. After each test the Google test
 * account is reset and the shared request queue is stopped, since one test replaces it.
 */
package com.nornelin.math.four.android.activities;

import static com.nornelin.math.four.android.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before public void start() throws Exception {
        StubServer.start();
        Globals.token = null;
        Globals.profile = null;
    }

    @After public void stop() {
        GoogleSignInApi.setTestAccount(null);
        Globals.requestQueue.stop();
        StubServer.stop();
    }

    @Test public void aGoodPasswordLogsInAndKeepsTheCompleteProfile() throws Exception {
        LoginActivity login = login();
        signIn(login, "hocsinh", "matkhau123");
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A password login returns an empty userType extra.
        assertEquals("", shadowOf(login).getResultIntent().getStringExtra("userType"));
        assertEquals(1, Globals.token.getUserId());
        assertEquals("Nguyễn Minh An", Globals.profile.getName());
        // The files are written in the background, so the test waits on their contents instead of
        // reading them once.
        waitUntil(() -> file("token_math_four.json").contains(Globals.token.getMessage()));
        waitUntil(() -> file("profile_math_four.json").contains("\"Birthday\":\"2014-05-20T00:00:00\""));
    }

    @Test public void aWrongPasswordShowsTheServersMessageAndStays() throws Exception {
        LoginActivity login = login();
        signIn(login, "hocsinh", "sai-mat-khau");
        waitUntil(() -> toastText() != null);
        assertEquals("Tên đăng nhập hoặc mật khẩu không đúng.", toastText());
        assertFalse(login.isFinishing());
        assertNull(Globals.token);
    }

    @Test public void googleSignInLogsInWithTheAccountsTokenAndAsksForTheMissingProfile() throws Exception {
        // The test account supplies an id, an email and the token that the login sends.
        GoogleSignInApi.setTestAccount(new GoogleSignInAccount("g-42", "be@gmail.example", "google-token-42"));
        LoginActivity login = login();
        login.findViewById(R.id.google_button).performClick();
        // 12321 is the request code for the Google sign-in intent. The account comes from the test
        // account, so an empty result intent is enough.
        Intent signIn = nextStarted(login, 12321);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // A new Google account has no name yet, so ProfileActivity opens from the login.
        Intent profile = nextStarted(login, 112);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Login", profile.getStringExtra("GoFrom"));
        assertFalse(Globals.token.getMessage().isEmpty());
        waitUntil(() -> file("token_math_four.json").contains(Globals.token.getMessage()));
        // The profile carries the user name the server gives this Google account.
        assertEquals("google2", Globals.profile.getUserName());
    }

    /** Has every request answered 200 with the given (gzipped) body, as a server may answer a rejected login. */
    private static void everyReplyIs(String body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream, which writes its trailer, and the bytes are
        // read only after that.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(body.getBytes("UTF-8"));
        }
        // The old queue is stopped so its threads deliver nothing more. The replacement sends
        // every request to a network that returns the same bytes, with status 200 from the
        // NetworkResponse constructor.
        Globals.requestQueue.stop();
        Globals.requestQueue = new RequestQueue(new NoCache(), request -> new NetworkResponse(bytes.toByteArray()));
        Globals.requestQueue.start();
    }

    @Test public void aLoginAnsweredWithAnEmptyMessageGivesTheFormBack() throws Exception {
        everyReplyIs("{\"Message\":\"\"}");
        LoginActivity login = login();
        signIn(login, "hocsinh", "sai-mat-khau");
        waitUntil(() -> toastText() != null);
        // After the rejected answer the progress message is hidden and the social login buttons
        // are shown again.
        assertEquals(View.GONE, login.findViewById(R.id.login_message).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.social_login).getVisibility());
        GoogleSignInApi.setTestAccount(new GoogleSignInAccount("g-42", "be@gmail.example", "google-token-42"));
        login.findViewById(R.id.google_button).performClick();
        // The Google tap shows the message again until the sign-in result has been handled.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_message).getVisibility());
        shadowOf(login).receiveResult(nextStarted(login, 12321), Activity.RESULT_OK, new Intent());
        waitUntil(() -> login.findViewById(R.id.login_message).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.social_login).getVisibility());
        // An empty Message is not taken as a token, so Globals.token stays null.
        assertNull(Globals.token);
    }
}
