// Stand-in for com.facebook.login.LoginResult (Facebook SDK): the Facebook SDK and its sign-in
// service are not served here; see LoginManager.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
