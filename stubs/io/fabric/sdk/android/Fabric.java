// Stand-in for Fabric: starting its kits only logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        // Kits are never started here, unlike Fabric.
        Log.d("Fabric", "kits: " + kits.length);
    }
}
