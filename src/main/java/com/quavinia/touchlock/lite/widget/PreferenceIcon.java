package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.quavinia.touchlock.lite.IconFontTextView;
import com.quavinia.touchlock.lite.setting.SettingHelper;

/**
 * Row with an icon-font glyph at its end; a tap on the glyph runs its own listener.
 */
public class PreferenceIcon extends Preference {
    private int iconText;
    private View.OnClickListener iconClickListener;

    public PreferenceIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
    }

    /**
     * iconText is the string resource of the glyph.
     */
    public void setIconClickListener(int iconText, View.OnClickListener listener) {
        this.iconText = iconText;
        this.iconClickListener = listener;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = view.findViewById(android.R.id.widget_frame);
        if (frame != null && iconText != 0) {
            frame.removeAllViews();
            IconFontTextView icon = new IconFontTextView(getContext());
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            icon.setText(iconText);
            icon.setOnClickListener(iconClickListener);
            frame.addView(icon);
            frame.setVisibility(View.VISIBLE);
        }
        SettingHelper.applyHighlight(view, this, null);
    }
}
