/*
 * Runs a small, icon-sized overlay in the top-left corner that counts down before a lock and
 * reports why it stopped. When the policy has a timeout, a CountdownCircle shows the time;
 * otherwise the icon breathes and, for levels 2 and 3, pulses once a second from a handler tick.
 * The countdown is stopped once, with a reason code, by a screen-height change during a full lock,
 * by the lock controller after a touch release or an ExitState event, or when the target package
 * leaves the foreground. circleListener.onFinished calls the StopListener and then finish(), which
 * removes the overlays and pending messages and posts a FlagHolder whose enabled flag is false
 * only for reason 1. Call create() and then start().
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.IconFontTextView;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TopPackageDetector;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.lock.LockController;
import com.quavinia.touchlock.lite.lock.LockPolicy;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.ExitState;
import com.quavinia.touchlock.lite.lock.event.FlagHolder;
import com.quavinia.touchlock.lite.lock.event.Placeholder;
import com.quavinia.touchlock.lite.widget.CountdownCircle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CountdownLayout extends RelativeLayout {

    private IconFontTextView icon;
    private CountdownCircle countdownCircle;
    private Animation alphaAnimation;
    private Animation scaleAnimation;
    private Handler handler;
    private CountdownCircle.CircleListener circleListener;
    private LockController.ControllerListener controllerListener;
    /**
     * Lock settings read throughout. timeoutSeconds chooses circle or breathe mode, and level,
     * fullLock, showCountdown, targetPackage and requiresConfirm switch individual behaviours.
     */
    private LockPolicy state;

    /**
     * Set by the first stopCountdown call, so later stop requests are dropped.
     */
    private boolean stopping;
    private StopListener stopListener;
    private LockController controller;
    private CountdownLayoutHeightChangedMonitor heightMonitor;
    /**
     * Guards finish() so the teardown and the FlagHolder post happen once, even if both onFinished
     * and a CloseLayoutEvent arrive.
     */
    private boolean stopped;
    private View breatheView;

    /**
     * Holds 1 or 2. startCountdown seeds it (1 in circle mode, 2 in breathe mode), the first
     * stopCountdown overwrites it, and finish() turns it into FlagHolder.enabled.
     */
    private int stopReason;


    /**
     * The once-a-second tick is only for breathe mode; in circle mode the CountdownCircle shows
     * the time instead.
     */
    private void scheduleTick() {
        if (state.timeoutSeconds > 0) {
            return;
        }

        handler.sendEmptyMessageDelayed(2, 1000);
    }

    private void stopCountdown(int reason) {
        // Only the first stop request proceeds and sets the reason; later ones are logged and
        // dropped.
        synchronized (this) {
            if (stopping) {
                ErrorLogger.logDebug("KingLogLock", "skip stopCountdown request");
                return;
            } else {
                stopping = true;
                stopReason = reason;
            }
        }

        // In circle mode the circle is stopped on the UI thread, with the stop posted when the
        // call comes from another thread. In breathe mode there is no circle, so onFinished(-1) is
        // called directly, which reports the reason and finishes.
        if (state.timeoutSeconds > 0) {
            if (TouchLockCommons.isMainThread()) {
                countdownCircle.stop();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        countdownCircle.stop();
                    }
                });
            }
        } else {
            circleListener.onFinished(-1);
        }
    }

    /**
     * Called only from onStarted when fullLock is set. The monitor is a separate full-height
     * overlay, and its listener is attached in onAdded, after the window exists.
     */
    private void showHeightMonitor() {
        heightMonitor = CountdownLayoutHeightChangedMonitor.inflate(LayoutInflater.from(getContext()));
        TouchLockCommons.addOrReplaceOverlay(heightMonitor, CountdownLayoutHeightChangedMonitor.getParams(), new TouchLockCommons.ViewAddOrReplaceCallback<CountdownLayoutHeightChangedMonitor>() {
            @Override
            public void onAdded(CountdownLayoutHeightChangedMonitor view, WindowManager.LayoutParams monitorParams) {
                heightMonitor.setHeightListener(new CountdownLayoutHeightChangedMonitor.HeightListener() {
                    private boolean done = false;

                    @Override
                    public void onHeightChanged() {
                        // The done flag lets this fire stopCountdown(1) once per monitor, because
                        // the monitor can report again on later layouts. Reason 1 later yields
                        // FlagHolder.enabled false.
                        if (state.fullLock) {
                            synchronized (this) {
                                if (done) {
                                    return;
                                } else {
                                    done = true;
                                }
                            }

                            stopCountdown(1);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs only with a target package. Message 1 then polls every 200 ms and stops with reason 2
     * as soon as another package, or none, is on top.
     */
    private void checkForeground() {
        if (TextUtils.isEmpty(state.targetPackage)) {
            return;
        }

        handler.sendEmptyMessage(1);
    }

    private void releaseMonitor() {
        if (heightMonitor != null) {
            heightMonitor.removeFromWindow();
        }
    }

    private void removeCheckMessage() {
        handler.removeMessages(1);
    }

    private void removeTickMessage() {
        handler.removeMessages(2);
    }

    public interface StopListener {
        void onStopped(int reason, int timeLeft);
    }

    /**
     * A square window of the icon container size, positioned by the LockUtils margins.
     * FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL leave keys and outside touches to the apps
     * underneath, and FLAG_KEEP_SCREEN_ON holds the screen on while the window is shown.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.type = TouchLockCommons.getOverlayWindowType(true);
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        int size = (int) MainApplication.getInstance().getResources().getDimension(R.dimen.lock_screen_layout_icon_container_size);

        params.width = params.height = size;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.horizontalMargin = LockUtils.getHorizontalMargin1();
        params.verticalMargin = LockUtils.getVerticalMargin1();
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    /**
     * Unregisters first so no further events arrive. It then drops the monitor and the pending
     * poll and tick messages so neither runs on a removed view, and finally removes this overlay.
     */
    private synchronized void finish() {
        if (stopped) {
            return;
        } else {
            stopped = true;
        }

        EventBus.getDefault().unregister(this);

        releaseMonitor();
        removeCheckMessage();
        removeTickMessage();
        TouchLockCommons.removeOverlay(this, null);

        FlagHolder holder = new FlagHolder();
        // For example, a height change during a full lock (reason 1) posts enabled false, while a
        // foreground change (reason 2) posts true. A CloseLayoutEvent before any stop keeps the
        // seed, which gives false in circle mode and true in breathe mode.
        holder.enabled = CountdownLayout.this.stopReason != 1;

        EventBus.getDefault().post(holder);
    }

    public CountdownLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Breathe mode: fades between full and 60% opacity every second, reversing with no repeat
     * limit.
     */
    private void initBreatheAnimation() {
        alphaAnimation = new AlphaAnimation(1f, .6f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setFillBefore(true);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setFillEnabled(true);
    }

    private void showCountdownCircle() {
        countdownCircle.setVisibility(VISIBLE);
        countdownCircle.setListener(circleListener);
    }

    /**
     * One quick pulse: grows to 120% about the centre in 100 ms and shrinks back, leaving no
     * lasting scale.
     */
    private void initScaleAnimation() {
        scaleAnimation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setFillBefore(false);

        scaleAnimation.setFillAfter(false);
    }

    public static CountdownLayout create(LayoutInflater inflater, LockPolicy state) {
        CountdownLayout layout = (CountdownLayout) inflater.inflate(R.layout.layout_countdown, null);

        layout.init(state);

        return layout;
    }

    /**
     * Builds the listeners before looking up the views. Only circle mode attaches circleListener
     * to the circle; breathe mode calls it directly.
     */
    private void init(LockPolicy state) {
        this.state = state;
        stopping = false;

        // 1: foreground package check, 2: tick, 3: controller check
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        TopPackageDetector.TopPackageResult result = TopPackageDetector.getTopPackage(getContext());
                        // Keeps polling every 200 ms while the target is on top. A result with no
                        // package name also counts as gone and stops with reason 2.
                        if (result.hasPackageName() && TextUtils.equals(CountdownLayout.this.state.targetPackage, result.packageName)) {
                            sendEmptyMessageDelayed(1, 200);
                        } else {
                            stopForTimeout();
                        }
                        break;

                    case 2:
                        resetCircle();
                        // Re-posts itself, so ticks continue until finish() removes message 2.
                        sendEmptyMessageDelayed(2, 1000);
                        break;

                    case 3:
                        // Sent on touch release; because the handler uses the main looper, the
                        // controller check runs on the main thread.
                        startControllerCheck();
                        break;
                }
            }
        };

        controller = new LockController();
        controllerListener = new LockController.ControllerListener() {
            @Override
            public void onStateChanged(boolean allowed) {
                // Allowed stops with reason 2. Not allowed stops with reason 1 only when
                // confirmation is required; otherwise the countdown keeps running.
                if (allowed) {
                    stopCountdown(2);
                } else if (CountdownLayout.this.state.requiresConfirm) {
                    stopCountdown(1);
                }
            }
        };

        circleListener = new CountdownCircle.CircleListener() {
            @Override
            public void onStarted(int timeLeft) {
                // Start-of-countdown effects shared by both modes; in breathe mode startCountdown
                // calls this with -1.
                if (state.fullLock) {
                    showHeightMonitor();
                }

                if (scaleAnimation != null) {
                    icon.startAnimation(scaleAnimation);
                }

                if (alphaAnimation != null) {
                    breatheView.setVisibility(VISIBLE);
                    breatheView.startAnimation(alphaAnimation);
                }

                if (state.showCountdown) {
                    WindowLayoutHelper.showLockScreenHintBubble(getResources().getString(R.string.countdown_layout_hint_text_click_icon_to_lock), -1, false, true);
                }

                EventBus.getDefault().post(new Placeholder());
            }

            @Override
            public void onPulse(int timeLeft) {
                if (scaleAnimation != null) {
                    icon.startAnimation(scaleAnimation);
                }
            }

            @Override
            public void onFinished(int timeLeft) {
                // The listener sees the stop reason before finish() converts it to
                // FlagHolder.enabled.
                if (stopListener != null) {
                    stopListener.onStopped(stopReason, timeLeft);
                }

                finish();
            }
        };

        icon = findViewById(R.id.icon);
        countdownCircle = findViewById(R.id.countdown_circle);
        breatheView = findViewById(R.id.countdown_breathe);

        // Levels 2 and 3 show the lock glyph and get the pulse, and level 4 shows standby with no
        // pulse. Any other level keeps the icon from the layout, with no pulse.
        int level = state.level;
        if (2 == level) {
            icon.setText(R.string.iconfont_lock);
            initScaleAnimation();
        } else if (3 == level) {
            icon.setText(R.string.iconfont_lock);
            initScaleAnimation();
        } else if (4 == level) {
            icon.setText(R.string.iconfont_standby);
        }

        // Exactly one mode is prepared: the circle when a timeout is set, otherwise the breathe
        // animation.
        if (state.timeoutSeconds > 0) {
            showCountdownCircle();
        } else {
            initBreatheAnimation();
        }
    }

    private void startControllerCheck() {
        // Runs on each touch release and each ExitState event, and adds controllerListener to the
        // controller on each call.
        controller.addListener(controllerListener);
    }

    private void resetCircle() {
        circleListener.onPulse(-1);
    }

    private void stopForTimeout() {
        stopCountdown(2);
    }

    /**
     * Seeds stopReason after starting; stopCountdown overwrites it on the first stop.
     */
    private void startCountdown() {
        if (state.timeoutSeconds > 0) {
            countdownCircle.start(state.timeoutSeconds);
            stopReason = 1;
        } else {
            circleListener.onStarted(-1);
            stopReason = 2;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch release triggers a controller check through the handler, and the touch still
        // dispatches normally.
        if (MotionEvent.ACTION_UP == ev.getAction()) {
            handler.sendEmptyMessage(3);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Subscribe
    public void onEvent(CloseLayoutEvent event) {
        // Finishes without calling the StopListener, using whatever value stopReason holds.
        finish();
    }

    /**
     * Registers for events and stores the listener before starting, so a later stop or close can
     * reach both.
     */
    public void start(StopListener stopListener) {
        EventBus.getDefault().register(this);
        this.stopListener = stopListener;
        startCountdown();
        scheduleTick();
        checkForeground();
    }

    @Subscribe
    public void onEvent(ExitState event) {
        startControllerCheck();
    }
}
