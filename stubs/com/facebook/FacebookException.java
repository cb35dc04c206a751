// Stand-in for com.facebook.FacebookException (Facebook SDK): the Facebook SDK and its sign-in
// service are not served here.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
