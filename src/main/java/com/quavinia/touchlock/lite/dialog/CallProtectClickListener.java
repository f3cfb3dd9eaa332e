/*
 * Handles the "later" button of the call-protect feature dialog as a small state machine kept in
 * PreferenceStore. On the first tap (state_unknown) it schedules the dialog to come back after
 * more locks and posts CallProtectLockRunnable to lock 700 ms later. On the next tap (state_on) it
 * switches the prompt off and reopens BasicDialogActivity with the saved data string. Every tap
 * logs the click and finishes the hosting activity.
 */
package com.quavinia.touchlock.lite.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

class CallProtectClickListener implements View.OnClickListener {
	final ImageDialogActivity activity;
	final String category;
	final String dataString;

	CallProtectClickListener(ImageDialogActivity activity, String category, String dataString) {
		this.activity = activity;
		this.category = category;
		this.dataString = dataString;
	}

	@Override
	public void onClick(View v) {
		AnalyticsLogger2.logEvent(category, "negativeBtnClick", "", 1L);
		PreferenceStore store = RemoteConfigManager.getInstance().getPreferenceStore();
		final String state = store.getToggleState("state_show_new_feature_call_protect_simple");
		// Any other state, such as state_off, only logs the click and closes the activity.
		switch (state) {
			case "state_unknown":
				store.setString("state_show_new_feature_call_protect_simple", "state_on");
				// The next showing is pushed three locks ahead of the current count: with
				// lockedTimes at 5 the threshold becomes 8, and a missing count reads as 0, giving
				// 3.
				store.setLong("count_minimum_lock_times_to_show_new_feature_call_protect_dialog", store.getLongOrZero("lockedTimes") + 3L);
				v.postDelayed(new CallProtectLockRunnable(this), 700L);
				break;
			case "state_on":
				store.setString("state_show_new_feature_call_protect_simple", "state_off");
				RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("toggle_show_new_feature_call_protect_dialog", false);
				Intent intent = new Intent("action_new_feature_call_protect_simple", null, activity, BasicDialogActivity.class);
				intent.setData(Uri.parse(dataString));
				intent.setFlags(TouchLockCommons.getActivityFlags());
				TouchLockCommons.startActivitySafely(activity, intent);
				break;
		}
		activity.finish();
	}
}
