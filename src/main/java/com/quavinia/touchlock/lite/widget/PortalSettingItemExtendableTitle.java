package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;

/**
 * Section title whose icon-font arrow shows or hides the description below it.
 */
public class PortalSettingItemExtendableTitle extends RelativeLayout {
    public PortalSettingItemExtendableTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getTitle() {
        return findViewById(R.id.title);
    }

    public TextView getDescription() {
        return findViewById(R.id.description);
    }

    public TextView getIcon() {
        return findViewById(R.id.icon);
    }
}
