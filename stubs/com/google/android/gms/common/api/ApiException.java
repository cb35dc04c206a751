// Stand-in for com.google.android.gms.common.api.ApiException (Google Play services): the Play
// services library and its sign-in service are not served here; a failed stand-in sign-in ends with it.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
    }
}
