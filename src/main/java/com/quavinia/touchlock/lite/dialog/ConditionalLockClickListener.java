/*
 * Click handler that finishes the dialog activity and, only when the action is non-empty, posts a
 * ConditionalLockLauncher to run 700 ms later on the clicked view.
 */
package com.quavinia.touchlock.lite.dialog;

import android.text.TextUtils;
import android.view.View;

class ConditionalLockClickListener implements View.OnClickListener {
    final BasicDialogActivity activity;
    final String action;

    ConditionalLockClickListener(BasicDialogActivity activity, String action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (!TextUtils.isEmpty(action)) {
            v.postDelayed(new ConditionalLockLauncher(this), 700);
        }
        activity.finish();
    }
}
