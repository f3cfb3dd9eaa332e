/*
 * Runs a two-stage unlock animation on a set of views and reports each stage to a
 * LockEventAdapter. run() polls until the check view has a positive y, and then start() chains a
 * pause on the lock view with a parallel group that slides and fades the lock view in, plays a
 * Lottie check animation and reveals the icon. The callback gets onAbort and onUnlockRequested
 * around the first stage and onHide and onShow around the second. After that every view and
 * callback reference is cleared, so an instance can run through only once.
 */
package com.quavinia.touchlock.lite.lock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

public class LockDismissAnimator  implements Runnable{
    private LottieAnimationView lottieView;
    private View lockView;
    private View checkView;
    private View iconView;
    /**
     * Chooses the length of the pause in start(): 250 ms when true, 0 ms when false.
     */
    private boolean delayed;
    private LockEventAdapter callback;

    public LockDismissAnimator(LottieAnimationView lottieView, View lockView, View checkView, View iconView, boolean delayed, LockEventAdapter callback) {
        this.lottieView = lottieView;
        this.lockView = lockView;
        this.checkView = checkView;
        this.iconView = iconView;
        this.delayed = delayed;
        this.callback = callback;
    }

    /**
     * Animates alpha from its current value to that same value, so the view looks unchanged and
     * the animator only fills `duration` milliseconds as a pause inside a sequence.
     */
    private ObjectAnimator fadeView(View view, long duration) {
        final ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", new float[]{view.getAlpha(), view.getAlpha()});
        fade.setDuration(duration);
        return fade;
    }

    private AnimatorSet createIconFade() {
        AnimatorSet iconSet = new AnimatorSet();
        // The icon holds for 100 ms, then its alpha goes from 0 to 1 over 300 ms, which is 400 ms
        // in total.
        ObjectAnimator reveal = ObjectAnimator.ofFloat(iconView, "alpha", new float[]{0f, 1f}).setDuration(300);
        iconSet.playSequentially( fadeView(iconView, 100), reveal);
        return iconSet;
    }

    private Animator createLockFade() {
        ObjectAnimator fadeLock = fadeView(lockView, 100);
        fadeLock.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs when the 100 ms pause on the lock view ends, so the check animation begins
                // 100 ms into the parallel group.
                lottieView.setAnimation("ani_checked.json");
                lottieView.playAnimation();
            }
        });
        return fadeLock;
    }

    private AnimatorSet createSlideIn() {
        AnimatorSet set = new AnimatorSet();
        // Both positions are read when the set is built, so the lock view travels from the check
        // view's y back to its own y at build time.
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(lockView, "y", new float[]{checkView.getY(), lockView.getY()});
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(lockView, "alpha", new float[]{0f, 1f});
        set.setDuration(250);
        set.playTogether(fadeIn, slideIn);
        return set;
    }

    protected boolean isReady() {
        // run() keeps re-posting itself while this is false, so a check view whose y stays at or
        // below zero never starts the animation.
        return checkView.getY() > 0;
    }

    protected void clearReferences() {
        lottieView = null;
        lockView = null;
        checkView = null;
        iconView = null;
        // This is the last step of the sequence, and any start() or run() after it would
        // dereference null fields.
        callback = null;
    }

    protected void start() {
        // With delayed set, onUnlockRequested fires 250 ms after onAbort; otherwise the pause is 0
        // ms and both fire with no wait.
        final ObjectAnimator fadeLockOut = fadeView(lockView, delayed ? 250 : 0);
        fadeLockOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                callback.onAbort();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onUnlockRequested();
            }
        });
        final AnimatorSet checkSequence = new AnimatorSet();
        checkSequence.playTogether(createSlideIn(), createLockFade(), createIconFade());
        checkSequence.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                callback.onHide();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onShow();
                // Runs after onShow so that the callback is still set when it is notified.
                clearReferences();
            }
        });

        lottieView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        AnimatorSet sequence = new AnimatorSet();
        sequence.playSequentially(fadeLockOut, checkSequence);
        sequence.start();
    }

    @Override
    public void run() {
        // Wait until the check view has been laid out before animating
        if(isReady()) {
            start();
        } else {
            // Polls every 25 ms. If layout gives the check view a positive y after 60 ms, the
            // attempts at 0, 25 and 50 ms re-post and start() runs on the fourth attempt, at about
            // 75 ms.
            checkView.postDelayed(this, 25);
        }
    }
}
