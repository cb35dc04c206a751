// Stand-in for Realm sync, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls. No network connection is opened.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A user of the stand-in sync server. Accounts live in memory for the life of the process:
 * username/password accounts are created on request, Facebook and Google tokens sign in as their
 * own account, made on first use.
 */
public class SyncUser {
    private static final Map<String, SyncUser> ACCOUNTS = new HashMap<>();
    private static SyncUser current;

    private final String identity;
    private final String password;

    private SyncUser(String identity, String password) {
        this.identity = identity;
        this.password = password;
    }

    public interface Callback<T> {
        void onSuccess(T result);

        void onError(ObjectServerError error);
    }

    public static synchronized SyncUser current() {
        return current;
    }

    public static SyncUser currentUser() {
        return current();
    }

    private static synchronized SyncUser logIn(SyncCredentials credentials) {
        String identity = credentials.provider + "/" + credentials.userId;
        SyncUser user = ACCOUNTS.get(identity);
        if (credentials.password == null) {
            if (user == null) ACCOUNTS.put(identity, user = new SyncUser(identity, null));
        } else if (credentials.createUser) {
            if (user != null) throw new ObjectServerError(ErrorCode.EXISTING_ACCOUNT, "The account already exists.");
            ACCOUNTS.put(identity, user = new SyncUser(identity, credentials.password));
        } else if (user == null || !user.password.equals(credentials.password))
            throw new ObjectServerError(ErrorCode.INVALID_CREDENTIALS, "The provided credentials are invalid.");
        return current = user;
    }

    /** Signs in against the in-memory accounts; the answer comes on the main looper. */
    public static void logInAsync(SyncCredentials credentials, String authenticationUrl, Callback<SyncUser> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SyncUser user;
            try {
                user = logIn(credentials);
            } catch (ObjectServerError e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(user);
        });
    }

    public void logOut() {
        synchronized (SyncUser.class) {
            if (current == this) current = null;
        }
    }

    public String getIdentity() {
        return identity;
    }

    public boolean isValid() {
        return current() == this;
    }
}
