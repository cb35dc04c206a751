// Stand-in for Realm sync, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls. No network connection is opened.
package io.realm;

public class SyncCredentials {
    final String provider;
    final String userId;
    final String password;
    final boolean createUser;

    private SyncCredentials(String provider, String userId, String password, boolean createUser) {
        this.provider = provider;
        this.userId = userId;
        this.password = password;
        this.createUser = createUser;
    }

    public static SyncCredentials usernamePassword(String username, String password, boolean createUser) {
        return new SyncCredentials("password", username, password, createUser);
    }

    public static SyncCredentials facebook(String accessToken) {
        return new SyncCredentials("facebook", accessToken, null, false);
    }

    public static SyncCredentials google(String googleToken) {
        return new SyncCredentials("google", googleToken, null, false);
    }

    public String getIdentityProvider() {
        return provider;
    }
}
