/*
 * Shows an overlay bubble that animates a button upward beside a hint text. The bubble removes
 * itself on the first touch or back-key release that comes at least 800 ms after the animation
 * started. inflateHintBubble inflates the layout and runs setup, createLayoutParams builds the
 * overlay window parameters, and show starts the animation and subscribes to EventBus. Input posts
 * message 1 to a main-looper Handler, which calls dismissAfterDelay. That method unregisters from
 * EventBus, removes the overlay and, for hint type 1, starts a permission watcher.
 */
package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.lock.event.PositionState;
import com.quavinia.touchlock.lite.setting.PermissionMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ScrollWindowLayout extends RelativeLayout {
    private int hintType;
    private String settingKey;
    private String settingValue;
    private TextView hintView;
    private View button;
    private AnimationSet animationSet;
    /**
     * Wall-clock time at which the animation started, or -1 until onAnimationStart fires, so
     * earlier input is ignored.
     */
    private long shownTime;
    private Handler handler;
    /**
     * Keeps the overlay from being removed twice when several input events pass the time check.
     */
    private boolean dismissed;


    public ScrollWindowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Dismisses only once the animation has been running for at least 800 ms.
    private synchronized void dismissAfterDelay() {
        if (shownTime == -1) {
            return;
        }
        long shownDuration = System.currentTimeMillis() - shownTime;
        // Input that comes too early is dropped, not deferred: nothing reschedules the check, so
        // the user must touch or press back again.
        if (shownDuration >= 800) {
            if (dismissed) {
                return;
            }
            dismissed = true;
            EventBus.getDefault().unregister(ScrollWindowLayout.this);
            TouchLockCommons.removeOverlay(ScrollWindowLayout.this, null);
            if (hintType == 1) {
                // Only hint type 1 passes its setting key and value to PermissionMonitor, with the
                // "accessibility" label, after the bubble is gone.
                PermissionMonitor.startWatcher(settingKey,
                        "accessibility", settingValue);
            }
        }
    }


    public static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = TouchLockCommons.getOverlayWindowType(false);
        // No FLAG_NOT_FOCUSABLE is set, so the window can take key focus and receive the back key
        // handled below.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        final float FINAL_HEIGHT = 270.0f;
        // 270 dp is converted to pixels for the current density; at a density of 3.0 this gives
        // 810 px.
        layoutParams.height = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                FINAL_HEIGHT,
                context.getResources().getDisplayMetrics());
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        return layoutParams;
    }

    public static ScrollWindowLayout inflateHintBubble(final LayoutInflater layoutInflater, int hintType,
        final String settingKey, final String settingValue) {
        final ScrollWindowLayout hintBubble = (ScrollWindowLayout)
                layoutInflater.inflate(R.layout.layout_hint_scroll_bubble, null);
        hintBubble.setup(hintType, settingKey, settingValue);
        return hintBubble;
    }

    private void setup(final int hintType, final String settingKey, final String settingValue) {
        this.settingKey = settingKey;
        this.hintType = hintType;
        this.settingValue = settingValue;
        // Messages are handled on the main thread, so the dismissal check and the overlay removal
        // run there whichever thread sent the message.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    dismissAfterDelay();
                }
            }
        };
        button = findViewById(R.id.btn);
        hintView = findViewById(R.id.hint);
        // Hint types 1 and 2 insert the accessibility service name into their text. Type 2 also
        // passes yellow font tags as format arguments, which Html.fromHtml renders. Any other type
        // keeps the layout's own text.
        if(1 == this.hintType) {
            hintView.setText(MainApplication.getInstance().getString(
                R.string.guide_permission_samsung_window_hint,
                MainApplication.getInstance().getString(R.string.accessibility_service_name)));
        } else if(2 == this.hintType) {
            hintView.setText(Html.fromHtml(MainApplication.getInstance().getString(
                R.string.guide_permission_window_accessibility_reset_title,
                "<font color=#FFFF00>",
                "</font>",
                MainApplication.getInstance().getString(R.string.accessibility_service_name))));
        } else if(3 == this.hintType) {
            hintView.setText(R.string.dialog_score_scroll_hint);
        }

        float fromYValue = .0f;
        // Y values are fractions of the button's own height, so the button rises 2.56 times its
        // height: a 100 px button travels 256 px.
        float toYValue = -2.56f;
        Animation translateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, .0f, TranslateAnimation.RELATIVE_TO_SELF, .0f,
                TranslateAnimation.RELATIVE_TO_SELF, fromYValue, TranslateAnimation.RELATIVE_TO_SELF, toYValue);
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(false);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        // One repeat plays the rise twice, 2000 ms in all, jumping back to the start between runs
        // because RESTART is the default repeat mode.
        translateAnimation.setRepeatCount(1);
        
        final int ANIMATION_OFFSET_MS = 1700;
        Animation alphaAnimation = new AlphaAnimation(1.f, 0.1f);
        // The fade runs from 1700 ms to 2000 ms, so it ends with the second rise; fillAfter leaves
        // the button at 10% opacity.
        alphaAnimation.setStartOffset(ANIMATION_OFFSET_MS);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
 
        // false lets each animation keep its own interpolator instead of sharing the set's.
        animationSet = new AnimationSet(false);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                shownTime = System.currentTimeMillis();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                button.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        shownTime = -1;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // A back-key release triggers the dismissal check and is consumed. Every other key returns
        // false without being dispatched to child views.
        if((KeyEvent.ACTION_UP == keyEvent.getAction()) && (KeyEvent.KEYCODE_BACK == keyEvent.getKeyCode())) {
            handler.sendEmptyMessage(1);
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch event, moves included, triggers the check, and the event is still delivered
        // to the children.
        handler.sendEmptyMessage(1);
        return super.dispatchTouchEvent(event);
    }
    public void show() {
        button.startAnimation(animationSet);
        // This registration is undone only by dismissAfterDelay.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(PositionState event) {
        // PositionState events are only logged, and only for hint types 1 and 2.
        if (1 == hintType || 2 == hintType) {
            AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_2_lock", "");
        }
    }


}
