/*
 * Full-screen overlay base that scales a view in or out relative to the screen size and tears
 * itself down when a DelayState event arrives. configure stores the lock style and hide behaviour
 * and tints the icon. detach subscribes to the EventBus and may apply fullscreen flags, and
 * dismiss undoes the subscription and removes the overlay once. createAnimation picks the enter or
 * exit scale animation from the stored style, and positionAtScreenEdge parks a view outside the
 * screen.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.event.DelayState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseAnimatedLayout extends RelativeLayout {

    /**
     * Guards dismiss so the EventBus unregister and the overlay removal happen once, even if both
     * an event and a caller dismiss.
     */
    protected boolean dismissed;
    protected String lockStyle;
    protected boolean dismissOnHide;

    public BaseAnimatedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Always asks for the overlay window type with true. modal only controls whether
     * FLAG_NOT_TOUCH_MODAL is added, which lets touches outside the window pass to windows behind
     * it.
     */
    public static WindowManager.LayoutParams getParams(boolean modal) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = TouchLockCommons.getOverlayWindowType(true);
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (!modal) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    /**
     * Synchronized together with the flag check so concurrent callers cannot both pass the guard.
     * It pairs with detach, which is where this view registers with the EventBus.
     */
    public synchronized void dismiss() {
        if (dismissed) {
            return;
        }

        dismissed = true;
        EventBus.getDefault().unregister(this);
        TouchLockCommons.removeOverlay(this, null);
    }

    @Subscribe
    public void onEvent(DelayState state) {
        dismiss();
    }

    /**
     * Returns three times the longer screen side divided by side. For example, a 1080x1920 screen
     * and a 200 px view give 1920 * 3 / 200 = 28.8, so the scaled view spans 5760 px.
     */
    protected float getScaleFactor(float side) {
        Point screenSize = TouchLockCommons.getScreenSize();
        return (float) Math.max(screenSize.x, screenSize.y) * 2 * 1.5f / side;
    }

    protected AnimatorSet createAnimation(View view, float side) {
        // Only the exact style "animation_lock" gets the enter animation. Any other value gets the
        // exit animation, including a null style before configure runs.
        return TextUtils.equals("animation_lock", lockStyle) ?
                createEnterAnimation(view, side) : createExitAnimation(view, side);
    }

    private AnimatorSet createEnterAnimation(View view, float side) {
        float scaleFactor = getScaleFactor(side);
        AnimatorSet set = new AnimatorSet();
        // Scale shrinks from scaleFactor to 1 over 600 ms while alpha reaches 1 within the first
        // 100 ms, all under one decelerating interpolator.
        set.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", scaleFactor, 1).setDuration(600),
                ObjectAnimator.ofFloat(view, "scaleY", scaleFactor, 1).setDuration(600),
                ObjectAnimator.ofFloat(view, "alpha", 0, 1).setDuration(100));
        set.setInterpolator(new DecelerateInterpolator());
        return set;
    }

    private AnimatorSet createExitAnimation(View view, float side) {
        float scaleFactor = getScaleFactor(side);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1, scaleFactor).setDuration(300),
                ObjectAnimator.ofFloat(view, "scaleY", 1, scaleFactor).setDuration(300),
                ObjectAnimator.ofFloat(view, "alpha", 0, 1).setDuration(100));
        set.setInterpolator(new AccelerateInterpolator());
        return set;
    }

    /**
     * The icon lookup is null-checked, so a subclass whose layout lacks R.id.icon still stores the
     * style and flag without error.
     */
    void configure(String lockStyle, boolean dismissOnHide, boolean light) {
        this.lockStyle = lockStyle;
        this.dismissOnHide = dismissOnHide;

        View animatingIcon = findViewById(R.id.icon);
        if (null != animatingIcon) {
            animatingIcon.setBackgroundResource(light ? R.drawable.layout_animation_icon_background_light :
                    R.drawable.layout_animation_icon_background_dark);
        }
    }

    void detach() {
        EventBus.getDefault().register(this);
        if (dismissOnHide) {
            TouchLockCommons.setFullscreenFlags(this, true, true);
        }
    }

    // Places the view just beyond the screen edge that matches the current orientation code.
    protected void positionAtScreenEdge(View view, float viewSize) {
        float adjust = viewSize / 2;
        Point screenSize = TouchLockCommons.getScreenSize();
        switch (TouchLockCommons.getOrientationCode()) {
            // Each case offsets by half of viewSize toward the edge. For example, with a 1080x1920
            // screen and viewSize 200, case 3 gives x = 1180 and y = 860. An unlisted code leaves
            // the view where it is.
            case 3:
                view.setX(screenSize.x + adjust);
                view.setY(screenSize.y / 2f - adjust);
                break;

            case 1:
                view.setX(0 - adjust);
                view.setY(screenSize.y / 2f - adjust);
                break;

            case 2:
                view.setX(screenSize.x / 2f - adjust);
                view.setY(0 - adjust);
                break;

            case 4:
                view.setX(screenSize.x / 2f - adjust);
                view.setY(screenSize.y + adjust);
                break;
        }
    }
}
