/*
 * Runnable posted by LockClickListener that starts MainService in the foreground with the
 * listener's action and the pre-lock-dialog flag. It does not add the optional-permissions extra
 * that ConditionalLockLauncher sends.
 */
package com.quavinia.touchlock.lite.dialog;

import android.content.Intent;

import com.quavinia.touchlock.lite.MainService;

class LockLauncher implements Runnable {
    final LockClickListener listener;

    LockLauncher(LockClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Intent launcher = new Intent(listener.action, null, listener.activity, MainService.class);
        launcher.putExtra("EXTRA_LOCK_VIA_PRE_LOCK_DIALOG", true);
        androidx.core.content.ContextCompat.startForegroundService(listener.activity, launcher);
    }
}
