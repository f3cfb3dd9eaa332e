/*
 * Shows a small top-anchored lock-screen bubble: a hint text plus a tap area that posts ExitState
 * on the EventBus. After inflate runs setupViews, show or showIfActive binds the text and the
 * dismissal options, then starts two main-looper timers: an optional auto-hide and a repeating
 * shake nudge. showIfActive also registers with the EventBus and dismisses at once unless the
 * current LockSession's scope is the screen. dismiss runs at most once: it cancels both timers,
 * removes the overlay, posts ScaleState and unregisters. It is triggered by the timers, by taps,
 * or by several bus events.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.DelayState;
import com.quavinia.touchlock.lite.lock.event.ExitState;
import com.quavinia.touchlock.lite.lock.event.FlagHolder;
import com.quavinia.touchlock.lite.lock.event.HideState;
import com.quavinia.touchlock.lite.lock.event.ScaleState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.NoSubscriberEvent;

public class LockScreenHintBubbleLayout extends ConstraintLayout {
    private static final int MESSAGE_AUTO_HIDE = 1;
    private static final int MESSAGE_NUDGE = 2;

    private TextView hintText;
    private boolean hintClickDismiss;
    private boolean containerClickDismiss;
    private boolean dismissed;
    private Handler handler;
    private Animator shakeAnimator;
    /**
     * In milliseconds; zero or a negative value means no auto-hide. -1 is the default.
     */
    private long autoHideDelay = -1L;

    public LockScreenHintBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void scheduleAutoDismiss() {
        // Removing the pending message first makes a later call restart the timer; for example,
        // 5000 means a dismissal 5 s after the latest call.
        handler.removeMessages(MESSAGE_AUTO_HIDE);
        if (autoHideDelay > 0L) {
            handler.sendEmptyMessageDelayed(MESSAGE_AUTO_HIDE, autoHideDelay);
        }
    }

    private void scheduleNudge() {
        handler.removeMessages(MESSAGE_NUDGE);
        // The first shake comes 1.5 s after showing; the handler then repeats it every 3 s (at 4.5
        // s, 7.5 s and so on).
        handler.sendEmptyMessageDelayed(MESSAGE_NUDGE, 1500L);
    }

    private void bindHint(String hint, long autoHideDelayMs, boolean hintClickDismiss, boolean containerClickDismiss) {
        hintText.setText(hint);
        this.autoHideDelay = autoHideDelayMs;
        this.hintClickDismiss = hintClickDismiss;
        this.containerClickDismiss = containerClickDismiss;
    }

    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = TouchLockCommons.getOverlayWindowType(true);
        // Not focusable and not touch-modal, so touches outside the bubble go to the windows
        // behind it and it never takes key focus.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = 0;
        lp.verticalMargin = LockUtils.getVerticalMargin1();
        lp.format = PixelFormat.TRANSLUCENT;
        return lp;
    }

    public static LockScreenHintBubbleLayout inflate(LayoutInflater inflater) {
        LockScreenHintBubbleLayout layout = (LockScreenHintBubbleLayout) inflater
                .inflate(R.layout.layout_lock_screen_hint_bubble, null);
        layout.setupViews();
        return layout;
    }

    private void setupViews() {
        // A main-looper handler, so dismiss and the shake run on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_AUTO_HIDE:
                        dismiss();
                        break;
                    case MESSAGE_NUDGE:
                        shakeAnimator.start();
                        // Rescheduling from inside the handler keeps the nudge going until dismiss
                        // removes the message.
                        sendEmptyMessageDelayed(MESSAGE_NUDGE, 3000);
                        break;
                }
            }
        };

        View quickTap = findViewById(R.id.quick_tap_container);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) quickTap.getLayoutParams();
        // ConstraintLayout bias runs from 0 to 1 and places the tap area horizontally within its
        // constraints.
        lp.horizontalBias = LockUtils.getHorizontalRatio();
        quickTap.setLayoutParams(lp);

        quickTap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted before the optional dismiss. If nothing subscribes to ExitState, the
                // NoSubscriberEvent handler below dismisses the bubble even when
                // containerClickDismiss is false.
                EventBus.getDefault().post(new ExitState());
                if (containerClickDismiss) {
                    dismiss();
                }
            }
        });

        hintText = findViewById(R.id.hint_text);
        hintText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hintClickDismiss) {
                    dismiss();
                }
            }
        });

        // Defaults until show or showIfActive bind real values: no auto-hide, and both taps
        // dismiss.
        autoHideDelay = -1L;
        hintClickDismiss = true;
        containerClickDismiss = true;

        float shakeAmount = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f,
                getResources().getDisplayMetrics());
        // Moves right by 14dp, back, right again and back over 800 ms, about 200 ms per segment;
        // it never moves left.
        shakeAnimator = ObjectAnimator.ofFloat(hintText, "translationX", 0f, shakeAmount, 0f, shakeAmount, 0f);
        shakeAnimator.setDuration(800L);
    }

    public void show(String hint, long autoHideDelayMs, boolean hintClickDismiss, boolean containerClickDismiss) {
        // Unlike showIfActive, it does not register with the EventBus itself.
        bindHint(hint, autoHideDelayMs, hintClickDismiss, containerClickDismiss);
        scheduleAutoDismiss();
        scheduleNudge();
    }

    @Subscribe
    public void onEvent(CloseLayoutEvent event) {
        dismiss();
    }

    synchronized void dismiss() {
        // The synchronized guard and the flag make repeated triggers no-ops; later messages are
        // already removed below.
        if (dismissed) {
            return;
        }

        dismissed = true;
        handler.removeMessages(MESSAGE_AUTO_HIDE);
        handler.removeMessages(MESSAGE_NUDGE);
        TouchLockCommons.removeOverlay(this, null);
        EventBus.getDefault().post(new ScaleState());
        EventBus.getDefault().unregister(this);
    }

    public void showIfActive(String hint, long autoHideDelayMs, boolean hintClickDismiss, boolean containerClickDismiss) {
        // Registers before the session check, so the immediate dismiss in the else branch has a
        // registration to undo.
        EventBus.getDefault().register(this);
        bindHint(hint, autoHideDelayMs, hintClickDismiss, containerClickDismiss);

        LockSession session = LockManager.getInstance().getCurrent();
        // Without a current session scoped to the screen, the bubble closes at once and no timers
        // start.
        if (session != null && session.isScopeScreen()) {
            scheduleAutoDismiss();
            scheduleNudge();
        } else {
            dismiss();
        }
    }

    @Subscribe
    public void onEvent(DelayState delayState) {
        dismiss();
    }

    @Subscribe
    public void onEvent(FlagHolder flagHolder) {
        dismiss();
    }

    @Subscribe
    public void onEvent(HideState hideState) {
        dismiss();
    }

    @Subscribe
    public void onEvent(NoSubscriberEvent event) {
        // EventBus posts NoSubscriberEvent for an event that no one handled; only unhandled
        // ExitState posts close the bubble.
        if (event.originalEvent instanceof ExitState) {
            dismiss();
        }
    }
}
