/*
 * A plain holder for one list row: a numeric id, title, icon, subtitle and an enabled flag, all
 * set once by the constructor.
 */
package com.quavinia.touchlock.lite.setting;

import android.graphics.drawable.Drawable;

public class ListItem {
    public ListItem(int id, String title, Drawable icon, String subtitle, boolean enabled) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.subtitle = subtitle;
        this.enabled = enabled;
    }

    int id;
    String title;
    Drawable icon;
    String subtitle;
    boolean enabled;
}
