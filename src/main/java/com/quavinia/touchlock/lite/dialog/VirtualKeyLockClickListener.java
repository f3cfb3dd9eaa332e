/*
 * Handles the OK tap of the virtual-key lock dialog. It posts VirtualKeyLockRunnable to run 700 ms
 * later, closes the dialog immediately and logs the click.
 */
package com.quavinia.touchlock.lite.dialog;

import android.view.View;

import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;

class VirtualKeyLockClickListener implements View.OnClickListener {
	final ImageDialogActivity activity;
	final String action;

	VirtualKeyLockClickListener(ImageDialogActivity activity, String action) {
		this.activity = activity;
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		v.postDelayed(new VirtualKeyLockRunnable(this), 700L);
		activity.finish();
		AnalyticsLogger2.logEvent("V2_DialogNewFeature", "lockVirtualKey", "positiveBtnClick");
	}
}
