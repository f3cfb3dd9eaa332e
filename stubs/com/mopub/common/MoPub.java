// Stand-in for the MoPub SDK: the activity lifecycle hook, nothing to do here.
package com.mopub.common;

import android.app.Activity;

public class MoPub {
    /**
     * Does nothing here; MoPub tracks the activity lifecycle.
     */
    public static void onCreate(Activity activity) {
    }
}
