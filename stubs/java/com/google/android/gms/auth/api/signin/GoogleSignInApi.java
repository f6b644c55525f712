// Stand-in for Play services' GoogleSignInApi (Auth.GoogleSignInApi, not served). Sign-in reports
// cancelled (status 12501, SIGN_IN_CANCELLED) unless a test first gives an account with the test
// hook setTestAccount; then the sign-in screen's result (whatever intent comes back from the
// started sign-in intent) is that account, and GoogleAuthUtil.getToken hands out its token.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static GoogleSignInAccount testAccount;

    /** Test hook: the account the user picks on the sign-in screen; null means the user cancels. */
    public static void setTestAccount(GoogleSignInAccount account) {
        testAccount = account;
    }

    /** The account set by setTestAccount (read by the GoogleAuthUtil stand-in). */
    public static GoogleSignInAccount getTestAccount() {
        return testAccount;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (testAccount == null) {
            return new GoogleSignInResult(null, new Status(12501));
        }
        return new GoogleSignInResult(testAccount, new Status(0));
    }

    /**
     * Revokes nothing and always reports success; Play services would revoke the app's access for
     * the signed-in account.
     */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
