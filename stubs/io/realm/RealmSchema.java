// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

/** The schema seen by migrations; no schema is kept in memory, so its changes do nothing. */
public class RealmSchema {
    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }
}
