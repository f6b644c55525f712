// Stand-in for the Facebook SDK's LoginManager (not served). Logging in starts the Facebook login
// screen for result under request code 64206 (0xface); the activity hands the result to its
// CallbackManager, which reports cancelled unless a test gave an account with the test hook
// setTestAccount and the screen answered RESULT_OK. Then, as the real SDK does, the account's
// token becomes current, the callback's onSuccess gets it, and the account's profile becomes the
// current Profile shortly after (posted on the main looper).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();
    private static AccessToken testAccessToken;
    private static Profile testProfile;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Test hook: the account that logs in on the Facebook login screen; null means the user cancels. */
    public static void setTestAccount(AccessToken accessToken, Profile profile) {
        testAccessToken = accessToken;
        testProfile = profile;
    }

    /**
     * The permissions are ignored, and the login screen is started by class name alone, with no
     * login request in its intent.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent().setClassName(activity, "com.facebook.FacebookActivity"),
                LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            // Only RESULT_OK with a test account succeeds; onError is never called here.
            if (resultCode != Activity.RESULT_OK || testAccessToken == null) {
                callback.onCancel();
                return true;
            }
            final Profile profile = testProfile;
            AccessToken.setCurrentAccessToken(testAccessToken);
            callback.onSuccess(new LoginResult(testAccessToken));
            new Handler(Looper.getMainLooper()).post(() -> Profile.setCurrentProfile(profile));
            return true;
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
