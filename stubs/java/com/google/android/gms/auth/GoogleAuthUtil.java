// Stand-in for Play services' GoogleAuthUtil (not served). The only Google account on this host is
// the one a test gives with GoogleSignInApi.setTestAccount: getToken returns that account's token
// for it, and throws GoogleAuthException for any other account (or when none was given).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * The scope is ignored and no server is asked; the token returned is the test account's id
     * token.
     */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        GoogleSignInAccount testAccount = GoogleSignInApi.getTestAccount();
        if (testAccount == null || !account.name.equals(testAccount.getEmail())) {
            throw new GoogleAuthException("BadUsername");
        }
        return testAccount.getIdToken();
    }
}
