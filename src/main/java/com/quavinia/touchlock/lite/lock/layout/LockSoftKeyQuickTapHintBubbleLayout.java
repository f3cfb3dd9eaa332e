/*
 * Small overlay bubble, sized to its content, that hints at the soft-key unlock and is docked to
 * the screen edge given by TouchLockCommons.getOrientationCode. create inflates it, and initViews
 * builds a main-looper handler, the text, an edge-specific background and a matching nudge
 * animation. show registers on the bus and, only when the current session's scope is soft key,
 * starts the nudge loop and the optional auto-hide; otherwise it dismisses at once. Handler
 * message 2 replays the nudge every 3 s and message 1 dismisses; update changes auto-hide and
 * restarts its 4 s timer. dismiss runs once, cancelling both messages and removing the overlay.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.DelayState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LockSoftKeyQuickTapHintBubbleLayout extends RelativeLayout {
    private TextView hintText;
    private Animation bubbleAnimation;
    private boolean dismissed;
    /**
     * When true, rescheduleHide queues a dismiss 4 s out; when false, no dismiss is pending.
     */
    private boolean autoHide;
    private Handler handler;

    private synchronized void dismiss() {
        if (dismissed) {
            return;
        }

        dismissed = true;

        EventBus.getDefault().unregister(this);
        // Both messages are cleared so neither a replay nor a hide runs on a removed view.
        handler.removeMessages(1);
        handler.removeMessages(2);
        TouchLockCommons.removeOverlay(this, null);
    }

    /**
     * Dynamically load this view.
     *
     * @param inflater  {@link LayoutInflater} instance
     * @return {@link LockSoftKeyQuickTapHintBubbleLayout} instance
     */
    public static LockSoftKeyQuickTapHintBubbleLayout create(final LayoutInflater inflater) {
        LockSoftKeyQuickTapHintBubbleLayout parentView
                = (LockSoftKeyQuickTapHintBubbleLayout) inflater.inflate(R.layout.layout_lock_soft_key_hint_bubble,
                null);
        parentView.initViews();
        return parentView;
    }

    private void initViews() {
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        dismiss();
                        break;
                    case 2:
                        // Clearing first makes each replay start again from zero offset.
                        hintText.clearAnimation();
                        hintText.startAnimation(bubbleAnimation);
                        sendEmptyMessageDelayed(2, 3000);
                        break;
                }
            }
        };

        hintText = findViewById(R.id.hint_text);
        hintText.setText(TouchLockCommons.getQuickTapSoftKeyHint());

        // The same codes pick the gravity in getParams: 1 is left, 2 top, 3 right and anything
        // else bottom, so the background and the slide direction match the docked edge.
        int orientation = TouchLockCommons.getOrientationCode();
        if (1 == orientation) {
            hintText.setBackgroundResource(R.drawable.lock_soft_key_hint_bubble_bg_left);
            // Slides 6% of its own width toward the left edge; the top case moves 15% of its
            // height upward.
            bubbleAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -0.06f,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
        } else if (2 == orientation) {
            hintText.setBackgroundResource(R.drawable.lock_soft_key_hint_bubble_bg_top);
            bubbleAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -0.15f);
        } else if (3 == orientation) {
            hintText.setBackgroundResource(R.drawable.lock_soft_key_hint_bubble_bg_right);
            bubbleAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0.06f,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
        } else {
            // Default is bottom.
            hintText.setBackgroundResource(R.drawable.lock_soft_key_hint_bubble_bg_bottom);
            bubbleAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0.15f);
        }

        // A repeat count of 3 in reverse mode plays out, back, out, back: four 200 ms passes,
        // about 800 ms per nudge, ending where it started.
        bubbleAnimation.setRepeatCount(3);
        bubbleAnimation.setRepeatMode(Animation.REVERSE);
        bubbleAnimation.setDuration(200);
    }

    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.type = TouchLockCommons.getOverlayWindowType(false);
        windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.format = PixelFormat.TRANSLUCENT;

        int orientationCode = TouchLockCommons.getOrientationCode();
        if (1 == orientationCode) {
            windowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        } else if (2 == orientationCode) {
            windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if (3 == orientationCode) {
            windowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        } else {
            windowParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }

        return windowParams;
    }

    private void rescheduleHide() {
        // Removing first means repeated calls restart the 4 s countdown instead of stacking
        // dismisses; with autoHide false, this only cancels.
        handler.removeMessages(1);
        if (autoHide) {
            handler.sendEmptyMessageDelayed(1, 4000);
        }
    }

    public LockSoftKeyQuickTapHintBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(boolean autoHide) {
        // Registered before the scope check so that dismiss in either branch has a registration to
        // remove.
        EventBus.getDefault().register(this);

        com.quavinia.touchlock.lite.lock.LockSession lockController = LockManager.getInstance().getCurrent();
        if (null != lockController && lockController.isScopeSoftKey()) {
            // The first nudge comes 1.5 s after showing.
            handler.sendEmptyMessageDelayed(2, 1500);
            this.autoHide = autoHide;

            rescheduleHide();
        } else {
            dismiss();
        }
    }

    public void update(boolean autoHide) {
        this.autoHide = autoHide;

        rescheduleHide();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(CloseLayoutEvent ignored) {
        dismiss();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(DelayState delay) {
        dismiss();
    }
}
