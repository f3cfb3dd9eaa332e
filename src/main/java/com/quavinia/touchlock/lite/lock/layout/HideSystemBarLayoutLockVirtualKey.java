/*
 * Overlay that, on a touch while the current lock session's scope covers virtual keys, shows the
 * unlock guide matching the session's unlock method. It gets touches indirectly: a TouchState
 * posted with no subscriber comes back from the event bus wrapped in a NoSubscriberEvent. Window
 * parameters and the dismissed flag come from BaseOverlayLayout, and inflate must be used so
 * initHideTask runs.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.TouchState;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.NoSubscriberEvent;

public class HideSystemBarLayoutLockVirtualKey extends BaseOverlayLayout {
    public HideSystemBarLayoutLockVirtualKey(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static HideSystemBarLayoutLockVirtualKey inflate(LayoutInflater inflater) {
        HideSystemBarLayoutLockVirtualKey layout = (HideSystemBarLayoutLockVirtualKey) inflater.inflate(R.layout.layout_hide_system_bar_lock_virtual_key, null);
        layout.initHideTask();
        return layout;
    }

    @Subscribe
    public void onEvent(CloseLayoutEvent event) {
        dismiss();
    }

    // Reacts to a TouchState event that was wrapped by the event bus
    @Subscribe
    public void onEvent(NoSubscriberEvent event) {
        // Acts only when the overlay is not yet dismissed and a session exists whose scope
        // includes virtual keys; unlock methods other than the two below do nothing.
        if (event.originalEvent instanceof TouchState) {
            if (!dismissed) {
                LockSession lockSession = LockManager.getInstance().getCurrent();
                if (lockSession != null && lockSession.isScopeVirtualKey()) {
                    switch (lockSession.getUnlockMethod()) {
                        case "unlock_method_fingerprint": {
                            // A disabled fingerprint goes straight to the backup unlock layout
                            // with no hint text; otherwise the auto-hiding type 2 hint appears
                            // only when the remote config flag showUnlockGuide is true.
                            if (lockSession.getFingerprintState().isDisabled()) {
                                WindowLayoutHelper.showFingerprintBackupUnlock(null);
                            } else if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("showUnlockGuide")) {
                                WindowLayoutHelper.showFingerprintHint(2, true);
                            }
                            break;
                        }
                        case "unlock_method_quick_tap": {
                            // The quick-tap hint is started in onAdded, after its window has been
                            // added.
                            TouchLockCommons.addOrReplaceOverlay(LockVirtualKeyQuickTapHintSeaweedLayout.inflate(LayoutInflater.from(getContext())), LockVirtualKeyQuickTapHintSeaweedLayout.getParams(), new TouchLockCommons.ViewAddOrReplaceCallback<LockVirtualKeyQuickTapHintSeaweedLayout>() {
                                @Override
                                public void onAdded(LockVirtualKeyQuickTapHintSeaweedLayout view, WindowManager.LayoutParams params) {
                                    view.start(true);
                                }
                            });
                            break;
                        }
                    }
                }
            }
        }
    }

    public static WindowManager.LayoutParams getParams() {
        return BaseOverlayLayout.getParams();
    }
}
