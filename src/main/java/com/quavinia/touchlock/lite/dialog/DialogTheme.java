/*
 * Maps each dialog theme to a single color resource id, held in colorRes.
 */
package com.quavinia.touchlock.lite.dialog;

import com.quavinia.touchlock.lite.R;

public enum DialogTheme {
    BLUE(R.color.color_blue),
    ORANGE(R.color.color_orange),
    RED(R.color.color_red),
    GRAY(R.color.color_gray),
    DEEP_GRAY(R.color.color_dark_gray);

    public int colorRes;

    DialogTheme(int color) {
        this.colorRes = color;
    }
}
