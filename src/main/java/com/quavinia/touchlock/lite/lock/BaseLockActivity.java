/*
 * Base screen for lock activities that forwards back-key presses, home-key presses and screen-off
 * broadcasts to a LockCallback installed with setCallback, and lays out up to two dialog-style
 * buttons. Each receiver register call is a no-op while that receiver exists, and each unregister
 * clears the field so registering again works. The activity closes at most once through
 * finishOnce, which configuration changes also trigger, and every destroy posts a
 * LockActivityClosedEvent on the default EventBus.
 */
package com.quavinia.touchlock.lite.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.dialog.DialogBuilder;
import com.quavinia.touchlock.lite.lock.event.LockActivityClosedEvent;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseLockActivity extends BaseAppCompatActivity {

    /**
     * Set by finishOnce and never cleared, so a second close request in the same activity instance
     * does nothing.
     */
    protected boolean finishing;
    /**
     * Read when each event arrives, so it can be installed or replaced after the receivers are
     * registered; while null, back uses the default behaviour and the receivers do nothing.
     */
    private LockCallback callback;
    private BroadcastReceiver screenOffReceiver;
    private BroadcastReceiver homeKeyReceiver;

    /**
     * With a callback installed the default back handling is skipped, so the activity stays open
     * unless the callback closes it.
     */
    @Override
    public void onBackPressed() {
        if (callback != null) {
            callback.onBackRequested();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every configuration change that reaches this method closes the lock screen instead of laying
     * it out again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        finishOnce();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post(new LockActivityClosedEvent(true));
    }

    /**
     * The synchronized check-and-set means concurrent callers, such as a receiver and a
     * configuration change, reach finish only once.
     */
    protected synchronized void finishOnce() {
        if (finishing) {
            return;
        }
        finishing = true;
        finish();
    }

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS but reacts only when the reason extra equals
     * homekey; other reasons and a missing extra are ignored.
     */
    protected void registerHomeKeyReceiver() {
        if (homeKeyReceiver != null) {
            return;
        }
        homeKeyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (TextUtils.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, action)) {
                    String reason = intent.getStringExtra("reason");
                    if (TextUtils.equals("homekey", reason)) {
                        if (callback != null) {
                            callback.onHomeKeyPressed();
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, filter);
    }

    /**
     * Forwards every ACTION_SCREEN_OFF broadcast to onScreenOff; repeated calls keep the first
     * receiver.
     */
    protected void registerScreenOffReceiver() {
        if (screenOffReceiver != null) {
            return;
        }
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (callback != null) {
                    callback.onScreenOff();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);
    }

    protected void setCallback(LockCallback callback) {
        this.callback = callback;
    }

    /**
     * Each button is shown and styled from its builder when both the view and the builder exist,
     * hidden when the builder is null, and skipped when the layout lacks the view. Visible buttons
     * then get zero width with a weight from the builder's dimAmount, so they split the row by
     * weight.
     */
    protected void bindDialogButtons(DialogBuilder negativeDialog, DialogBuilder positiveDialog) {
        boolean hasNegative = false;
        TextView negativeButton = findViewById(R.id.negative_button);
        if (negativeButton != null) {
            if (negativeDialog != null) {
                hasNegative = true;
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(negativeDialog.message);
                negativeButton.setTextColor(ContextCompat.getColor(this, negativeDialog.buttonColor.colorRes));
                negativeButton.setTypeface(null, negativeDialog.cancelable);
                negativeButton.setBackgroundResource(negativeDialog.buttonColor.iconRes);
                negativeButton.setOnClickListener(negativeDialog.clickListener);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
        }
        boolean hasPositive = false;
        TextView positiveButton = findViewById(R.id.positive_button);
        if (positiveButton != null) {
            if (positiveDialog != null) {
                hasPositive = true;
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(positiveDialog.message);
                positiveButton.setTextColor(ContextCompat.getColor(this, positiveDialog.buttonColor.colorRes));
                positiveButton.setTypeface(null, positiveDialog.cancelable);
                positiveButton.setBackgroundResource(positiveDialog.buttonColor.iconRes);
                positiveButton.setOnClickListener(positiveDialog.clickListener);
            } else {
                positiveButton.setVisibility(View.GONE);
            }
        }
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts dp to pixels for this screen; at density 2.0 the 3 dp gap becomes 6 px and the
        // 6 dp padding 12 px, truncated by the int cast.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
        if (hasNegative) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, negativeDialog.dimAmount);
            // The gap goes on this button's right only when the positive button is also shown, so
            // a lone button fills the row; the positive button mirrors this, giving 6 dp between
            // the two.
            params.setMargins(0, 0, hasPositive ? margin : 0, 0);
            negativeButton.setLayoutParams(params);
            negativeButton.setPadding(padding, 0, padding, 0);
        }
        if (hasPositive) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, positiveDialog.dimAmount);
            params.setMargins(hasNegative ? margin : 0, 0, 0, 0);
            positiveButton.setLayoutParams(params);
            positiveButton.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Landscape allows 2 lines in both views; portrait allows 3 in the first view and 4 in the
     * message; a null view is skipped.
     */
    protected void applyMaxLines(TextView requestImageView, TextView messageView) {
        boolean landscape = TouchLockCommons.isLandscape();
        if (requestImageView != null) {
            requestImageView.setMaxLines(landscape ? 2 : 3);
        }
        if (messageView != null) {
            messageView.setMaxLines(landscape ? 2 : 4);
        }
    }

    protected void unregisterHomeKeyReceiver() {
        if (homeKeyReceiver == null) {
            return;
        }
        unregisterReceiver(homeKeyReceiver);
        homeKeyReceiver = null;
    }

    /**
     * Any exception from unregistering is swallowed, and the finally block clears the field either
     * way, so the next registerScreenOffReceiver builds a fresh receiver.
     */
    protected void unregisterScreenOffReceiver() {
        if (screenOffReceiver == null) {
            return;
        }
        try {
            unregisterReceiver(screenOffReceiver);
        } catch (Exception ignored) {

        } finally {
            screenOffReceiver = null;
        }
    }

    public interface LockCallback {
        void onScreenOff();
        void onBackRequested();
        void onHomeKeyPressed();
    }

}
