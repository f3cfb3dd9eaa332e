/*
 * Holds a dialog title and its DialogTheme. The theme is fixed at construction, and setTitle
 * chains.
 */
package com.quavinia.touchlock.lite.dialog;

public class TitleBuilder {
    public CharSequence title;
    public DialogTheme color;

    public TitleBuilder(DialogTheme color) {
        this.color = color;
    }

    public TitleBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

}
