/*
 * Pairs each button color with a drawable resource and a text color resource. Every constant
 * except DARK_GRAY uses the white color resource.
 */
package com.quavinia.touchlock.lite.dialog;

import com.quavinia.touchlock.lite.R;

public enum ButtonColor {
    GREEN(R.drawable.dialog_activity_button_color_green, R.color.color_white),
    ORANGE(R.drawable.dialog_activity_button_color_orange, R.color.color_white),
    RED(R.drawable.dialog_activity_button_color_red, R.color.color_white),
    DARK_GRAY(R.drawable.dialog_activity_button_color_gray, R.color.color_deep_gray);

    /**
     * Holds the drawable resource id that each constant passes first.
     */
    public int iconRes;
    public int colorRes;

    ButtonColor(int iconRes, int colorRes) {
        this.iconRes = iconRes;
        this.colorRes = colorRes;
    }

}
