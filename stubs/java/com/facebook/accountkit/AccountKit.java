// Stand-in for Facebook Account Kit's AccountKit (not served). No one is logged in until the Account
// Kit screen (the AccountKitActivity stand-in) logs in the account a test gave with the test hook
// setTestAccount; without one the screen reports cancelled.
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;

public final class AccountKit {
    private static Account testAccount;
    private static String testToken;
    private static Account currentAccount;
    private static AccessToken currentAccessToken;

    private AccountKit() {
    }

    /** Test hook: the account that logs in on the Account Kit screen, and its token; null means the user cancels. */
    public static void setTestAccount(Account account, String token) {
        testAccount = account;
        testToken = token;
    }

    /** Used by the AccountKitActivity stand-in: logs the test account in; returns its token, or null (cancelled). */
    public static AccessToken logIn() {
        if (testAccount == null) {
            return null;
        }
        currentAccount = testAccount;
        currentAccessToken = new AccessToken(testToken, testAccount.getId());
        return currentAccessToken;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Answers from memory on the main looper, with no server request, unlike Account Kit, which
     * fetches the account.
     */
    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final Account account = currentAccount;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account != null) {
                callback.onSuccess(account);
            } else {
                callback.onError(new AccountKitError(AccountKitError.Type.INTERNAL_ERROR));
            }
        });
    }
}
