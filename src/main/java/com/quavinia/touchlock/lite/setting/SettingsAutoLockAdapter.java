/*
 * Binds the auto-lock list. Each row layout holds both a header part and an app part, and convert
 * shows one and hides the other by item id. Only app rows get an icon, label and checkbox state.
 */
package com.quavinia.touchlock.lite.setting;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavinia.touchlock.lite.R;

import java.util.ArrayList;

/**
 * Rows of SettingsAutoLockActivity: the header (id 1), then one row per app (id 2) with its icon,
 * its label and whether it is in the auto-lock set.
 */
public class SettingsAutoLockAdapter extends BaseQuickAdapter<ListItem, BaseViewHolder> {

    public SettingsAutoLockAdapter(Context context) {
        super(R.layout.item_settings_auto_lock, new ArrayList<ListItem>());
    }

    @Override
    protected void convert(BaseViewHolder helper, ListItem item) {
        // Any id other than 1 is bound as an app row.
        boolean header = item.id == 1;
        // Both visibilities are set on every bind because rows are recycled, and a header row may
        // next hold an app.
        helper.getView(R.id.header).setVisibility(header ? View.VISIBLE : View.GONE);
        helper.getView(R.id.app).setVisibility(header ? View.GONE : View.VISIBLE);
        if (!header) {
            ((ImageView) helper.getView(R.id.icon)).setImageDrawable(item.icon);
            ((TextView) helper.getView(R.id.title)).setText(item.subtitle);
            ((CheckBox) helper.getView(R.id.checkbox)).setChecked(item.enabled);
        }
    }
}
