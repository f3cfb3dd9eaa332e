package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;

/**
 * Portal row with an icon-font icon, a title, a description and an arrow; its action view takes
 * the taps.
 */
public class PortalSettingItemArrow extends RelativeLayout {
    public PortalSettingItemArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getIcon() {
        return findViewById(R.id.icon);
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
