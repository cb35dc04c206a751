// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
