/*
 * Holds the icon, text, click listener and tag for one dialog action. Each setter stores its value
 * and returns the same instance, so calls can be chained.
 */
package com.quavinia.touchlock.lite.dialog;

import android.view.View;

public class ActionBuilder {
    /**
     * Stays 0 until setIcon is called.
     */
    public int iconRes;

    public CharSequence text;
    public View.OnClickListener clickListener;

    public String tag;

    public ActionBuilder setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public ActionBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public ActionBuilder setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public ActionBuilder setText(CharSequence text) {
        this.text = text;
        return this;
    }
}
