package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;

/**
 * Portal row with a title, a description and an icon at its end; its action view takes the taps.
 */
public class PortalSettingItemIcon extends RelativeLayout {
    public PortalSettingItemIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getTitle() {
        return findViewById(R.id.title);
    }

    public TextView getDescription() {
        return findViewById(R.id.description);
    }

    public View getAction() {
        return findViewById(R.id.action);
    }
}
