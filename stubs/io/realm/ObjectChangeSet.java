// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

public interface ObjectChangeSet {
    boolean isDeleted();

    String[] getChangedFields();

    boolean isFieldChanged(String fieldName);
}
