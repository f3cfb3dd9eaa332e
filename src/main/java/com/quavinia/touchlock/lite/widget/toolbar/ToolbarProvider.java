package com.quavinia.touchlock.lite.widget.toolbar;

import android.view.View;

/**
 * What the toolbar shows: title, background colour, icon (a resource, or a remote URL loaded
 * over it) and the listener of a tap on the icon (null for none).
 */
public interface ToolbarProvider {
    CharSequence getTitle();

    int getBgColorResId();

    int getIcon();

    String getIconUrl();

    View.OnClickListener getOnClickBackIconListener();
}
