// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Play services):
// the Play services library and its sign-in service are not served here. The sign-in intent signs
// in one stand-in account: it carries that account's id token (when requested) and name as extras,
// which GoogleSignIn.getSignedInAccountFromIntent reads back from the activity result. Sign-out
// clears the signed-in account. It opens no connection.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ID_TOKEN = "idToken";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String STAND_IN_TOKEN = "stand-in-google-token";
    static final String STAND_IN_NAME = "Google User";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_ID_TOKEN, options.idTokenRequested ? STAND_IN_TOKEN : null)
                .putExtra(EXTRA_DISPLAY_NAME, options.profileRequested ? STAND_IN_NAME : null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedIn = null;
        return Task.forResult(null);
    }
}
