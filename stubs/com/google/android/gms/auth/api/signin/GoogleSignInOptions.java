// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Play services):
// the Play services library and its sign-in service are not served here; see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    final boolean idTokenRequested;
    final boolean profileRequested;

    private GoogleSignInOptions(boolean idTokenRequested, boolean profileRequested) {
        this.idTokenRequested = idTokenRequested;
        this.profileRequested = profileRequested;
    }

    public static final class Builder {
        private boolean idTokenRequested;
        private boolean profileRequested;

        public Builder() {
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenRequested = true;
            return this;
        }

        public Builder requestProfile() {
            profileRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenRequested, profileRequested);
        }
    }
}
