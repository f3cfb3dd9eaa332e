/*
 * Full-screen overlay view that decides, from the bound LockSession's unlock method, how the user
 * can unlock. create inflates the layout and bind wires up the child views, the tap limiters, a
 * main-looper handler and the preference flags. startUnlockFlow must then run: it registers on the
 * EventBus and posts the method's intro runnable, which ends by calling applyUnlockMethod to
 * attach the click listeners. Touches, key-up events and bus events then feed tryUnlock, the click
 * limiter and the key buffer, any of which can lead to unlockWithSource or unlock. unlock runs
 * only once: it unregisters from the bus and removes the overlay.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavinia.touchlock.lite.IconFontTextView;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.lock.LockController;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lock.event.AlphaState;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.ExitState;
import com.quavinia.touchlock.lite.lock.event.IntHolder;
import com.quavinia.touchlock.lite.lock.event.ScaleState;
import com.quavinia.touchlock.lite.lock.event.SwipeState;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 锁屏视图.
 */
public class LockScreenLayout extends RelativeLayout {
    /**
     * Concatenated key codes that recordKeyCode compares against its buffer; a full match made of
     * key-ups less than a second apart sends handler message 1.
     */
    private final static String UNLOCK_PATTERN_CODE = "2425242525242524252525";

    /**
     * Set only by unlock; once true, both unlock and applyUnlockMethod return at once.
     */
    private boolean unlocked;
    /**
     * Becomes true at the end of applyUnlockMethod; until then onTouchEvent draws no touch effect.
     */
    private boolean setupDone;
    /**
     * Copied from the session's isMethodEnabled in bind; it also seeds quickTapPending and turns
     * off the unlock guide.
     */
    private boolean fastMode;

    private RelativeLayout quickTapContainer;
    private View quickTapRing;
    private IconFontTextView quickTapIcon;
    private View recoveryUnlockButton;
    private View recoveryUnlockDescription;

    /**
     * Created in bind only for the fingerprint (3, 1500) and quick-tap (6, 1500) methods;
     * tryUnlock uses it only in those two cases.
     */
    private LockController attemptLimiter;
    private LockController fingerprintGate;
    private LockController quickTapLimiter;
    /**
     * Built as (15, 300) in bind; it receives every ACTION_UP, and a true result unlocks the
     * screen.
     */
    private LockController clickLimiter;

    private ImageView touchEffect;
    private Runnable fingerprintRunnable;
    private Runnable quickTapRunnable;
    private Animator fadeAnimator;
    private Handler uiHandler;

    private float touchOffsetX;
    private float touchOffsetY;
    /**
     * Set when LockUtils.unlock reports failure; after that, unlockWithSource returns without
     * calling LockUtils again.
     */
    private boolean unlockGuard;

    private AnimatorSet touchAnimator;
    private boolean showUnlockGuide;
    private boolean showTouchEffect;
    private boolean lockVolumeKeys;
    /**
     * Starts equal to fastMode; while true, tryUnlock sends taps to quickTapLimiter first and
     * clears this flag when that limiter returns true.
     */
    private boolean quickTapPending;

    private String keyBuffer = "";
    /**
     * -1 means no key is pending; any key after it is always more than 1000 ms later, so the
     * buffer starts again.
     */
    private long lastKeyTime = -1;

    private com.quavinia.touchlock.lite.lock.LockSession lockController;

    /**
     * Dynamically load this view.
     *
     * @param inflater  {@link LayoutInflater} instance
     * @param lockController The LockSession
     * @return {@link com.quavinia.touchlock.lite.lock.layout.LockScreenLayout} instance
     */
    public static LockScreenLayout create(final LayoutInflater inflater, com.quavinia.touchlock.lite.lock.LockSession lockController) {
        // Inflated without a parent so the caller can add the view as its own overlay window; bind
        // needs the inflated children, so it must come after this.
        LockScreenLayout parentView
                = (LockScreenLayout) inflater.inflate(R.layout.layout_lock_screen, null);

        parentView.bind(lockController);
        return parentView;
    }

