/*
 * Holds a frame that paints one of two fixed backdrop colors, chosen by the light flag.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The backdrop of the unlock pages: blue-grey in a bright setting, black otherwise; both keep the
 * pages' white text readable.
 */
public class UnlockPageBackgroundLayout extends FrameLayout {

    public UnlockPageBackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This takes a boolean, so it overloads View.setBackground(Drawable) instead of replacing it.
     */
    public void setBackground(boolean light) {
        setBackgroundColor(light ? 0xF2455A64 : 0xF2000000);
    }
}
