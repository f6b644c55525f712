// Stand-in for Play services' GoogleSignInAccount (not served). A test makes one with the public
// constructor and hands it to GoogleSignInApi.setTestAccount; its token is what
// GoogleAuthUtil.getToken returns for its email (transient, so a Gson dump leaves it out).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final transient String idToken;

    public GoogleSignInAccount(String id, String email, String idToken) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the token regardless; Play services gives null unless the options called
     * requestIdToken.
     */
    public String getIdToken() {
        return idToken;
    }
}
