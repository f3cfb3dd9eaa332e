package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.quavinia.touchlock.lite.setting.SettingHelper;

/**
 * List row of the settings screen. The chosen value is stored in the PreferenceStore by
 * SettingsFrag, which sets it back here with setValue. The row shows the highlight SettingHelper
 * holds for its key.
 */
public class PreferenceList extends ListPreference {

    public PreferenceList(Context context, AttributeSet attrs) {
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
    public void refreshState() {
        notifyChanged();
    }
}
