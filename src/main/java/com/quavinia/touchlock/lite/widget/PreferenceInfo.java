package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.quavinia.touchlock.lite.setting.SettingHelper;

/**
 * Row that only shows a title and a summary and opens something when tapped. The row shows the
 * highlight SettingHelper holds for its key.
 */
public class PreferenceInfo extends Preference {

    public PreferenceInfo(Context context, AttributeSet attrs) {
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

    public void refreshState() {
        notifyChanged();
    }
}