    /**
     * Builds full-screen translucent overlay params; secured adds keep-screen-on. With
     * FLAG_NOT_FOCUSABLE the window gets no key input, so dispatchKeyEvent sees keys only when
     * that flag is left off.
     */
    public static WindowManager.LayoutParams createWindowParams(boolean hasStatusBar, boolean secured) {
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.type = TouchLockCommons.getOverlayWindowType(true);
        windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        if (secured) {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }

        if (hasStatusBar || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.TRANSLUCENT;

        return windowParams;
    }

    public LockScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Listen press to check the unlock pattern.
     *
     * @param keyCode The key code.
     */
    private void recordKeyCode(int keyCode) {
        long timestamp = System.currentTimeMillis();
        // A gap of more than one second between key-ups drops whatever was typed; for example
        // codes 7 then 8 within a second build "78", while a pause of 1.5 s before 8 leaves just
        // "8".
        if (timestamp - lastKeyTime > 1000) {
            keyBuffer = "";
        }
        lastKeyTime = timestamp;
        keyBuffer += keyCode;

        if (TextUtils.equals(UNLOCK_PATTERN_CODE, keyBuffer)) {
            // The buffer is not cleared here, but with lastKeyTime at -1 the next key always
            // resets it.
            lastKeyTime = -1;
            // The unlock goes through the main-looper handler (message 1) rather than being called
            // directly.
            uiHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Apply the unlock method.
     */
    private void applyUnlockMethod() {
        if (unlocked) {
            return;
        }

        // Runs after the intro animation; for quick tap, the container click is routed through
        // onQuickTapClicked, and in fast mode the icon or the fingerprint hint is shown at once.
        NotificationHelper.showLockStateToast(1, lockController.getUnlockPosition());

        switch (lockController.getUnlockMethod()) {
            case "unlock_method_quick_tap":
                if (fastMode) {
                    showQuickTapIcon();
                }

                quickTapContainer.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        onQuickTapClicked();
                    }
                });
                break;
            case "unlock_method_fingerprint":
                if (fastMode) {
                    WindowLayoutHelper.showFingerprintHintWithFlag(2, false, true);
                }
                break;
            default:
                break;
        }

        // Any click elsewhere on the layout counts as a gesture tap.
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                tryUnlock(true);
            }
        });

        setupDone = true;
    }

    private void showQuickTapIcon() {
        // Stops any fade that is running, so the icon stays fully opaque while the hint is up.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        quickTapIcon.setVisibility(VISIBLE);
        quickTapIcon.setAlpha(1);

        // The hint gets 4000 ms and a true third flag in normal mode, and -1 and false in fast
        // mode.
        WindowLayoutHelper.showLockScreenHintBubble(TouchLockCommons.getQuickTapRecordsText(),
                fastMode ? -1L : 4000L,
                !fastMode, false);
    }

    private void scheduleRecoveryButton() {
        // Handler message 2 shows the recovery button after one second; hideRecoveryButton removes
        // that message, so a pending show cannot bring the button back.
        uiHandler.sendEmptyMessageDelayed(2, 1000);
    }

    private void hideRecoveryButton() {
        uiHandler.removeMessages(2);
        recoveryUnlockButton.setVisibility(GONE);
    }

    private void showRecoveryDescription() {
        recoveryUnlockDescription.setVisibility(VISIBLE);
    }

    private synchronized void startTouchEffect(float x, float y) {
        // Cancels the running scale animation first so two animators never drive the same view;
        // onTouchEvent has already shifted x and y by half the image size.
        if (touchAnimator != null && touchAnimator.isRunning()) {
            touchAnimator.cancel();
        }

        // Grows the effect from 0.3 to full scale over 75 ms.
        touchAnimator = new AnimatorSet().setDuration(75);
        touchAnimator.playTogether(ObjectAnimator.ofFloat(touchEffect, "scaleX", 1),
                ObjectAnimator.ofFloat(touchEffect, "scaleY", 1));
        touchEffect.setX(x);
        touchEffect.setY(y);
        touchEffect.setScaleX(0.3f);
        touchEffect.setScaleY(0.3f);
        touchEffect.setVisibility(VISIBLE);

        touchAnimator.start();
    }

    private synchronized void moveTouchEffect(float x, float y) {
        if (touchAnimator != null && touchAnimator.isRunning()) {
            touchAnimator.cancel();
        }

        // On a move the effect jumps to the finger at full scale with no animation.
        touchEffect.setX(x);
        touchEffect.setY(y);
        touchEffect.setScaleX(1);
        touchEffect.setScaleY(1);
        touchEffect.setVisibility(VISIBLE);
    }

    private synchronized void unlock() {
        if (unlocked) {
            return;
        }

        unlocked = true;
        // Unregisters before removing the overlay so no further bus events reach the detached
        // view.
        EventBus.getDefault().unregister(this);
        TouchLockCommons.removeOverlay(this, null);
    }

    private synchronized void unlockWithSource(String source) {
        if (unlockGuard) {
            return;
        }

        unlockGuard = !LockUtils.unlock(source);
    }

    private synchronized void endTouchEffect() {
        if (touchAnimator != null && touchAnimator.isRunning()) {
            touchAnimator.cancel();
        }

        // Shrinks the effect to 0.3 over 75 ms and then hides it.
        touchAnimator = new AnimatorSet().setDuration(75);
        touchAnimator.playTogether(ObjectAnimator.ofFloat(touchEffect, "scaleX", 0.3f),
                ObjectAnimator.ofFloat(touchEffect, "scaleY", 0.3f));
        touchAnimator.addListener(new AnimatorListenerAdapter() {
            // When the next startTouchEffect cancels this animation, the effect is hidden here
            // first and then made visible again by that method.
            @Override public void onAnimationCancel(Animator animation) {
                hideTouchEffect();
            }

            @Override public void onAnimationEnd(Animator animation) {
                touchEffect.clearAnimation();
                hideTouchEffect();
            }
        });

        touchEffect.setVisibility(VISIBLE);

        touchAnimator.start();
    }

    private void hideTouchEffect() {
        touchEffect.setVisibility(INVISIBLE);
    }

    private void initFingerprintRunnable() {
        fingerprintRunnable = new Runnable() {
            @Override public void run() {
                applyUnlockMethod();
            }
        };
    }

    private void initQuickTapRunnable() {
        quickTapRunnable = new Runnable() {
            @Override public void run() {
                // Sequence: the container fades in over 100 ms, then the ring pulses twice (1 to
                // 1.2 to 1, 700 ms each), so the intro takes about 1.5 s before the icon fades and
                // applyUnlockMethod runs.
                Animator appearAnimator = ObjectAnimator.ofFloat(quickTapContainer, "alpha",
                        0, 1).setDuration(100);
                AnimatorSet playQuickTapRing = new AnimatorSet();
                playQuickTapRing.playSequentially(buildQuickTapRingAnimation(),
                        buildQuickTapRingAnimation());
                playQuickTapRing.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        quickTapRing.setVisibility(GONE);
                    }

                    @Override public void onAnimationStart(Animator animation) {
                        quickTapRing.setVisibility(VISIBLE);
                    }
                });

                AnimatorSet totalAnimatorSet = new AnimatorSet();
                totalAnimatorSet.playSequentially(appearAnimator, playQuickTapRing);
                totalAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        fadeAnimator.start();
                        applyUnlockMethod();
                    }
                });
                totalAnimatorSet.start();
            }

            private AnimatorSet buildQuickTapRingAnimation() {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(700);
                animatorSet.playTogether(ObjectAnimator.ofFloat(quickTapRing, "scaleX", 1, 1.2f, 1),
                        ObjectAnimator.ofFloat(quickTapRing, "scaleY", 1, 1.2f, 1));
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationStart(Animator animation) {
                        // Called at the start of each of the two pulses.
                        lockController.recordLockTime(150);
                    }
                });
                return animatorSet;
            }
        };

        // Fades the icon from 1 to 0.15 over 750 ms after a 500 ms delay; it is built only here,
        // so for other methods it stays null.
        fadeAnimator = ObjectAnimator.ofFloat(quickTapIcon, "alpha", 1, 0.15f)
                .setDuration(750);
        fadeAnimator.setStartDelay(500);
    }

    private void onQuickTapClicked() {
        // Handles taps on the quick-tap icon, including those relayed as ExitState from the hint
        // page; if fingerprintGate refuses the tap, it is treated as a non-gesture tap.
        if (fingerprintGate.recordTap()) {
            unlockWithSource("unlock_by_lock_screen_layout_icon");
        } else {
            tryUnlock(false);
        }
    }

    private void tryUnlock(boolean fromGesture) {
        // Only gesture taps count toward the session's interaction count.
        LockSession s = LockManager.getInstance().getCurrent();
        if (s != null && fromGesture) {
            s.incrementInteractionCount();
        }

        // If quickTapLimiter returns false, the tap falls through to the method switch below
        // rather than being dropped.
        if (quickTapPending && quickTapLimiter.recordTap()) {
            quickTapPending = false;
            if (TextUtils.equals("unlock_method_quick_tap",
                    lockController.getUnlockMethod())) {
                WindowLayoutHelper.showQuickTapHintPage();
            }
        } else {
            switch (lockController.getUnlockMethod()) {
                case "unlock_method_fingerprint":
                    // When the session's fingerprint state is disabled, the backup unlock is offered
                    // instead of the hint.
                    if (null != s && s.getFingerprintState().isDisabled()) {
                        WindowLayoutHelper.showFingerprintBackupUnlock(null);
                    }  else if (attemptLimiter.recordTap()) {
                        // Guide level 2 when the unlock guide is on, otherwise level 1.
                        WindowLayoutHelper.showFingerprintHint(
                                showUnlockGuide ? 2 : 1,
                                true);
                    } else if (fingerprintGate.hasRecentTaps()) {
                        WindowLayoutHelper.showFingerprintHint(1, true);
                    }
                    break;
                case "unlock_method_quick_tap":
                    if (showUnlockGuide && attemptLimiter.recordTap()) {
                        showQuickTapIcon();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        int keyAction = keyEvent.getAction();

        // Only key-ups are recorded, so each press adds its code once.
        if (KeyEvent.ACTION_UP == keyAction) {
            recordKeyCode(keyCode);
        }

        // Every key other than the two volume keys is consumed; the volume keys are consumed only
        // when lockVolumeKeys is set.
        return KeyEvent.KEYCODE_VOLUME_DOWN != keyCode
                && KeyEvent.KEYCODE_VOLUME_UP != keyCode
                || lockVolumeKeys;
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(CloseLayoutEvent event) {
        unlock();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The effect is drawn only after setup and when the preference is on; subtracting the
        // offsets centres the image on the finger.
        if (showTouchEffect && setupDone) {
            float eventX = event.getX() - touchOffsetX;
            float eventY = event.getY() - touchOffsetY;

            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    moveTouchEffect(eventX, eventY);
                    break;
                case MotionEvent.ACTION_DOWN:
                    startTouchEffect(eventX, eventY);
                    break;
                case MotionEvent.ACTION_UP:
                // Any other action, such as a cancel, also ends the effect.
                default:
                    endTouchEffect();
                    break;
            }
        }

        if (action == MotionEvent.ACTION_UP) {
            // Every ACTION_UP is counted here, whether or not a touch effect is drawn.
            if (clickLimiter.recordTouch(event)) {
                unlockWithSource("unlock_by_lock_screen_layout_click");
                // Unlock.
                unlock();
            } else {
                // Show remaining clicks required.
                if (clickLimiter.getRemainingCount() <= clickLimiter.getMaxCount() / 3) {
                    NotificationHelper.showRemainingClicksToast(clickLimiter.getRemainingCount());
                }
            }
        }

        // Passing the event to super lets the click listeners set in applyUnlockMethod fire.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void bind(com.quavinia.touchlock.lite.lock.LockSession lockController) {
        this.lockController = lockController;
        this.fastMode = lockController.isMethodEnabled();
        // Message 1 is a key-pattern unlock and message 2 shows the recovery button.
        this.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        unlockWithSource("unlock_by_lock_screen_layout_soft_key_pattern");
                        break;
                    case 2:
                        recoveryUnlockButton.setVisibility(VISIBLE);
                        break;
                }
            }
        };

        quickTapContainer = findViewById(R.id.quick_tap_container);
        // Puts the quick-tap container at the biased position from LockUtils; the hint page uses
        // the same ratios so both icons line up.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) quickTapContainer.getLayoutParams();
        params.horizontalBias = LockUtils.getHorizontalRatio();
        params.verticalBias = LockUtils.getVerticalRatio();
        quickTapContainer.setLayoutParams(params);

        quickTapRing = findViewById(R.id.quick_tap_ring);
        quickTapIcon = findViewById(R.id.quick_tap_icon);
        fingerprintGate = new LockController();
        clickLimiter = new LockController(15, 300);
        quickTapLimiter = new LockController(3, 2000);

        com.quavinia.touchlock.lite.storage.PreferenceStore preferenceStore
                = RemoteConfigManager.getInstance().getPreferenceStore();
        switch (lockController.getUnlockMethod()) {
            case "unlock_method_fingerprint":
                attemptLimiter = new LockController(3, 1500);
                initFingerprintRunnable();
                break;
            case "unlock_method_quick_tap":
                attemptLimiter = new LockController(6, 1500);
                initQuickTapRunnable();
                break;
            default:
                break;
        }

        quickTapPending = fastMode;
        // The guide appears only outside fast mode, and then only when the preference is set.
        showUnlockGuide = !quickTapPending && preferenceStore.getBoolean("showUnlockGuide");
        showTouchEffect = preferenceStore.getBoolean("showTouchEffect");
        lockVolumeKeys = preferenceStore.getBoolean("lockVolumeKeys");

        touchEffect = findViewById(R.id.touch_effect);
        // Half the image size, subtracted from touch points so the effect is centred.
        touchOffsetX = getResources().getDimension(R.dimen.touch_effect_image_width) / 2;
        touchOffsetY = getResources().getDimension(R.dimen.touch_effect_image_height) / 2;

        recoveryUnlockButton = findViewById(R.id.recovery_unlock_button);
        recoveryUnlockButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                hideRecoveryButton();
                showRecoveryDescription();

                AnalyticsLogger2.logEvent("lock_screen_recovery_unlock_button", "click", "");
            }
        });

        recoveryUnlockDescription = findViewById(R.id.recovery_unlock_description);
    }

    public void startUnlockFlow() {
        // Registered here and unregistered only in unlock, so this must follow bind and run once.
        EventBus.getDefault().register(this);

        TouchLockCommons.setFullscreenFlags(this, true, true);

        switch (lockController.getUnlockMethod()) {
            case "unlock_method_fingerprint":
                // Either method waits 500 ms before its intro runnable runs.
                postDelayed(fingerprintRunnable, 500);
                break;
            case "unlock_method_quick_tap":
                postDelayed(quickTapRunnable, 500);
                break;
            default:
                // Other methods unlock at once and skip the lock animation.
                unlock();
                return;
        }

        WindowLayoutHelper.showLockAnimation(lockController.getUnlockMethod());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExitState state) {
        onQuickTapClicked();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScaleState state) {
        // fadeAnimator is null unless the method is quick tap.
        if (null != fadeAnimator) {
            fadeAnimator.start();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntHolder intHolder) {
        // Treated as a gesture tap, and its value is also added to the key-pattern buffer.
        tryUnlock(true);

        recordKeyCode(intHolder.value);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(SwipeState state) {
        scheduleRecoveryButton();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(AlphaState state) {
        hideRecoveryButton();
    }
}
