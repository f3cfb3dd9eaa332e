// Stand-in for the Google Mobile Ads SDK (AdMob): a native ad's media, an empty view.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Shows no media, unlike the SDK's view.
 */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
