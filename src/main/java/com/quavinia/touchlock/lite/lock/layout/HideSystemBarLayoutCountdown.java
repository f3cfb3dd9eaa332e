/*
 * Holds an empty overlay that hides the system bars while a countdown runs. inflate prepares the
 * hide task, and setTapToUnlock binds it to the lock state and may put the status bar back. Both a
 * CloseLayoutEvent and a FlagHolder event dismiss it.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.FlagHolder;

import org.greenrobot.eventbus.Subscribe;

/**
 * System-bar hiding overlay under the countdown. It closes with the countdown (its FlagHolder),
 * whether that locked or was cancelled, or with the lock.
 */
public class HideSystemBarLayoutCountdown extends BaseOverlayLayout {
    public HideSystemBarLayoutCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An empty overlay, so no layout file is inflated.
     */
    public static HideSystemBarLayoutCountdown inflate(LayoutInflater inflater) {
        HideSystemBarLayoutCountdown layout = new HideSystemBarLayoutCountdown(inflater.getContext(), null);
        layout.initHideTask();
        return layout;
    }

    /**
     * Starts hiding the bars. A tap-to-unlock policy keeps the status bar, as the lock screen's
     * window does for it.
     */
    public void setTapToUnlock(boolean tapToUnlock) {
        // Binding comes before the flag change so the tap-to-unlock adjustment applies to the
        // visibility in effect after binding.
        bindLockState();
        if (tapToUnlock) {
            // Only the fullscreen bit is cleared; every other visibility flag stays as it was.
            setSystemUiVisibility(getSystemUiVisibility() & ~SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Subscribe
    public void onEvent(CloseLayoutEvent event) {
        dismiss();
    }

    /**
     * Any FlagHolder closes the overlay, whatever state it carries.
     */
    @Subscribe
    public void onEvent(FlagHolder event) {
        dismiss();
    }

    /**
     * Static, so this hides the base method and returns the same window parameters.
     */
    public static WindowManager.LayoutParams getParams() {
        return BaseOverlayLayout.getParams();
    }
}
