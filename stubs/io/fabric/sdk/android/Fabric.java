// Stand-in for the crash-reporting service's entry point (Fabric), which no registry serves:
// it takes the kits and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
