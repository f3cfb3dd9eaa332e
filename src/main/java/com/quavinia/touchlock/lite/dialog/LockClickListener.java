/*
 * Click handler that finishes the dialog activity and posts a LockLauncher 700 ms later, even when
 * the action is empty, unlike ConditionalLockClickListener.
 */
package com.quavinia.touchlock.lite.dialog;

import android.view.View;

class LockClickListener implements View.OnClickListener {
    final BasicDialogActivity activity;
    final String action;

    LockClickListener(BasicDialogActivity activity, String action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        v.postDelayed(new LockLauncher(this), 700);
        activity.finish();
    }
}
