// Stand-in for Realm sync, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls. No network connection is opened.
package io.realm;

/**
 * A synced realm of a user at a server URL. A "~" in the URL stands for the user, so each user's
 * realm is a store of its own; a URL without it (the shared config realm) is one store for all.
 */
public class SyncConfiguration extends RealmConfiguration {
    private final SyncUser user;
    private final String serverUrl;

    private SyncConfiguration(SyncUser user, String serverUrl) {
        super(serverUrl);
        this.user = user;
        this.serverUrl = serverUrl;
    }

    @Override
    String storeKey() {
        return "sync:" + serverUrl.replace("~", user.getIdentity());
    }

    public SyncUser getUser() {
        return user;
    }

    public static class Builder {
        private final SyncUser user;
        private final String serverUrl;

        public Builder(SyncUser user, String uri) {
            if (user == null) throw new IllegalArgumentException("Non-null 'user' required.");
            this.user = user;
            this.serverUrl = uri;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            return this;
        }

        public SyncConfiguration build() {
            return new SyncConfiguration(user, serverUrl);
        }
    }
}
