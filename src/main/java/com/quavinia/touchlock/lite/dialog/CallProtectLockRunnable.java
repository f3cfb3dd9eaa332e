/*
 * Runs after the call-protect "later" tap to start MainService in the foreground. It uses the
 * listener's data string as the intent action and marks the lock as coming from the pre-lock
 * dialog.
 */
package com.quavinia.touchlock.lite.dialog;

import android.content.Intent;

import com.quavinia.touchlock.lite.MainService;

class CallProtectLockRunnable implements Runnable {
	final CallProtectClickListener clickListener;

	CallProtectLockRunnable(CallProtectClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void run() {
		Intent serviceIntent = new Intent(clickListener.dataString, null, clickListener.activity, MainService.class);
		serviceIntent.putExtra("EXTRA_LOCK_VIA_PRE_LOCK_DIALOG", true);
		androidx.core.content.ContextCompat.startForegroundService(clickListener.activity, serviceIntent);
	}
}
