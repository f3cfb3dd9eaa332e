// Stand-in for the Google Mobile Ads SDK (AdMob): a banner that is an empty view; a load answers on the main thread with a blank ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdListener listener;
    private boolean loading;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Needs no size or unit id, which the Mobile Ads SDK requires before loadAd, and always
     * reports a load.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    loading = false;
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public void destroy() {
        loading = false;
        listener = null;
    }
}
