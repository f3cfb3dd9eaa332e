/*
 * Wrap-content overlay anchored at the bottom left that keeps the system UI in fullscreen mode
 * while a lock session is active. bindLockState subscribes to the EventBus and applies fullscreen
 * flags from the current LockSession. Unless those flags prevent interruption, it also listens for
 * system UI changes, and each change that shows the navigation bar reschedules the task built by
 * initHideTask. dismiss reverses the subscription and listener, cancels the pending task and
 * removes the overlay, once.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.event.TouchState;

import org.greenrobot.eventbus.EventBus;

abstract class BaseOverlayLayout extends RelativeLayout implements View.OnSystemUiVisibilityChangeListener {

    boolean dismissed;

    private Runnable autoHideTask;

    public BaseOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void registerUiListener() {
        setOnSystemUiVisibilityChangeListener(this);
    }

    private void unregisterUiListener() {
        setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * The hide task reads the same preference again. When it is set, the window is not focusable
     * and is requested as non-modal; otherwise FLAG_NOT_TOUCH_MODAL is used and the window type is
     * requested as modal.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int flags;
        boolean modal;

        if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_skip_extrnal_controllers")) {
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            modal = false;

        } else {
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            modal = true;
        }

        params.type = TouchLockCommons.getOverlayWindowType(modal);
        params.flags = flags;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.format = PixelFormat.TRANSLUCENT;

        return params;
    }

    public synchronized void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        EventBus.getDefault().unregister(this);
        unregisterUiListener();

        removeCallbacks(autoHideTask);
        TouchLockCommons.removeOverlay(this, null);
    }

    /**
     * Must run before bindLockState registers the visibility listener, because that listener posts
     * autoHideTask.
     */
    public void initHideTask() {
        autoHideTask = new Runnable() {
            @Override
            public void run() {
                // When the preference is set the task does nothing, so the navigation bar stays as
                // it is.
                if (!(RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_skip_extrnal_controllers"))) {
                    TouchLockCommons.setFullscreenFlags(BaseOverlayLayout.this, false, false);
                    EventBus.getDefault().post(new TouchState());
                }
            }
        };
    }

    public void bindLockState() {
        EventBus.getDefault().register(this);
        LockSession lockSession = LockManager.getInstance().getCurrent();
        if (null != lockSession) {
            // For example, on API 25 with a session whose scope is not the virtual key,
            // preventInterruption is true and no listener is added. On any later API it is false.
            boolean preventInterruption = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && !lockSession.isScopeVirtualKey();
            TouchLockCommons.setFullscreenFlags(this, lockSession.isScopeScreen(), preventInterruption);
            if (!preventInterruption) {
                registerUiListener();
            }
        } else {
            // Without a current session the overlay removes itself right after registering, and
            // dismiss unregisters it again.
            dismiss();
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (dismissed) {
            return;
        }
        if (0 == (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) {
            // Cancelling before reposting collapses a burst of visibility changes into one run,
            // 200 ms after the last change.
            removeCallbacks(autoHideTask);
            postDelayed(autoHideTask, 200);
        }
    }
}
