/*
 * Plays the same icon animation, but places the icon by the lock screen's quick-tap ratios instead
 * of at a screen edge.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.LockUtils;

/**
 * The icon animation of a quick-tap lock, played where the lock screen's quick-tap icon sits.
 */
public class AnimationLayoutQuickTapIcon extends AnimationLayoutButtonSide {

    public AnimationLayoutQuickTapIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The quick-tap icon is shown only on a screen-scope lock, so the full-screen flags apply.
     */
    public static AnimationLayoutQuickTapIcon inflate(LayoutInflater inflater, String style, boolean light) {
        AnimationLayoutQuickTapIcon layout = new AnimationLayoutQuickTapIcon(inflater.getContext(), null);
        layout.init(style, true, light);
        return layout;
    }

    @Override
    void placeIcon() {
        float size = getIconSize();
        Point screenSize = TouchLockCommons.getScreenSize();
        // The ratio scales only the free space, so for ratios from 0 to 1 the icon stays fully on
        // screen. For example, a width of 1080, a size of 120 and a ratio of 0.5 give x = 480.
        iconView.setX((screenSize.x - size) * LockUtils.getHorizontalRatio());
        iconView.setY((screenSize.y - size) * LockUtils.getVerticalRatio());
    }
}
