// Stand-in for com.facebook.FacebookCallback (Facebook SDK): the Facebook SDK and its sign-in
// service are not served here; see com.facebook.login.LoginManager.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
