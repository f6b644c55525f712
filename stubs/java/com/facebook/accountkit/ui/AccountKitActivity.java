// Stand-in for Facebook Account Kit's AccountKitActivity (not served): the Account Kit screen. On
// start it logs in the account a test gave with AccountKit.setTestAccount and finishes with
// RESULT_OK, or, without one, finishes with RESULT_CANCELED; either way the data holds an
// AccountKitLoginResult under AccountKitLoginResult.RESULT_KEY.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitActivity.AccountKitConfiguration";

    public enum ResponseType {
        TOKEN
    }

    /**
     * Shows no screen and never reads the configuration extra; the result is set and the activity
     * finishes within onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccessToken accessToken = AccountKit.logIn();
        setResult(accessToken != null ? RESULT_OK : RESULT_CANCELED,
                new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(accessToken)));
        finish();
    }
}
