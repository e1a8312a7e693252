// Stand-in for io.fabric.sdk.android.Fabric (Fabric): logs to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "with " + kits.length + " kits");
        return new Fabric();
    }
}
