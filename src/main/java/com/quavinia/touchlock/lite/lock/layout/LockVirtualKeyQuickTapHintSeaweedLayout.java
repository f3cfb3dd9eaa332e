/*
 * Shows a full-width overlay at the bottom of the screen that fades in, pulses a ring, and unlocks
 * when LockController accepts a quick tap on the background area; otherwise it slides itself away
 * after four idle seconds. A main-looper Handler drives three messages: message 1 re-evaluates
 * state on start and on each TouchState event, message 2 slides the layout out, and message 3
 * bounces the hint text and reposts itself. Callers must create it through inflate(), add it with
 * getParams(), then call start(). close() removes the overlay and the EventBus registration, and
 * runs its body only once whether an animation end, message 1 or a CloseLayoutEvent calls it.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.LockController;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.TouchState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LockVirtualKeyQuickTapHintSeaweedLayout extends RelativeLayout {

    private View ringView;
    private View seaweedBg;
    private View layoutContainer;
    private Handler handler;
    private LockController lockHelper;
    /**
     * True only when hints are enabled and the remote "showUnlockGuide" flag is set; it turns on
     * the repeat-refresh check in message 1.
     */
    private boolean showUnlockGuide;
    private Animation repeatAnimation;
    private TextView hintText;
    private boolean hintEnabled;
    /**
     * Set by the first close(), so later calls do not remove the overlay or unregister a second
     * time.
     */
    private boolean closed;
    /**
     * Set by the first unlock(), so repeated quick taps start only one fade-out.
     */
    private boolean unlocking;

    public LockVirtualKeyQuickTapHintSeaweedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Window parameters for a full-width, wrap-content window pinned to the bottom; it is not
     * focusable and not touch-modal, so touches outside its bounds pass to windows behind it while
     * touches inside reach dispatchTouchEvent.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = TouchLockCommons.getOverlayWindowType(true);

        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    /**
     * Drops the pending slide-out and bounce messages so they do not act on a view that has been
     * removed.
     */
    private synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        handler.removeMessages(2);
        handler.removeMessages(3);
        TouchLockCommons.removeOverlay(this, null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Cancels the idle slide-out so it cannot replace the fade, then fades out with unlock
     * requested; LockUtils.unlock runs later, in animateHide's end callback, after close().
     */
    private synchronized void unlock() {
        if (unlocking) {
            return;
        }
        unlocking = true;
        handler.removeMessages(2);
        animateHide(true, true);
    }

    /**
     * Stops any bounce in progress and its rescheduling message, so the hint stays hidden until
     * showHint runs again.
     */
    private void hideHint() {
        hintText.clearAnimation();
        handler.removeMessages(3);
        hintText.setVisibility(View.INVISIBLE);
    }

    /**
     * Use this instead of the constructor alone, because initViews creates the handler and
     * LockController that start() and touch handling depend on.
     */
    public static LockVirtualKeyQuickTapHintSeaweedLayout inflate(LayoutInflater inflater) {
        LockVirtualKeyQuickTapHintSeaweedLayout layout = (LockVirtualKeyQuickTapHintSeaweedLayout) inflater.inflate(R.layout.layout_lock_virtual_key_quick_tap_hint_seaweed, null);
        layout.initViews();
        return layout;
    }

    private void initViews() {
        seaweedBg = findViewById(R.id.seaweed_bg);
        ringView = findViewById(R.id.ring);
        layoutContainer = findViewById(R.id.layout_container);
        hintText = findViewById(R.id.hint_text);
        hintText.setText(TouchLockCommons.getQuickTapDescription());
        // Moves the hint down by 10% of its own height; repeat count 3 in REVERSE mode gives four
        // 200 ms legs (down, up, down, up), 800 ms in all, ending at rest.
        Animation repeatAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0.1f);
        repeatAnimation.setRepeatCount(3);
        repeatAnimation.setRepeatMode(Animation.REVERSE);
        repeatAnimation.setDuration(200);
        this.repeatAnimation = repeatAnimation;

        ((TextView) findViewById(R.id.keyboard_hint)).setText(Html.fromHtml(
                String.format(getResources().getString(R.string.lock_virtual_key_hint_layout_subtitle),
                        "<font color=#ff9700>", "</font>")
        ));

        lockHelper = new LockController();

        // 1: refresh state, 2: slide the layout out, 3: bounce the hint text
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // The overlay closes itself once TouchLockCommons no longer reports a
                        // cached HideSystemBarLayoutLockVirtualKey view.
                        if (!TouchLockCommons.isViewCached(HideSystemBarLayoutLockVirtualKey.class)) {
                            close();
                        } else if (!hintEnabled) {
                            showHint();
                        } else {
                            // Re-arms the idle timer, so the overlay slides out 4 s after the
                            // latest refresh; each TouchState event pushes that back.
                            removeMessages(2);
                            sendEmptyMessageDelayed(2, 4000);
                            if (showUnlockGuide) {
                                LockSession session = LockManager.getInstance().getCurrent();
                                if (session != null) {
                                    long now = System.currentTimeMillis();
                                    // The stored time is overwritten with now on every refresh, so
                                    // this compares consecutive refreshes: refreshes at 0 s and 7
                                    // s show the hint, while 0 s and 12 s do not.
                                    if (now - session.getUnlockTime() < 10 * 1000) {
                                        showHint();
                                    }
                                    session.setUnlockTime(now);
                                }
                            }
                        }
                        break;

                    case 2:
                        animateHide(false, false);
                        break;

                    case 3:
                        hintText.clearAnimation();
                        hintText.startAnimation(LockVirtualKeyQuickTapHintSeaweedLayout.this.repeatAnimation);
                        // Reposting makes the hint bounce every 2 s until hideHint or close
                        // removes message 3.
                        sendEmptyMessageDelayed(3, 2000);
                        break;
                }
            }
        };
    }

    /**
     * Event coordinates are relative to this layout and seaweedBg's getX/getY are relative to its
     * parent, so the hit test matches only while that parent shares this layout's origin; edges
     * count as inside.
     */
    private boolean isTouchInBg(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float viewX = seaweedBg.getX();
        float viewY = seaweedBg.getY();
        float viewWidth = seaweedBg.getWidth();
        float viewHeight = seaweedBg.getHeight();

        return x >= viewX && x <= viewX + viewWidth && y >= viewY && y <= viewY + viewHeight;
    }

    /**
     * fade=true runs a 400 ms alpha fade (the unlock path); fade=false slides the container down
     * by its full height (the idle path). Both hide the hint at start and close the overlay at
     * end, and only the unlock path then calls LockUtils.unlock.
     */
    private void animateHide(boolean fade, final boolean unlock) {
        Animation animation;
        if (fade) {
            animation = new AlphaAnimation(1, 0);
        } else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    1);
        }
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hideHint();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LockVirtualKeyQuickTapHintSeaweedLayout.this.close();
                if (unlock) {
                    LockUtils.unlock("unlock_by_lock_virtual_key_quick_tap_hint_seaweed_layout");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        layoutContainer.startAnimation(animation);
    }

    private void setBg(boolean pressed) {
        seaweedBg.setBackgroundColor(ContextCompat.getColor(getContext(),
                pressed ? R.color.lock_keys_hint_bar_bg_pressed : R.color.lock_keys_hint_bar_bg_normal));
    }

    /**
     * The container becomes visible only when the fade starts, and the ring pulse starts after the
     * 400 ms fade ends.
     */
    private void fadeIn() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                layoutContainer.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pulseRing();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        layoutContainer.startAnimation(animation);
    }

    /**
     * Two 1.2x pulses on both axes over 1600 ms, after which the ring stays hidden; nothing in
     * this class shows it again.
     */
    private void pulseRing() {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(1600);
        set.playTogether(
                ObjectAnimator.ofFloat(ringView, "scaleX", 1, 1.2f, 1, 1.2f, 1),
                ObjectAnimator.ofFloat(ringView, "scaleY", 1, 1.2f, 1, 1.2f, 1)
        );
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ringView.setVisibility(INVISIBLE);
            }
        });
        set.start();
    }

    /**
     * Clearing any queued message 3 first prevents two bounce loops from running; the first bounce
     * comes after 500 ms.
     */
    private void showHint() {
        hintText.setVisibility(VISIBLE);
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, 500);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isTouchInBg(ev)) {
            if (MotionEvent.ACTION_UP == ev.getAction()) {
                setBg(false);
                if (lockHelper.checkQuickTap()) {
                    unlock();
                }
            } else {
                setBg(true);
            }
        } else {
            setBg(false);
        }

        return true;
    }

    @Subscribe
    public void onEvent(CloseLayoutEvent unused) {
        close();
    }

    /**
     * Registers for events before anything else so TouchState and CloseLayoutEvent arrive, then
     * posts an immediate refresh and starts the fade-in.
     */
    public void start(boolean hintEnabled) {
        EventBus.getDefault().register(this);
        this.hintEnabled = hintEnabled;
        showUnlockGuide = hintEnabled && RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("showUnlockGuide");
        handler.sendEmptyMessage(1);
        fadeIn();
    }

    /**
     * Every touch-state change triggers a refresh, which also restarts the idle slide-out timer.
     */
    @Subscribe
    public void onEvent(TouchState state) {
        handler.sendEmptyMessage(1);
    }
}
