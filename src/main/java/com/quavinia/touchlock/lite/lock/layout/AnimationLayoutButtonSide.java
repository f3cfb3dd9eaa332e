/*
 * Plays a one-shot icon animation in an overlay. inflate builds an icon-only view, and init sizes
 * the icon and passes style, dismissal and theme on to the base class. start then places the icon
 * through the overridable placeIcon hook, runs the base animation and dismisses the overlay when
 * it ends. Subclasses change only where the icon goes.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.quavinia.touchlock.lite.R;

/**
 * The lock or unlock icon animation at the screen edge given by the orientation code. The style
 * ("animation_lock" or "animation_unlock") picks the enter or exit animation; the overlay closes
 * when it ends.
 */
public class AnimationLayoutButtonSide extends BaseAnimatedLayout {

    protected View iconView;

    public AnimationLayoutButtonSide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The overlay holds only the icon, so no layout file is inflated. dismissOnHide also applies
     * the full-screen flags; light picks the light icon background.
     */
    public static AnimationLayoutButtonSide inflate(LayoutInflater inflater, String style, boolean dismissOnHide, boolean light) {
        AnimationLayoutButtonSide layout = new AnimationLayoutButtonSide(inflater.getContext(), null);
        layout.init(style, dismissOnHide, light);
        return layout;
    }

    void init(String style, boolean dismissOnHide, boolean light) {
        // The view is given R.id.icon so it can be found by that id like an inflated icon.
        iconView = new ImageView(getContext());
        iconView.setId(R.id.icon);
        // The dimension is truncated to whole pixels. Placement and animation still use the float
        // size from getIconSize.
        int size = (int) getIconSize();
        addView(iconView, new LayoutParams(size, size));
        configure(style, dismissOnHide, light);
    }

    float getIconSize() {
        return getContext().getResources().getDimension(R.dimen.animation_layout_icon_size);
    }

    /**
     * The hook subclasses override to choose a different position; by default the icon is placed
     * by screen edge.
     */
    void placeIcon() {
        positionAtScreenEdge(iconView, getIconSize());
    }

    public void start() {
        // start detaches first and only then positions the icon, so placement happens on a fresh
        // attach for each run.
        detach();
        placeIcon();
        // A hardware layer is used only for the animation and is dropped in onAnimationEnd, before
        // the overlay is dismissed.
        iconView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        AnimatorSet set = createAnimation(iconView, getIconSize());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                iconView.setLayerType(View.LAYER_TYPE_NONE, null);
                dismiss();
            }
        });
        set.start();
    }
}
