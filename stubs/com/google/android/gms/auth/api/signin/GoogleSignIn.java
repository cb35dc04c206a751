// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Play services): the Play
// services library and its sign-in service are not served here; see GoogleSignInClient. The
// signed-in account lives in the process only.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** Status code of a sign-in that ended without an account (as the real service's SIGN_IN_CANCELLED). */
    static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount lastSignedIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(GoogleSignInClient.EXTRA_ID_TOKEN)) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        lastSignedIn = new GoogleSignInAccount(data.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN),
                data.getStringExtra(GoogleSignInClient.EXTRA_DISPLAY_NAME));
        return Task.forResult(lastSignedIn);
    }
}
