/*
 * Handles the OK tap of the soft-key lock dialog. It posts SoftKeyLockRunnable to run 700 ms
 * later, closes the dialog at once and logs the click.
 */
package com.quavinia.touchlock.lite.dialog;

import android.view.View;

import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;

class SoftKeyLockClickListener implements View.OnClickListener {
	final ImageDialogActivity activity;
	final String action;

	SoftKeyLockClickListener(ImageDialogActivity activity, String action) {
		this.activity = activity;
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		v.postDelayed(new SoftKeyLockRunnable(this), 700L);
		activity.finish();
		AnalyticsLogger2.logEvent("V2_DialogNewFeature", "lockSoftKey", "positiveBtnClick");
	}
}
