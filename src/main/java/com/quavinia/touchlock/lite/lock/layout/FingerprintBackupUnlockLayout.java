/*
 * Full-screen overlay that shows the current lock session's fingerprint status and unlocks the
 * lock when both icons are held together for more than 500 ms. One main-looper handler drives it:
 * message 1 auto-dismisses, message 2 ticks the retry countdown once a second, and message 3 polls
 * the two press timestamps every 100 ms while either icon is held. The touch listeners write those
 * timestamps, updateStatus redraws the texts and rearms the timers, and dismiss tears everything
 * down once. Callers create it through inflate, which builds the handler, then call show, which
 * registers it on the event bus so that ShowState, DelayState or CloseLayoutEvent close it.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.lock.AuthState;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lock.event.AlphaState;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.DelayState;
import com.quavinia.touchlock.lite.lock.event.ShowState;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FingerprintBackupUnlockLayout extends RelativeLayout {
    private TextView titleView;
    private TextView contentView;
    /**
     * Time of the latest left-icon press in epoch millis: 0 before any press and -1 after release,
     * so only positive values count as held.
     */
    private long leftPressTime;
    /**
     * Same convention as leftPressTime, for the right icon.
     */
    private long rightPressTime;
    /**
     * Set by the first dismiss so that teardown runs at most once.
     */
    private boolean dismissed;
    private Handler handler;
    private GestureDetectorCompat gestureDetector;
    /**
     * Caller text that, when non-empty, replaces the title after every status redraw.
     */
    private CharSequence pendingText;
    /**
     * Latched when the two-icon hold fires, so later polls of message 3 do nothing and unlock is
     * attempted only once.
     */
    private boolean unlockStarted;

    public FingerprintBackupUnlockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the temporary lockout message and re-checks in one second through message 2, which
     * calls back here while the lockout lasts, so the seconds count down. The remaining millis
     * plus one whole second are divided by 1000: 2500 ms left shows 3, and 0 ms left shows 1.
     */
    private void showRetryCountdown() {
        titleView.setText(R.string.lock_fingerprint_backup_unlock_hint);
        long seconds = (TouchLockCommons.getRevivalRemainingMillis() + 1000) / 1000;
        contentView.setText(getContext().getString(R.string.lock_fingerprint_backup_unlock_authentication_recoverable_error, seconds + ""));

        handler.sendEmptyMessageDelayed(2, 1000);
    }

    /**
     * Translucent window covering the whole screen that keeps the screen on and, being not
     * focusable, takes no key input.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = TouchLockCommons.getOverlayWindowType(true);
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    /**
     * Removing any queued check before sending a new one keeps a single polling chain, even when
     * both icons go down within the same 100 ms tick.
     */
    private synchronized void scheduleCheck() {
        handler.removeMessages(3);
        handler.sendEmptyMessage(3);
    }

    /**
     * Posts AlphaState on the bus and drops all three pending messages so no timer fires after the
     * overlay window is removed.
     */
    private synchronized void dismiss() {
        if (dismissed) return;
        dismissed = true;

        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new AlphaState());

        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        TouchLockCommons.removeOverlay(this, null);
    }

    /**
     * Use this factory rather than the constructor, because setupViews creates the handler that
     * show, dismiss and the touch listeners rely on.
     */
    public static FingerprintBackupUnlockLayout inflate(LayoutInflater inflater) {
        FingerprintBackupUnlockLayout layout = (FingerprintBackupUnlockLayout) inflater.inflate(R.layout.layout_fingerprint_backup_unlock, null);
        layout.setupViews();
        return layout;
    }

    private void setupViews() {
        // Bound to the main looper so every timer updates views on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        dismiss();
                        break;
                    }
                    // Countdown tick: keeps counting while temporarily disabled, shows the
                    // permanent error without queueing another tick when disabled, and otherwise
                    // closes.
                    case 2: {
                        LockSession lockSession = LockManager.getInstance().getCurrent();
                        if (lockSession != null) {
                            switch (String.valueOf(lockSession.getFingerprintState().status)) {
                                case "disabled_temporarily": {
                                    showRetryCountdown();
                                    break;
                                }
                                case "disabled": {
                                    titleView.setText(R.string.lock_fingerprint_backup_unlock_hint);
                                    contentView.setText(R.string.lock_fingerprint_backup_unlock_authentication_unrecoverable_error);
                                    break;
                                }
                                default: {
                                    // On "start" the overlay closes and the auto-hiding type 2
                                    // fingerprint hint is shown half a second later; any other
                                    // status just closes it.
                                    if ("start".equals(String.valueOf(lockSession.getFingerprintState().status))) {
                                        dismiss();
                                        postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                WindowLayoutHelper.showFingerprintHint(2, true);
                                            }
                                        }, 500);
                                    } else {
                                        dismiss();
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Hold poll. With the right icon pressed at t=1300 after the left, polls run
                    // at roughly 1300, 1400 and onward; at 1800 the gap is exactly 500, not more,
                    // so the poll near 1900 unlocks.
                    case 3: {
                        if(unlockStarted){
                            break;
                        }

                        // Both icons held for longer than 500 ms unlocks
                        if (leftPressTime > 0 && rightPressTime > 0 &&
                                (System.currentTimeMillis() - (Math.max(leftPressTime, rightPressTime)) > 500)) {
                            // Set before dismiss so the poll queued below, which still sees both
                            // icons held, stops at the guard on its next run.
                            unlockStarted = true;
                            dismiss();

                            // Marks in analytics a backup unlock made while the fingerprint state
                            // reports disabled.
                            LockSession lockSession = LockManager.getInstance().getCurrent();
                            if (lockSession != null && lockSession.getFingerprintState().isDisabled()) {
                                AnalyticsLogger2.logEvent("fingerprints", "unlock_by_fingerprint_backup_unlock_with_error", "");
                            }
                            // Only a successful LockUtils.unlock marks the session's fingerprint
                            // unlock as complete.
                            if (LockUtils.unlock("unlock_by_fingerprint_backup_unlock")) {
                                lockSession.completeFingerprintUnlock();
                            }
                        } else {
                            // updateStatus clears every queued message, including this poll, and
                            // for most statuses rearms the 5 second auto-dismiss, so the overlay
                            // stays up while a finger rests on an icon.
                            updateStatus();
                        }

                        // Polling continues only while at least one icon is held; once both are
                        // released the chain ends until the next press calls scheduleCheck.
                        if (leftPressTime > 0 || rightPressTime > 0) {
                            sendEmptyMessageDelayed(3, 100);
                        }
                        break;
                    }
                }
            }
        };

        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content);
        View iconLeft = findViewById(R.id.icon_left);
        View iconRight = findViewById(R.id.icon_right);

        // A downward fling (positive velocityY) anywhere on the layout closes it.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (velocityY > 0) {
                    dismiss();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        iconLeft.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // Each press restamps the time, so lifting and pressing again restarts the
                        // 500 ms wait.
                        leftPressTime = System.currentTimeMillis();
                        scheduleCheck();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {
                        // -1 marks the icon released; the poll then cannot unlock, and stops once
                        // both icons read -1.
                        leftPressTime = -1;
                        break;
                    }
                }
                return false;
            }
        });
        iconRight.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        rightPressTime = System.currentTimeMillis();
                        scheduleCheck();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {
                        rightPressTime = -1;
                        break;
                    }
                }
                return false;
            }
        });
        // The hide button closes the overlay without unlocking.
        findViewById(R.id.hide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * With no current session the overlay just closes. All three messages are cleared first, so
     * each redraw leaves at most one fresh auto-dismiss, and a countdown tick only when
     * showRetryCountdown queues one.
     */
    private void updateStatus() {
        LockSession lockSession = LockManager.getInstance().getCurrent();
        if(lockSession == null){
            dismiss();
            return;
        }

        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);

        AuthState authState = lockSession.getFingerprintState();
        switch (String.valueOf(authState.status)) {
            case "not_match": {
                // For up to two failures the title shows 5 minus the count, e.g. retryCount 2
                // shows 3; from the third failure a plain failure title is shown. Both close after
                // 5 s.
                if (authState.retryCount <= 2) {
                    titleView.setText(getContext().getString(R.string.lock_fingerprint_backup_unlock_authentication_failed_too_many_times, (5 - authState.retryCount) + ""));
                    contentView.setText(R.string.lock_fingerprint_backup_unlock_hint);

                    handler.sendEmptyMessageDelayed(1, 5000);
                } else {
                    titleView.setText(R.string.lock_fingerprint_backup_unlock_authentication_failed);
                    contentView.setText(R.string.lock_fingerprint_backup_unlock_hint);

                    handler.sendEmptyMessageDelayed(1, 5000);
                }
                break;
            }
            case "disabled_temporarily": {
                showRetryCountdown();
                break;
            }
            // A permanent lockout arms no auto-dismiss, so the message stays until a gesture, the
            // hide button or an event closes it.
            case "disabled": {
                titleView.setText(R.string.lock_fingerprint_backup_unlock_hint);
                contentView.setText(R.string.lock_fingerprint_backup_unlock_authentication_unrecoverable_error);
                break;
            }
            default: {
                titleView.setText(R.string.lock_fingerprint_backup_unlock_hint);
                contentView.setText(R.string.lock_fingerprint_backup_unlock_authentication_normal);

                handler.sendEmptyMessageDelayed(1, 5000);
                break;
            }
        }

        // Applied last so caller text wins over every status title.
        if (!TextUtils.isEmpty(pendingText)) {
            titleView.setText(pendingText);
        }
    }

    @Subscribe
    public void onEvent(CloseLayoutEvent event) {
        dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * ShowState is posted before registering, so this instance does not receive its own post while
     * overlays already listening close. The display is logged only when a lock session exists;
     * otherwise the overlay closes at once.
     */
    public void show(CharSequence text) {
        EventBus.getDefault().post(new ShowState());
        EventBus.getDefault().register(this);

        LockManager lockManager = LockManager.getInstance();
        if(lockManager.hasCurrent()) {
            pendingText = text;
            updateStatus();
            AnalyticsLogger2.logEvent("fingerprints", "backup_patten_display", "");
        }else{
            dismiss();
        }
    }

    /**
     * Replaces the title text and redraws, which also restarts the auto-dismiss timer for most
     * statuses.
     */
    public void updateHint(CharSequence text) {
        this.pendingText = text;
        updateStatus();
    }

    /**
     * DelayState closes the overlay just as CloseLayoutEvent does.
     */
    @Subscribe
    public void onEvent(DelayState event) {
        dismiss();
    }

    /**
     * A ShowState posted by another layout's show closes this one.
     */
    @Subscribe
    public void onEvent(ShowState event) {
        dismiss();
    }
}
