/*
 * Collects a dialog's button color, message, click listener, cancel flag and dim amount. Only the
 * button color is required, through the constructor. The other setters chain by returning the same
 * instance.
 */
package com.quavinia.touchlock.lite.dialog;

import android.view.View;

public class DialogBuilder {
    public ButtonColor buttonColor;
    public CharSequence message;

    /**
     * Starts at 0 and cancelable() sets it to 1; no method sets it back to 0.
     */
    public int cancelable = 0;
    public float dimAmount = 1.0f;
    public View.OnClickListener clickListener;

    public DialogBuilder(ButtonColor buttonColor) {
        this.buttonColor = buttonColor;
    }

    public DialogBuilder cancelable() {
        cancelable = 1;
        return this;
    }

    public DialogBuilder setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public DialogBuilder setMessage(CharSequence text) {
        this.message = text;
        return this;
    }

    public DialogBuilder setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

}
