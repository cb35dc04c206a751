// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

import java.util.ArrayList;

/** Handed to migrations only; an in-memory store has no stored schema or old data to migrate. */
public class DynamicRealm {
    private DynamicRealm() {
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(null, null, ArrayList::new);
    }
}
