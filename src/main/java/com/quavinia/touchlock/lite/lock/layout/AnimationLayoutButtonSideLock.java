/*
 * Builds and plays an overlay animation in which the base class's icon animation runs first. Then
 * three lock images slide in from the screen edge given by TouchLockCommons.getOrientationCode(),
 * shake one after another and are pulled back out. inflate() creates the layout and calls
 * initViews(), which has to run before playAnimation() because it finds the icon, background,
 * container and lock views that the builders read. playAnimation() detaches through the base
 * class, plays the icon set and then the lock set, dismisses the layout at the end and forwards
 * events to the caller's listener. Each shake also records lock time on the current LockSession,
 * if there is one.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;

import java.util.ArrayList;
import java.util.List;

public class AnimationLayoutButtonSideLock extends BaseAnimatedLayout{
    /**
     * Durations in milliseconds: 340 for the slide-in, 170 for each shake, 68 for the tuck back,
     * and 884 of waiting before the tuck.
     */
    private static final int LOCK_IMAGE_TRANS_DUR = 340;
    private static final int LOCK_IMAGE_KEY_DUR = 170;
    private static final int LOCK_IMAGE_TUCK_DUR = 68;
    private static final int LOCK_IMAGE_WAIT = 884;

    /**
     * Filled with exactly three images by initViews(). getLockAni() builds one slide, shake and
     * tuck track for each entry.
     */
    private ImageView[] lockImages;
    private View iconView;
    private View lockContainer;

    public AnimationLayoutButtonSideLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Renders the icon on a hardware layer while it animates. When the set ends it drops the layer
     * and removes the icon from layout.
     */
    private AnimatorSet getIconAni() {
        iconView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        AnimatorSet set = createAnimation(iconView, getContext().getResources().getDimension(R.dimen.animation_layout_icon_size));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                iconView.setLayerType(View.LAYER_TYPE_NONE, null);
                iconView.setVisibility(View.GONE);
            }
        });
        return set;
    }

    /**
     * Composes three stages in sequence. All images slide in together, then each image shakes in
     * turn, then after a wait all of them return to their starting offsets. The whole set takes
     * 340 + 3×170 + 884 + 68 = 1802 ms.
     */
    private AnimatorSet getLockAni() {
        int orientation = TouchLockCommons.getOrientationCode();
        List<Animator> spreadAnis = new ArrayList<>();
        List<Animator> clickAnis = new ArrayList<>();
        List<Animator> tuckAnis = new ArrayList<>();
        Point screenSize = TouchLockCommons.getScreenSize();
        float width = getContext().getResources().getDimension(R.dimen.animation_layout_lock_size);
        // This is 66dp divided by three. At a density of 2, 66dp is 132 px, so devicePx10 is 44,
        // devicePx20 is 88, devicePx30 is 132, devicePx34 is 132 − 12 = 120 and devicePx4 is 8.
        float devicePx10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66f, getContext().getResources().getDisplayMetrics()) / 3f;
        float devicePx20 = devicePx10 + devicePx10;
        float devicePx30 = devicePx20 + devicePx10;
        float devicePx34 = devicePx30 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getContext().getResources().getDisplayMetrics());
        float devicePx4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getContext().getResources().getDisplayMetrics());
        int totalLayers = 3;
        // Orientation codes: 1 left edge, 2 top edge, 3 right edge, anything else bottom edge
        if(3 == orientation) {
            // Spaces the images at the quarter points of the screen height. With a height of 1920
            // and a lock size of 120, offset is 480 and the tops are at 420, 900 and 1380, which
            // centres each image on 480, 960 and 1440.
            int offset = (int) ((float) screenSize.y / (float) (totalLayers + 1));
            for(int i = 0; i < lockImages.length; i ++) {
                int x = screenSize.x;
                int y = (i + 1) * offset - (int) (width / 2f);
                // The image starts at x equal to the screen width, just past the right edge, and
                // steps inward. The six keyframes split 340 ms into five 68 ms segments, and in
                // the last one the position holds while both scales shrink to 0.84.
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationX", new float[]{x, x - devicePx10, x - devicePx20, x - devicePx30, x - devicePx34, x - devicePx34}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationY", new float[]{y, y}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "scaleX", new float[]{1f, 1f, 1f, 1f, 1f, 0.84f}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "scaleY", new float[]{1f, 1f, 1f, 1f, 1f, 0.84f}));
                // The shake is centred on the final slide position, so it begins where the slide
                // ended.
                Animator key = createKeyAnimation(lockImages[i], x - devicePx34, devicePx4);
                clickAnis.add(key);
                // A single value animates from the current property value to it, so the tuck moves
                // each image from wherever it is back to its off-screen start.
                tuckAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationX", new float[]{x}));
                tuckAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationY", new float[]{y}));
            }
        } else if(1 == orientation) {
            int offset = (int) ((float) screenSize.y / (float) (totalLayers + 1));
            for(int i = 0; i < lockImages.length; i ++) {
                // Starts one lock size to the left of the screen and moves right by the same
                // steps.
                int x = 0 - (int) width;
                int y = (i + 1) * offset - (int) (width / 2f);
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationX", new float[]{x, x + devicePx10, x + devicePx20, x + devicePx30, x + devicePx34, x + devicePx34}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationY", new float[]{y, y}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "scaleX", new float[]{1f, 1f, 1f, 1f, 1f, 0.84f}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "scaleY", new float[]{1f, 1f, 1f, 1f, 1f, 0.84f}));
                Animator key = createKeyAnimation(lockImages[i], x + devicePx34, devicePx4);
                clickAnis.add(key);
                tuckAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationX", new float[]{x}));
                tuckAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationY", new float[]{y}));
            }
        } else if(2 == orientation) {
            // For the top edge the slots divide the screen width instead, and y starts one lock
            // size above the screen.
            int offset = (int) ((float) screenSize.x / (float) (totalLayers + 1));
            for(int i = 0; i < lockImages.length; i ++) {
                int x = (i + 1) * offset - (int) (width / 2f);
                int y = (int) (0 - width);
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationX", new float[]{x, x}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationY", new float[]{y, y + devicePx10, y + devicePx20, y + devicePx30, y + devicePx34, y + devicePx34}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "scaleX", new float[]{1f, 1f, 1f, 1f, 1f, 0.84f}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "scaleY", new float[]{1f, 1f, 1f, 1f, 1f, 0.84f}));
                // For a horizontal edge the shake still moves translationX around the image's slot
                // x, because createKeyAnimation only animates translationX.
                Animator key = createKeyAnimation(lockImages[i], x, devicePx4);
                clickAnis.add(key);
                tuckAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationX", new float[]{x}));
                tuckAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationY", new float[]{y}));
            }
        } else {
            // This branch handles code 4 and any code not matched above, sliding the images up
            // from y equal to the screen height.
            int offset = (int) ((float) screenSize.x / (float) (totalLayers + 1));
            for(int i = 0; i < lockImages.length; i ++) {
                int x = (i + 1) * offset - (int) (width / 2f);
                int y = screenSize.y;
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationX", new float[]{x, x}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationY", new float[]{y, y - devicePx10, y - devicePx20, y - devicePx30, y - devicePx34, y - devicePx34}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "scaleX", new float[]{1f, 1f, 1f, 1f, 1f, 0.84f}));
                spreadAnis.add(ObjectAnimator.ofFloat(lockImages[i], "scaleY", new float[]{1f, 1f, 1f, 1f, 1f, 0.84f}));
                Animator key = createKeyAnimation(lockImages[i], x, devicePx4);
                clickAnis.add(key);
                tuckAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationX", new float[]{x}));
                tuckAnis.add(ObjectAnimator.ofFloat(lockImages[i], "translationY", new float[]{y}));
            }
        }
        AnimatorSet spreadSet = new AnimatorSet();
        // The 340 ms duration set on the set overrides the duration of each child, so every slide
        // and scale runs in step.
        spreadSet.setDuration(LOCK_IMAGE_TRANS_DUR);
        spreadSet.playTogether(spreadAnis);
        AnimatorSet clickSet = new AnimatorSet();
        // Shakes run one after another, 3 × 170 = 510 ms in total.
        clickSet.playSequentially(clickAnis);
        AnimatorSet tuckSet = new AnimatorSet();
        // The tuck waits 884 ms after the last shake, then takes 68 ms.
        tuckSet.setStartDelay(LOCK_IMAGE_WAIT);
        tuckSet.setDuration(LOCK_IMAGE_TUCK_DUR);
        tuckSet.playTogether(tuckAnis);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(spreadSet, clickSet, tuckSet);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The container is visible only while the lock set runs.
                lockContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                lockContainer.setVisibility(View.GONE);
            }
        });
        return set;
    }

    public static WindowManager.LayoutParams getParams() {
        return BaseAnimatedLayout.getParams(false);
    }

    /**
     * Shakes the image horizontally through base, base−offset, base+offset, base−offset and back
     * to base, in four 42.5 ms segments of 170 ms. With offset 8 it moves to −8, +8, −8 and 0
     * around base.
     */
    private Animator createKeyAnimation(final ImageView image, float base, float offset) {

        final ObjectAnimator animator = ObjectAnimator.ofFloat(image, "translationX", new float[]{base, base - offset, base + offset, base - offset, base});
        animator.setDuration(LOCK_IMAGE_KEY_DUR);
        animator.addListener(new AnimatorListenerAdapter() {
            private ImageView target;
            // Stores the image and returns the listener, so the listener can be created and bound
            // in a single expression.
            AnimatorListenerAdapter attachTo(ImageView image) {
                this.target = image;
                return this;
            }
            @Override
            public void onAnimationStart(Animator animation) {
                target.setImageResource(R.drawable.lock_key_ani_locker_lock);
                LockSession record = LockManager.getInstance().getCurrent();
                // Nothing is recorded when LockManager has no current session.
                if(record != null) {
                    record.recordLockTime(150L);
                }
            }
        }.attachTo(image));
        return animator;
    }

    public static AnimationLayoutButtonSideLock inflate(LayoutInflater inflater) {
        // The cast requires the root of this layout resource to be this class. initViews() runs
        // here, so the result is ready for playAnimation().
        AnimationLayoutButtonSideLock result = (AnimationLayoutButtonSideLock) inflater.inflate(R.layout.layout_animation_button_side_lock, null);
        result.initViews();
        return result;
    }

    /**
     * Code 1 anchors a bar of lock_bg_width to the left, 3 to the right, 4 a bar of lock_bg_height
     * to the bottom and 2 to the top. Any other code leaves the background view as inflated.
     */
    private void applyBackground() {
        View bgView = findViewById(R.id.lock_bg);
        int orientation = TouchLockCommons.getOrientationCode();
        if(1 == orientation) {
            bgView.setBackgroundResource(R.drawable.lock_key_ani_locker_bg_left);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getContext().getResources().getDimension(R.dimen.animation_layout_lock_bg_width), ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            bgView.setLayoutParams(layoutParams);
        } else if(3 == orientation) {
            bgView.setBackgroundResource(R.drawable.lock_key_ani_locker_bg_right);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getContext().getResources().getDimension(R.dimen.animation_layout_lock_bg_width), ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bgView.setLayoutParams(layoutParams);
        } else if(4 == orientation) {
            bgView.setBackgroundResource(R.drawable.lock_key_ani_locker_bg_bottom);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.animation_layout_lock_bg_height));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bgView.setLayoutParams(layoutParams);
        } else if(2 == orientation) {
            bgView.setBackgroundResource(R.drawable.lock_key_ani_locker_bg_top);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.animation_layout_lock_bg_height));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bgView.setLayoutParams(layoutParams);
        }
    }

    /**
     * getIconAni() and getLockAni() read iconView, lockContainer and lockImages set here, so this
     * has to run before playAnimation().
     */
    public void initViews() {
        super.configure("animation_lock", false, true);

        iconView = findViewById(R.id.icon);
        positionAtScreenEdge(iconView, getContext().getResources().getDimension(R.dimen.animation_layout_icon_size));
        applyBackground();
        lockContainer = findViewById(R.id.lock_container);
        lockImages = new ImageView[3];
        lockImages[0] = findViewById(R.id.lock_1);
        lockImages[1] = findViewById(R.id.lock_2);
        lockImages[2] = findViewById(R.id.lock_3);
    }

    public void playAnimation(Animator.AnimatorListener callback) {
        super.detach();
        AnimatorSet mainAni = new AnimatorSet();
        mainAni.playSequentially(getIconAni(), getLockAni());
        // The listener that calls dismiss() is added before the caller's listener, so it is
        // registered first. The icon set plays fully before the lock set starts.
        mainAni.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dismiss();
            }
        });
        mainAni.addListener(callback);
        mainAni.start();
    }
}
