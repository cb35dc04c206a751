// Stand-in for io.fabric.sdk.android.Fabric (Fabric): the Fabric library and its crash-reporting
// service are not served here. with() records the kits started; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Fabric {
    private static final Fabric singleton = new Fabric();
    private static final List<Kit> kits = new CopyOnWriteArrayList<>();

    public static Fabric with(Context context, Kit... started) {
        kits.addAll(Arrays.asList(started));
        return singleton;
    }
}
