/*
 * Runnable posted by ConditionalLockClickListener that starts MainService in the foreground with
 * the listener's action. It marks the request as coming from the pre-lock dialog and sets the
 * optional-permissions check extra to false.
 */
package com.quavinia.touchlock.lite.dialog;

import android.content.Intent;

import com.quavinia.touchlock.lite.MainService;

class ConditionalLockLauncher implements Runnable {
    final ConditionalLockClickListener listener;

    ConditionalLockLauncher(ConditionalLockClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The listener's activity is used as the Context even though it was finished before this
        // runs.
        Intent launcher = new Intent(listener.action, null, listener.activity, MainService.class);
        launcher.putExtra("EXTRA_LOCK_VIA_PRE_LOCK_DIALOG", true);
        launcher.putExtra("EXTRA_CHECK_OPTIONAL_PERMISSIONS", false);
        androidx.core.content.ContextCompat.startForegroundService(listener.activity, launcher);
    }
}
