// Stand-in for com.facebook.AccessToken (Facebook SDK): the Facebook SDK and its sign-in service
// are not served here. The current token is set by the stand-in LoginManager's log-in and cleared by
// its log-out; it lives in the process only.
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
