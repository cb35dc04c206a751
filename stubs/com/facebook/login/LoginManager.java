// Stand-in for com.facebook.login.LoginManager (Facebook SDK): the Facebook SDK and its sign-in
// service are not served here. A log-in signs in one stand-in account: on the main looper it sets a
// fresh AccessToken (the account's token) and the account's Profile, then calls the registered
// callback's onSuccess. Log-out clears both. It opens no connection.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    static final String STAND_IN_TOKEN = "stand-in-facebook-token";
    static final String STAND_IN_FIRST_NAME = "Facebook";
    static final String STAND_IN_LAST_NAME = "User";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = new AccessToken(STAND_IN_TOKEN);
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(STAND_IN_FIRST_NAME, STAND_IN_LAST_NAME));
            if (callback != null) callback.onSuccess(new LoginResult(token));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
