/*
 * Drives sign-up end to end against the stub server. A LoginActivity starts SignUpActivity, the
 * signUp helper fills and submits the form, and when the sign-up finishes its result code is
 * passed back to the login as the system would pass it. Each test clears the shared Globals token
 * and profile and starts the server. Afterwards it clears the Account Kit test account and stops
 * the shared request queue and the server, so no signed-in state carries into the next test. The
 * three tests cover a new account that can sign in again, a taken user name, and a phone verified
 * through Account Kit.
 */
package com.nornelin.math.four.android.activities;

import static com.nornelin.math.four.android.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    @Before public void start() throws Exception {
        StubServer.start();
        // Globals fields are statics that outlive a test, so they are cleared to begin each run
        // signed out.
        Globals.token = null;
        Globals.profile = null;
    }

    @After public void stop() {
        // Drops the phone account that the Account Kit test set, so later tests see no verified
        // phone.
        AccountKit.setTestAccount(null, null);
        Globals.requestQueue.stop();
        StubServer.stop();
    }

    /** Fills SignUpActivity as the login started it and taps Đăng ký; hands its result back to the login. */
    private SignUpActivity signUp(LoginActivity login, Intent started, String user, String password, String name) throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, started).setup().get();
        // A null user keeps whatever the activity put in the user-name field, which the Account
        // Kit test relies on: there the name comes from the verified phone.
        if (user != null) ((EditText) signUp.findViewById(R.id.signup_user_name)).setText(user);
        ((EditText) signUp.findViewById(R.id.signup_password)).setText(password);
        ((EditText) signUp.findViewById(R.id.signup_full_name)).setText(name);
        signUp.findViewById(R.id.signup_button).performClick();
        // Either outcome ends the wait: a finishing activity means the account was made, and a
        // toast means the server refused, as in the taken-name test.
        waitUntil(() -> signUp.isFinishing() || toastText() != null);
        // Only a finishing sign-up has a result to pass back; after a toast the login gets nothing
        // and the sign-up stays open.
        if (signUp.isFinishing()) shadowOf(login).receiveResult(started, shadowOf(signUp).getResultCode(), null);
        return signUp;
    }

    @Test public void theRegisterButtonMakesAnAccountThatCanLogIn() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.register_button).performClick();
        Intent started = nextStarted(login, 113);
        assertEquals(SignUpActivity.class.getName(), started.getComponent().getClassName());
        signUp(login, started, "be_nam", "matkhau456", "Trần Bé Nam");
        // Signed in by the sign-up: the login fetches the new profile, which still lacks a birthday.
        nextStarted(login, 112);
        assertEquals("Trần Bé Nam", Globals.profile.getName());
        // The token is saved to its file asynchronously, so the test waits for it before dropping
        // the in-memory copy.
        waitUntil(() -> file("token_math_four.json").contains(Globals.token.getMessage()));

        // Without the in-memory token, the second LoginActivity has to sign in with the new
        // credentials.
        Globals.token = null;
        LoginActivity again = login();
        signIn(again, "be_nam", "matkhau456");
        nextStarted(again, 112);
        assertEquals("be_nam", Globals.profile.getUserName());
    }

    @Test public void aTakenUserNameShowsTheServersMessageAndStays() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.register_button).performClick();
        // hocsinh is the seeded user that signedIn in VideoActivityTest logs in as, so the server
        // reports the name as taken.
        SignUpActivity signUp = signUp(login, nextStarted(login, 113), "hocsinh", "matkhau456", "");
        assertEquals("Tên đăng nhập đã được sử dụng.", toastText());
        assertFalse(signUp.isFinishing());
        assertTrue(signUp.findViewById(R.id.signup_button).isEnabled());
        assertNull(Globals.token);
    }

    @Test public void anAccountKitPhoneSignsUpWithTheVerifiedNumber() throws Exception {
        // Registers a verified phone with Account Kit's test hook; the country code +84 and the
        // number 987654321 come back as the local form 0987654321 asserted at the end.
        AccountKit.setTestAccount(new Account("ak-7", new PhoneNumber("+84", "987654321", "VNM"), null), "ak-token");
        LoginActivity login = login();
        ArrayList<View> buttons = new ArrayList<>();
        // The phone button has no id lookup here; it is found by its visible label.
        login.getWindow().getDecorView().findViewsWithText(buttons, "Đăng nhập bằng số điện thoại", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Intent kit = nextStarted(login, 99);
        AccountKitActivity screen = Robolectric.buildActivity(AccountKitActivity.class, kit).setup().get();
        // Passes the Account Kit screen's result back to the login, which then opens sign-up with
        // the Type extra set to sms.
        shadowOf(login).receiveResult(kit, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Intent started = nextStarted(login, 113);
        assertEquals("sms", started.getStringExtra("Type"));
        signUp(login, started, null, "matkhau789", "");
        nextStarted(login, 112);
        assertEquals("0987654321", Globals.profile.getUserName());
        assertEquals("0987654321", Globals.profile.getMobile());
    }
}
