/*
 * Starts MainService in the foreground with the listener's stored action and marks the lock as
 * coming from the pre-lock dialog. ContextCompat chooses the service start call that suits the
 * platform level.
 */
package com.quavinia.touchlock.lite.dialog;

import android.content.Intent;

import com.quavinia.touchlock.lite.MainService;

class SoftKeyLockRunnable implements Runnable {
	final SoftKeyLockClickListener clickListener;

	SoftKeyLockRunnable(SoftKeyLockClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void run() {
		Intent serviceIntent = new Intent(clickListener.action, null, clickListener.activity, MainService.class);
		serviceIntent.putExtra("EXTRA_LOCK_VIA_PRE_LOCK_DIALOG", true);
		androidx.core.content.ContextCompat.startForegroundService(clickListener.activity, serviceIntent);
	}
}
