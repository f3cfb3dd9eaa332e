package com.quavinia.touchlock.lite.ad;

import com.google.android.gms.ads.AdListener;

/**
 * AdListener that keeps all default callbacks.
 */
class DefaultAdListener extends AdListener
{
}
