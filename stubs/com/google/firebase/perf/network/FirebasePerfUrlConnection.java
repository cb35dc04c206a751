// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase Performance):
// the Firebase library and its performance service are not served here. It measures nothing and
// hands the connection through unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
