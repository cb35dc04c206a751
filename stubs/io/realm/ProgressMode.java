// Stand-in for Realm sync, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls. No network connection is opened.
package io.realm;

public enum ProgressMode {
    INDEFINITELY
}
