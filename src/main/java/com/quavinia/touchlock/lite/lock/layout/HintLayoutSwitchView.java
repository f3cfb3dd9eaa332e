/*
 * Draws a two-state switch from stacked images: an active and a normal background, plus an active
 * and a normal knob. A state is shown purely by alpha, with the knob moving by offset between
 * normalBackground's x and that x plus offset. resetToNormal and resetToActive jump to a state at
 * once. animateToNormal and animateToActive return unstarted AnimatorSets for the caller to
 * sequence, and they report through Callback when they finish. onFinishInflate must have run
 * first, because all of these read the child views and offset.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavinia.touchlock.lite.R;

public class HintLayoutSwitchView extends RelativeLayout {
    private ImageView activeBackground;
    private ImageView normalBackground;
    private ImageView activeButton;
    private ImageView normalButton;
    /**
     * Knob travel of 22dp, set in onFinishInflate; at density 3.0 that is 66px.
     */
    private float offset;

    public HintLayoutSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatorSet animateToNormal(long duration, final Callback callback) {
        float x = normalBackground.getX();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        // Three-value keyframes keep each alpha unchanged for the first half and cross-fade in the
        // second half; for 300 ms that is 150 ms still and 150 ms fading. The active knob slides
        // back from x + offset to x over the full duration.
        animatorSet.playTogether(ObjectAnimator.ofFloat(activeBackground, "alpha", 1, 1, 0),
                ObjectAnimator.ofFloat(normalBackground, "alpha", 0, 0, 1),
                ObjectAnimator.ofFloat(activeButton, "alpha", 1, 1, 0),
                ObjectAnimator.ofFloat(normalButton, "alpha", 0, 0, 1),
                ObjectAnimator.ofFloat(activeButton, "x", x + offset, x),
                ObjectAnimator.ofFloat(normalButton, "x", x));
        // A null callback adds no listener, so the set ends silently.
        if (callback != null) {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    callback.onDisabled();
                }
            });
        }
        return animatorSet;
    }

    public AnimatorSet animateToActive(long duration, final Callback callback) {
        float x = normalBackground.getX();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        // Mirror of animateToNormal: the normal layers fade out during the second half while the
        // normal knob slides to x + offset. onEnabled fires at the end.
        animatorSet.playTogether(ObjectAnimator.ofFloat(activeBackground, "alpha", 0, 0, 1),
                ObjectAnimator.ofFloat(normalBackground, "alpha", 1, 1, 0),
                ObjectAnimator.ofFloat(activeButton, "alpha", 0, 0, 1),
                ObjectAnimator.ofFloat(normalButton, "alpha", 1, 1, 0),
                ObjectAnimator.ofFloat(activeButton, "x", x + offset),
                ObjectAnimator.ofFloat(normalButton, "x", x, x + offset));
        if (callback != null) {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    callback.onEnabled();
                }
            });
        }
        return animatorSet;
    }

    public void resetToNormal() {
        float x = normalBackground.getX();
        activeBackground.setAlpha(0f);
        normalBackground.setAlpha(1f);
        activeButton.setAlpha(0f);
        normalButton.setAlpha(1f);
        // Only the visible knob is placed; the active knob keeps its position but has alpha 0.
        normalButton.setX(x);
    }

    public void resetToActive() {
        float x = normalBackground.getX();
        activeBackground.setAlpha(1f);
        normalBackground.setAlpha(0f);
        activeButton.setAlpha(1f);
        normalButton.setAlpha(0f);
        // Places the active knob at the far end, the same point animateToActive ends on.
        activeButton.setX(x + offset);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        activeBackground = findViewById(R.id.bg_active);
        normalBackground = findViewById(R.id.bg_normal);
        activeButton = findViewById(R.id.btn_active);
        normalButton = findViewById(R.id.btn_normal);
        offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, getResources().getDisplayMetrics());
    }

    /**
     * onEnabled fires when an animateToActive set ends, and onDisabled when an animateToNormal set
     * ends.
     */
    public interface Callback {
        void onEnabled();
        void onDisabled();
    }
}
