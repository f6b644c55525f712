/*
 * Steps shared by the screen tests. `waitUntil` polls a condition while advancing the main looper,
 * and `login` and `signIn` build and submit LoginActivity. `nextStarted` waits for a
 * started-for-result intent with a given request code, and `toastText` and `file` read the latest
 * toast and a file under the app's files directory. All of them work through `Globals.instance`.
 */
package com.nornelin.math.four.android.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the screens' tests. */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper (its clock too, for the screens' delays) while the network threads work. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 250 rounds of 50 ms looper time plus a 20 ms real sleep, which is 12.5 s of
        // looper clock and about 5 s of wall time. The sleep gives network threads time to post
        // their replies.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a condition met in the last round
        // passes; otherwise the test fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** LoginActivity as FirstActivity starts it, in an app signed as an installed one is (onCreate logs the key hash). */
    static LoginActivity login() {
        // Puts a signature on the app's package info before the activity is built, because
        // onCreate reads it.
        shadowOf(Globals.instance.getPackageManager()).getInternalMutablePackageInfo(Globals.instance.getPackageName())
                .signatures = new Signature[]{new Signature("30820122")};
        return Robolectric.buildActivity(LoginActivity.class, new Intent(Globals.instance, LoginActivity.class)).setup().get();
    }

    static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.reg_phone_or_email)).setText(user);
        ((EditText) login.findViewById(R.id.reg_password)).setText(password);
        login.findViewById(R.id.signin_button).performClick();
    }

    /** The activity's next request for result once one is made (such as ProfileActivity's 112). */
    static Intent nextStarted(android.app.Activity activity, int requestCode) throws InterruptedException {
        // A one-element array holds the result, since the lambda cannot assign a local variable.
        final Object[] next = new Object[1];
        waitUntil(() -> {
            // `getNextStartedActivityForResult` removes each entry it returns, so entries with
            // another request code are dropped while polling, not kept.
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            if (r != null && r.requestCode == requestCode) next[0] = r.intent;
            return next[0] != null;
        });
        return (Intent) next[0];
    }

    static String toastText() {
        // Returns null when no toast has been shown. Otherwise it reads the text view in the
        // toast's custom view, so it expects toasts with that layout.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_mes_text)).getText().toString();
    }

    static String file(String name) {
        try {
            return new String(Files.readAllBytes(new File(Globals.instance.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as "", so callers' `contains` checks stay false
            // and `waitUntil` keeps polling.
            return "";
        }
    }
}
