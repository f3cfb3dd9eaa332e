/*
 * Draws four PIN progress dots and shakes them sideways when an entry is wrong. setup() must run
 * after inflation and before the other methods, because it looks up the dots, builds the shake
 * animator and resets the dots to zero filled. setFilledCount and setValid each cancel any running
 * shake before repainting, and the ShakeListener is told when a shake starts and ends.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavinia.touchlock.lite.R;

public class PincodeDotLayout extends LinearLayout {

    private boolean isLight;
    View dotContainer;
    ShakeListener listener;
    Animator shakeAnimator;
    ImageView dot1;
    ImageView dot2;
    ImageView dot3;
    ImageView dot4;

    public PincodeDotLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(boolean isLight, ShakeListener listener) {
        this.isLight = isLight;
        this.listener = listener;
        dotContainer = findViewById(R.id.dot_container);
        dot1 = findViewById(R.id.dot_1);
        dot2 = findViewById(R.id.dot_2);
        dot3 = findViewById(R.id.dot_3);
        dot4 = findViewById(R.id.dot_4);

        // The amplitude is 9 dp converted to pixels; the keyframes swing right, back, left and
        // back twice in 400 ms and end at rest.
        float toX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9,
                getContext().getResources().getDisplayMetrics());
        shakeAnimator = ObjectAnimator.ofFloat(dotContainer, "translationX", 0, toX, 0, -toX, 0, toX, 0, -toX, 0);
        shakeAnimator.setDuration(400);
        shakeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                PincodeDotLayout.this.listener.onShakeStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                PincodeDotLayout.this.listener.onShakeEnd();
            }
        });

        setFilledCount(0);
    }

    /**
     * Cancelling a running shake fires onAnimationEnd, so the listener still receives onShakeEnd.
     * A dot uses the normal image when its position is at most count, and the small image
     * otherwise: count 2 fills dots 1 and 2, a negative count fills none, and 4 or more fills all
     * four.
     */
    public void setFilledCount(int count) {
        shakeAnimator.cancel();

        int normalImage = isLight ? R.drawable.keypad_dot_bg_normal_light : R.drawable.keypad_dot_bg_normal_dark;
        int smallImage = isLight ? R.drawable.keypad_dot_bg_small_light : R.drawable.keypad_dot_bg_small_dark;

        dot1.setImageResource((count >= 1) ? normalImage : smallImage);
        dot2.setImageResource((count >= 2) ? normalImage : smallImage);
        dot3.setImageResource((count >= 3) ? normalImage : smallImage);
        dot4.setImageResource((count < 4) ? smallImage : normalImage);
    }

    /**
     * All four dots get the same image, normal when valid and the error image otherwise, and only
     * the invalid case starts the shake.
     */
    public void setValid(boolean valid) {
        shakeAnimator.cancel();

        int normalImage = isLight ? R.drawable.keypad_dot_bg_normal_light : R.drawable.keypad_dot_bg_normal_dark;
        dot1.setImageResource(valid ? normalImage : R.drawable.keypad_dot_bg_error);
        dot2.setImageResource(valid ? normalImage : R.drawable.keypad_dot_bg_error);
        dot3.setImageResource(valid ? normalImage : R.drawable.keypad_dot_bg_error);
        dot4.setImageResource(valid ? normalImage : R.drawable.keypad_dot_bg_error);

        if (!valid) {
            shakeAnimator.start();
        }
    }


    public interface ShakeListener {
        void onShakeStart();

        void onShakeEnd();
    }
}
