/*
 * Builds a silent, high-priority notification from a PermissionNotifier.PermissionContent. Its
 * title and text come from that content, and tapping it opens MainActivity with the content's
 * action and its tag as the intent data. The icon uses the loudspeaker mask.
 */
package com.quavinia.touchlock.lite.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;

class RemoteMessageNotification extends BaseNotification {
    RemoteMessageNotification(PermissionNotifier.PermissionContent permissionContent) {
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setAction(permissionContent.action);
        activityIntent.setData(Uri.parse(permissionContent.tag));
        // setFlags replaces any earlier flags, so only CLEAR_TASK is set here. Intent data counts
        // when PendingIntents are matched, so contents with different tags get separate
        // PendingIntents even though they share request code 2003.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2003, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        setTitle(permissionContent.title);
        setContentText(permissionContent.text);
        setContentIntent(pendingIntent);
        setIconMask(R.drawable.notification_icon_mask_loudspeaker);
        setHighPriority();
        setSilent();
    }

    @Override
    String getChannelId() {
        return "channel_id_notifications";
    }
}
