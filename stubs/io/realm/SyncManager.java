// Stand-in for Realm sync, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls. No network connection is opened.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class SyncManager {
    private static final Map<String, SyncSession> SESSIONS = new HashMap<>();

    private SyncManager() {
    }

    public static synchronized SyncSession getSession(SyncConfiguration syncConfiguration) {
        SyncSession session = SESSIONS.get(syncConfiguration.storeKey());
        if (session == null) SESSIONS.put(syncConfiguration.storeKey(), session = new SyncSession(syncConfiguration));
        return session;
    }
}
