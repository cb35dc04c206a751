// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

/** An object read through a DynamicRealm; there are none in memory, so it holds no values. */
public class DynamicRealmObject extends RealmObject {
    private DynamicRealmObject() {
    }

    public <E> E get(String fieldName) {
        return null;
    }

    public void set(String fieldName, Object value) {
    }
}
