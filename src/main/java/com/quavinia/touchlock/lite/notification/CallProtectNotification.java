/*
 * An ongoing, high-priority notification on the services channel, titled with the app name and
 * showing the call-protect settings label, with no action buttons enabled.
 */
package com.quavinia.touchlock.lite.notification;

import com.quavinia.touchlock.lite.R;

public class CallProtectNotification extends BaseNotification {
    public CallProtectNotification() {
        enableOngoing();
        setHighPriority();
        setTitle(context.getText(R.string.app_name));
        setContentText(context.getText(R.string.settings_category_call_protect));
    }

    @Override
    String getChannelId() {
        return "channel_id_services";
    }
}
