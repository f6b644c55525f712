// Stand-in for the Facebook SDK's AccessToken (not served): a user's token and the current one.
// A test makes one with the public constructor and gives it to LoginManager.setTestAccount.
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Only stores the field, whereas the real SDK also caches the token and broadcasts the
        // change.
        currentAccessToken = accessToken;
    }
}
