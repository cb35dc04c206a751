// Stand-in for the Realm database, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls.
package io.realm;

import java.util.Collection;

public interface RealmCollection<E> extends Collection<E> {
    Number max(String fieldName);

    Number sum(String fieldName);

    boolean isValid();
}
