// Stand-in for io.fabric.sdk.android.Kit (Fabric): the Fabric library and its crash-reporting
// service are not served here; see Fabric.
package io.fabric.sdk.android;

public abstract class Kit {
}
