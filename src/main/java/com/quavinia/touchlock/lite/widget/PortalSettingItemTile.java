package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;

/**
 * Call-protect tile: an image above a title; its action view takes the taps.
 */
public class PortalSettingItemTile extends LinearLayout {
    public PortalSettingItemTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView getIcon() {
        return findViewById(R.id.icon);
    }

    public TextView getTitle() {
        return findViewById(R.id.title);
    }

    public View getAction() {
        return findViewById(R.id.action);
    }
}
