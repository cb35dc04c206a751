// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

public interface OrderedCollectionChangeSet {
    /** Indices in the previous contents of the removed objects. */
    int[] getDeletions();

    /** Indices in the new contents of the added objects. */
    int[] getInsertions();

    /** Indices in the new contents of the objects whose fields changed. */
    int[] getChanges();
}
