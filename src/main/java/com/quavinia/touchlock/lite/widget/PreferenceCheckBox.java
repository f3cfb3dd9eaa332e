package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import com.quavinia.touchlock.lite.setting.SettingHelper;

/**
 * Check box row of the settings screen. Its value lives in the PreferenceStore: SettingsFrag's
 * change listeners write it there and onResume sets the box from it, so the row keeps nothing of
 * its own. The row shows the highlight SettingHelper holds for its key.
 */
public class PreferenceCheckBox extends CheckBoxPreference {

    public PreferenceCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SettingHelper.applyHighlight(view, this, null);
    }

    /**
     * Redraws the row, so a changed highlight shows.
     */
    public void updateState() {
        notifyChanged();
    }

    /**
     * Replays a tap on the box once the permission it waited for is granted: the change listener
     * runs again with its own checks, and the box flips only when it accepts.
     */
    public void refreshState() {
        onClick();
    }
}
