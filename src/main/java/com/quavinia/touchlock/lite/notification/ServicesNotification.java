/*
 * An ongoing, high-priority notification on the services channel, titled with the app name. Its
 * text is taken once from ImProtectManager.buildHintText when the object is constructed, so a
 * changed hint needs a new instance.
 */
package com.quavinia.touchlock.lite.notification;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.call.ImProtectManager;

public class ServicesNotification extends BaseNotification {
    public ServicesNotification() {
        enableOngoing();
        setHighPriority();
        setTitle(context.getText(R.string.app_name));
        setContentText(ImProtectManager.getInstance().buildHintText(context, false));
    }

    @Override
    String getChannelId() {
        return "channel_id_services";
    }
}
