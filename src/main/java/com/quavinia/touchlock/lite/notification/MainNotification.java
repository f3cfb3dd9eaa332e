/*
 * Builds the persistent notification that locks the screen when tapped, and decides from stored
 * preferences and remote config which extra buttons it carries. The stored lock count gates the
 * buttons: a remote message needs more than 3 locks, a remote action more than 0, and the reward
 * ad more than 3 with no remote message shown. A remote message stays visible with a red dot for a
 * remote-configured period after it is first shown, then is recorded and no longer shown. The same
 * hideMainNotificationIcon preference lowers the priority and selects the hidden channel.
 */
package com.quavinia.touchlock.lite.notification;

import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.ad.AdUtils;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.remote.message.RemoteMessageHandler;

import java.util.Map;

public class MainNotification extends BaseNotification {
    public MainNotification(boolean enableSubTitle) {
        enableOngoing();
        setHighPriority();
        setLowImportance();
        setTitle(context.getText(R.string.app_name));
        // Calling setLowPriority() after setHighPriority() replaces PRIORITY_MAX and
        // Long.MAX_VALUE with PRIORITY_MIN and 0.
        if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("hideMainNotificationIcon")) {
            setLowPriority();
        }
        if (enableSubTitle) {
            setSubText(R.string.app_name);
        }
        setContentText(context.getText(R.string.notification_content_tap_to_lock));
        // Tapping the notification body uses request code 1200, separate from the layout's
        // lock-screen icon, which uses 1201.
        setContentIntent(MainService.createServicePendingIntent(context, 1200, "ACTION_LOCK_SCREEN_FROM_NOTIFICATION"));
        enableLockScreen();
        if (TouchLockCommons.isAccessibilityWithoutNavBar() || TouchLockCommons.isVirtualKeyboardLockEnabled()) {
            enableLockButton();
        }
        long lockedTimes = RemoteConfigManager.getInstance().getPreferenceStore().getLong("lockedTimes");
        boolean remoteMessageDisplayed = false, remoteMessageRedPoint = false;
        if (lockedTimes > 3) {
            Map<String, String> map = RemoteDataMaps.getRemoteMessageData();
            if (map != null && RemoteMessageHandler.getInstance().isNewMessage(map)) {
                if (RemoteMessageHandler.getInstance().isActionValid(map)) {
                    long lastCheckTime = RemoteConfigManager.getInstance().getPreferenceStore().getLong("lastNotificationRemoteMessageIconDisplay");
                    long validPeriod = RemoteConfigManager.getInstance().getRemoteConfig().getLong("notificationRemoteMessageExpired");
                    // A stored value of -1 means the message has not been shown yet. The current
                    // time is recorded to start the display period, and the message is shown with
                    // a red dot.
                    if (lastCheckTime == -1) {
                        RemoteConfigManager.getInstance().getPreferenceStore().recordCurrentTime("lastNotificationRemoteMessageIconDisplay");
                        remoteMessageDisplayed = true;
                        remoteMessageRedPoint = true;
                    } else {
                        // Example: the period is 86,400,000 ms and the message was first shown
                        // 90,000,000 ms ago. The period has expired, so the message is recorded
                        // through recordIfNew, the timestamp goes back to -1, and nothing is shown
                        // in this build.
                        if ((System.currentTimeMillis() - lastCheckTime) >= validPeriod) {
                            RemoteMessageHandler.getInstance().recordIfNew(map);
                            RemoteConfigManager.getInstance().getPreferenceStore().putLong("lastNotificationRemoteMessageIconDisplay", -1);
                        } else {
                            remoteMessageDisplayed = true;
                            remoteMessageRedPoint = true;
                        }
                    }
                    if (remoteMessageDisplayed) {
                        setRemoteMessage(remoteMessageRedPoint, RemoteMessageHandler.getIconUrl(map));
                        AnalyticsLogger2.logEvent(RemoteMessageHandler.getCategory(map),
                                "display", "", 1);
                    }
                } else {
                    // A new message whose action is not valid is recorded without ever being
                    // shown.
                    RemoteMessageHandler.getInstance().recordIfNew(map);
                }
            }
        }

        boolean remoteActionDisplayed = false;
        if (lockedTimes > 0) {
            Map<String, String> map = RemoteDataMaps.getRemoteActionData();
            if (map != null && RemoteMessageHandler.getInstance().isActionValid(map)) {
                remoteActionDisplayed = true;
                // The remote action gets a red dot only when the remote message has none. Since
                // remoteMessageRedPoint is true only while the message is shown, these two buttons
                // never both show a red dot.
                setRemoteAction(!remoteMessageRedPoint, RemoteMessageHandler.getIconUrl(map));
                AnalyticsLogger2.logEvent(RemoteMessageHandler.getCategory(map), "display", "", 1);
            }
        }

        // My Videos appears only when no remote action is shown, it has been opened at least once,
        // and its toggle preference, which defaults to true, is on.
        if (!remoteActionDisplayed && RemoteConfigManager.getInstance().getPreferenceStore().getLong("myVideosEntranceTimes") > 0
                && RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_show_notification_action_my_videos", true)) {
            enableMyVideos();
        }

        if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("showNotificationRewardAd")
                && RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enablePremiumServices")) {
            // The reward ad needs both remote flags, no remote message shown, more than 3 locks, a
            // monthly status of -1, and an ad-personalization state that is not unknown. Its red
            // dot follows a stored toggle.
            if (!remoteMessageDisplayed && lockedTimes > 3
                    && PurchaseManager.getMonthlyStatus() == -1
                    && !AdUtils.isAdPersonalizationUnknown()) {
                enableRewardAd(RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_reward_ad_red_point"));
            }
        }
    }

    @Override
    String getChannelId() {
        // This must agree with the constructor's priority choice, since both read the same
        // preference.
        if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("hideMainNotificationIcon")) {
            return "channel_id_main_notification_hidden";
        } else {
            return "channel_id_main_notification";
        }
    }
}
