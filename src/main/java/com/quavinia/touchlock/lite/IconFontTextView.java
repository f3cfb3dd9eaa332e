/*
 * Plain TextView subclass with only the context and the context-plus-attributes constructors, so
 * it can be inflated from layouts.
 */
package com.quavinia.touchlock.lite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for the icon glyphs of the iconfont_* strings. The glyphs are plain characters that the
 * system font draws, so no typeface of its own is set.
 */
public class IconFontTextView extends TextView {

    public IconFontTextView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor, so XML attributes such as text reach
     * TextView.
     */
    public IconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
