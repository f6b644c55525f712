/*
 * Fetches an OAuth2 access token with the "profile" scope for a signed-in Google account off the
 * main thread, then hands it to a TextCallback on the UI thread. doInBackground runs fetchToken,
 * and AsyncTask passes its result to onPostExecute and on to onTokenReceived. The result is the
 * token, or null after any IOException or GoogleAuthException.
 */
package com.nornelin.math.four.android.custom;

import android.accounts.Account;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.nornelin.math.four.android.callback.TextCallback;

import java.io.IOException;

public class AccessTokenTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "k";

    private Activity activity ;
    private TextCallback callback ;
    private GoogleSignInAccount account ;

    public AccessTokenTask(Activity activity , TextCallback callback , GoogleSignInAccount account){
        this.activity = activity ;
        this.callback = callback ;
        this.account = account;
    }

    protected String fetchToken(Void... params) {
        String token = null ;
        try {
            // GoogleAuthUtil needs a platform Account, so one is built from the sign-in e-mail
            // with the Google account type.
            Account mAccount = new Account(account.getEmail(), "com.google");
            token = com.google.android.gms.auth.GoogleAuthUtil.getToken(  activity ,mAccount, "oauth2:profile");
        } catch (IOException | com.google.android.gms.auth.GoogleAuthException e) {
            Log.e(TAG, e.toString());
            token = null ;
        }

        return token;
    }

    protected void onTokenReceived(String token) {
        Log.e(TAG, "Access token retrieved:" + (token != null)) ;
        // The callback also gets null when the fetch failed, so it must handle that case.
        callback.deliver(token);
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchToken(params);
    }

    @Override
    protected void onPostExecute(String token) {
        onTokenReceived(token);
    }
}
