package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The backdrop of the unlock pages: light in a bright setting, dark otherwise.
 */
public class UnlockPageBackgroundLayout extends FrameLayout {

    public UnlockPageBackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackground(boolean light) {
        setBackgroundColor(light ? 0xF2FFFFFF : 0xF2000000);
    }
}
