// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services):
// the Play services library and its sign-in service are not served here; see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;
    private final String displayName;

    GoogleSignInAccount(String idToken, String displayName) {
        this.idToken = idToken;
        this.displayName = displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }
}
