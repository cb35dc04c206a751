// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit of Fabric): the library and its
// crash-reporting service are not served here. logException records the reported errors in memory;
// nothing is sent anywhere.
package com.crashlytics.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final List<Throwable> loggedExceptions = new CopyOnWriteArrayList<>();

    public static void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
    }
}
