package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;

/**
 * Portal row with a title, a switch and one description for each switch state. The row's action
 * view takes the taps; the switch only shows the state the page binds.
 */
public class PortalSettingItemSwitch extends RelativeLayout {
    public PortalSettingItemSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getTitle() {
        return findViewById(R.id.title);
    }

    /**
     * The description shown while the switch is on (true) or off (false).
     */
    public TextView getDescription(boolean checked) {
        return findViewById(checked ? R.id.description_enabled : R.id.description_disabled);
    }

    public CompoundButton getActionSwitch() {
        return findViewById(R.id.action_switch);
    }

    public View getAction() {
        return findViewById(R.id.action);
    }

    /**
     * Shows the description of the switch's current state and hides the other one.
     */
    public void updateDescription() {
        boolean checked = getActionSwitch().isChecked();
        getDescription(true).setVisibility(checked ? VISIBLE : GONE);
        getDescription(false).setVisibility(checked ? GONE : VISIBLE);
    }
}
