/*
 * Holds an empty overlay that hides the system bars under a screen-scope lock screen. inflate
 * prepares the hide task, and only a CloseLayoutEvent dismisses it.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;

import org.greenrobot.eventbus.Subscribe;

/**
 * System-bar hiding overlay under the lock screen of a screen-scope lock. It closes with the lock.
 */
public class HideSystemBarLayoutLockScreen extends BaseOverlayLayout {
    public HideSystemBarLayoutLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An empty overlay, so no layout file is inflated.
     */
    public static HideSystemBarLayoutLockScreen inflate(LayoutInflater inflater) {
        HideSystemBarLayoutLockScreen layout = new HideSystemBarLayoutLockScreen(inflater.getContext(), null);
        layout.initHideTask();
        return layout;
    }

    /**
     * This is the only subscriber, so this overlay stays through countdown flag events that close
     * the countdown variant.
     */
    @Subscribe
    public void onEvent(CloseLayoutEvent event) {
        dismiss();
    }

    public static WindowManager.LayoutParams getParams() {
        return BaseOverlayLayout.getParams();
    }
}
