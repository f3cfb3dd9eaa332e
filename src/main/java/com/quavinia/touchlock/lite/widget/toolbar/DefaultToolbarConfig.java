package com.quavinia.touchlock.lite.widget.toolbar;

import android.view.View;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;

/**
 * The main pages' toolbar values; screens override getTitle.
 */
public class DefaultToolbarConfig implements ToolbarProvider {
    @Override
    public CharSequence getTitle() {
        return MainApplication.getInstance().getText(R.string.app_name);
    }

    @Override
    public int getBgColorResId() {
        return R.color.primary_color_blue;
    }

    @Override
    public int getIcon() {
        return R.drawable.toolbar_logo;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public View.OnClickListener getOnClickBackIconListener() {
        return null;
    }
}
