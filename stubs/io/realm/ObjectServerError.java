// Stand-in for Realm sync, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls. No network connection is opened.
package io.realm;

public class ObjectServerError extends RuntimeException {
    private final ErrorCode errorCode;
    private final String errorMessage;

    public ObjectServerError(ErrorCode errorCode, String errorMessage) {
        super(errorCode + ": " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
