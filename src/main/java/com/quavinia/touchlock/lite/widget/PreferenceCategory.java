package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Group header of the settings screen.
 */
public class PreferenceCategory extends android.preference.PreferenceCategory {

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
