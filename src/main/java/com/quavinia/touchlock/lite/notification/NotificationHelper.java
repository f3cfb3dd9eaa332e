/*
 * Manages the app's notification channels, foreground-service notifications, posted notifications
 * and toasts, all through the MainApplication context. Public show methods pick text and IDs, then
 * either hand a BaseNotification to postNotification or send a toast through showToast, which
 * picks the system or custom layout from a preference. A single static lastToast is shared by the
 * toast paths, so each new toast cancels the one before it. The main notification's on/off flag
 * lives in the preference store: showMainNotification sets it, cancelMainNotification clears it,
 * and refreshMainNotification re-posts only while it is set.
 */
package com.quavinia.touchlock.lite.notification;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.ad.NewRewardAdsActivity;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.lock.LockManager;

public class NotificationHelper {
    /**
     * Most recent toast from showSystemToast or showLegacyToast, kept so the next toast can cancel
     * it; the clickable toast path cancels it but never stores its own toast here.
     */
    private static Toast lastToast;

    /**
     * With no stored toast this does nothing; otherwise the toast is cancelled and the reference
     * dropped so it is not cancelled twice.
     */
    private static void cancelLastToast() {
        if (lastToast != null) {
            lastToast.cancel();
            lastToast = null;
        }
    }

    public static void createNotificationChannels() {
        // Channels exist only from Android O on; below that the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) MainApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            // Each of the four IDs is deleted before it is created again, so every call ends with
            // the same four channels built from the settings below.
            notificationManager.deleteNotificationChannel("channel_id_services");
            notificationManager.deleteNotificationChannel("channel_id_notifications");
            notificationManager.deleteNotificationChannel("channel_id_main_notification");
            notificationManager.deleteNotificationChannel("channel_id_main_notification_hidden");

            NotificationChannel channel = new NotificationChannel(
                    "channel_id_services",
                    MainApplication.getInstance().getString(R.string.notification_channel_services),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);

            channel = new NotificationChannel(
                    "channel_id_notifications",
                    MainApplication.getInstance().getString(R.string.notification_channel_notifications),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Only this channel turns lights on; all four turn off vibration, badges and sound.
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);

            channel = new NotificationChannel(
                    "channel_id_main_notification",
                    MainApplication.getInstance().getString(R.string.notification_channel_main_notification),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);

            // hidden channel
            channel = new NotificationChannel(
                    "channel_id_main_notification_hidden",
                    MainApplication.getInstance().getString(R.string.notification_channel_main_notification_hidden),
                    NotificationManager.IMPORTANCE_MIN);
            // This channel differs from channel_id_main_notification only in its IMPORTANCE_MIN
            // level.
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);

        }
    }

    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(MainApplication.getInstance()).areNotificationsEnabled();
    }

    /**
     * Passing true also removes the foreground notification when the service leaves the foreground
     * state.
     */
    public static void stopForegroundService(Service service) {
        service.stopForeground(true);
    }

    @SuppressWarnings("deprecation")
    public static void stopLegacyForeground(Service service) {
        service.stopForeground(true);
    }

    /**
     * Cancels ID 5000, which both showMainNotification and startMainServiceForeground use, and
     * clears the flag so refreshMainNotification stops re-posting it.
     */
    public static void cancelMainNotification() {
        cancelNotification(5000);
        setMainNotificationEnabled(false);
    }

    public static void stopMainServiceForeground(MainService service) {
        service.stopForeground(true);
    }

    private static void cancelNotification(int id) {
        ((NotificationManager) MainApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static boolean isMainNotificationEnabled() {
        // Reads false when the flag was never written.
        return RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("mainNotificationEnabled", false);
    }

    /**
     * Re-posts without sound, and only while the flag is on; showMainNotification can still skip
     * the post if a lock is current.
     */
    public static void refreshMainNotification() {
        if (isMainNotificationEnabled()) {
            showMainNotification(false);
        }
    }

    /**
     * The clickable toast is used only when both an action label and a listener are given; if
     * either is null the plain toast is shown and the other is ignored.
     */
    private static void showToastOrAction(CharSequence base, CharSequence actionText, View.OnClickListener clickListener, int duration, String gravity) {
        if (actionText != null && clickListener != null) {
            showCustomToast(base, actionText, clickListener, duration, gravity);
        } else{
            showToast(base, duration, gravity);
        }
    }
    public static void showRemainingClicksToast(int remainingClicks) {
        // A count of zero or less shows nothing, and a positive count is also hidden while the
        // hide toggle in the preference store is on; the count goes into the string as text.
        if (remainingClicks > 0) {
            String text = MainApplication.getInstance().getString(R.string.lock_screen_toast_text_click_window_to_unlock,
                    String.valueOf(remainingClicks));
            // check on/off
            if (!RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_hide_remain_click_toast_controllers")) {
                showToast(text, Toast.LENGTH_SHORT, "bottom");
            }
        }
    }
    /**
     * State 1 maps to locked, 2 to cancelled, 3 to unlocked and 4 to reward-unlocked; any other
     * state returns without a toast, and gravity is passed on to applyToastGravity.
     */
    public static void showLockStateToast(int state, String gravity){
        CharSequence text = null;
        CharSequence actionText = null;
        View.OnClickListener clickListener = null;
        Context context = MainApplication.getInstance();
        switch (state){
            case 1:
                text = context.getText(R.string.lock_state_locked);
                break;
            case 2:
                text = context.getText(R.string.lock_state_cancelled);
                break;
            case 3:
                text = MainApplication.getInstance().getText(R.string.lock_state_unlocked);
                break;
            case 4:
                // Reward unlocks left in the preference store, read as 0 when absent.
                long rewardUnlockAmount = RemoteConfigManager.getInstance().getPreferenceStore().getLongOrZero("count_reward_hide_unlock_screen");
                // The amount is formatted between an opening and a closing font tag, and
                // Html.fromHtml turns that markup into styled text.
                text = Html.fromHtml(context.getString(R.string.lock_state_reward_unlocked,
                        "<font color='#00FFE6'>", rewardUnlockAmount, "</font>"));
                // With no reward unlocks left the toast gets an action button that opens the
                // reward ad screen; with, say, 3 left, actionText and clickListener stay null and
                // showToastOrAction falls back to a plain toast.
                if (rewardUnlockAmount == 0) {
                    // action: reward ad
                    actionText = context.getText(R.string.toast_btn_reward_ad);
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // reward ad
                            final Context context = MainApplication.getInstance();
                            final Intent intent = new Intent("action_unlock_toast", null, context, NewRewardAdsActivity.class);
                            intent.setFlags(TouchLockCommons.getActivityFlags());
                            TouchLockCommons.startActivitySafely(MainApplication.getInstance(), intent);
                        }
                    };
                }
                break;
            default:
                return;
        }
        showToastOrAction(text, actionText, clickListener, Toast.LENGTH_SHORT, gravity);
    }

    public static void showBottomToast(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT, "bottom");
    }

    /**
     * Synchronized on the class, so concurrent callers map and show one toast at a time. The
     * action string is first mapped to an index 0 to 3, then the index to a string resource; an
     * unknown action leaves both at -1 and shows an empty long toast at the top.
     */
    @SuppressLint("StringFormatInvalid")
    public synchronized static void showPermissionToast(String actionType) {
        int action_type = -1;
        switch (actionType){
            case "permission_accessibility_enabled":
                action_type = 0;
                break;
            case "permission_accessibility_disabled":
                action_type = 1;
                break;
            case "permission_app_usage_enabled":
                action_type = 2;
                break;
            case "permission_app_usage_disabled":
                action_type = 3;
                break;
        }
        int resId = -1;
        String[] replace = null;
        switch (action_type) {
            case 0:
                // The wording depends on whether virtual key locking is enabled.
                if (TouchLockCommons.isVirtualKeyboardLockEnabled()) {
                    resId = R.string.permission_accessibility_enabled_lock_virtual_keys;
                } else {
                    resId = R.string.permission_accessibility_enabled_lock_soft_keys;
                }
                break;
            case 1:
                resId = R.string.permission_accessibility_disabled;
                break;

            case 2:
                resId = R.string.permission_app_usage_stats_enabled;
                // Only the app-usage-enabled message takes an argument, the app's name, passed
                // below as the format argument array.
                replace = new String[]{MainApplication.getInstance().getString(R.string.app_name)};
                break;

            case 3:
                resId = R.string.permission_app_usage_stats_disabled;
                break;

        }
        String msg;
        if (replace != null) {
            msg = MainApplication.getInstance().getString(resId, (Object[]) replace);
        } else {
            msg = (resId == -1) ? "" : MainApplication.getInstance().getString(resId);
        }
        showToast(msg, Toast.LENGTH_LONG, "top");

    }

    public static void showRewardAdToast() {
        // The amount comes from remote config here, unlike the preference-store counter that
        // showLockStateToast reads.
        long rewardAdAmount = RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdAmount");
        String text = MainApplication.getInstance().getString(R.string.toast_reward_ad_hide_unlock_screen, rewardAdAmount);
        showToast(text, Toast.LENGTH_SHORT, "bottom");
    }

    public static void showUnlockMethodToast() {
        Context context = MainApplication.getInstance();
        // One template is filled with either the fingerprint or the quick-tap label, depending on
        // the stored unlock method.
        String text = RemoteConfigManager.getInstance().getPreferenceStore().isUnlockMethodFingerprint() ?
                context.getString(R.string.settings_unlock_method_toast, context.getString(R.string.settings_unlock_method_fingerprint)) :
                context.getString(R.string.settings_unlock_method_toast, context.getString(R.string.settings_unlock_method_quick_tap)) ;
        showToast(text, Toast.LENGTH_SHORT, "bottom");
    }

    /**
     * Builds with true first; if building or notifying throws anything, it builds again with false
     * and notifies again, and an exception from that second try reaches the caller. Reusing an ID
     * replaces whatever notification is showing under it.
     */
    private static void postNotification(int notificationId, BaseNotification notification) {
        final NotificationManager notificationManager = (NotificationManager)
                MainApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.notify(notificationId, notification.build(true));
        } catch (Throwable ignore) {
            notificationManager.notify(notificationId, notification.build(false));
        }
    }

    /**
     * Only records the flag; nothing is posted or cancelled here.
     */
    public static void setMainNotificationEnabled(boolean enabled) {
        RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("mainNotificationEnabled", enabled);
    }

    public static void startMonitorForeground(Service service) {
        // ID 5101 is used only by this foreground notification.
        service.startForeground(5101, new CallProtectNotification().build(true));
    }

    public static void showCallProtectHint() {
        // Hints, permission notifications and the settings notification all post under ID 5201, so
        // each replaces whichever of them is showing.
        postNotification(5201, new CallProtectHintNotification());

        AnalyticsLogger2.logEvent("call_protect_hint_notification", "display", "", 1L);
    }

    public static void showYouTubeCountdownHint() {
        postNotification(5201,
                new YoutubeCountdownNotification());
        // Clearing this flag after posting records that the hint has been shown.
        RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("showYouTubeCountdownSettingNotification", false);
        AnalyticsLogger2.logEvent("V2_YouTubeCountdownNotificaion", "display", "");
    }

    public static void startForegroundService(Service service){
        // ID 5100 keeps this foreground notification apart from the main notification's 5000.
        service.startForeground(5100, new ServicesNotification().build(true));
    }

    public static void showPermissionNotification(String action) {
        // Null for any code PermissionNotifier does not know, including none; then nothing is
        // posted, counted or logged.
        PermissionNotifier.PermissionContent permissionContent = PermissionNotifier.getPermissionContent(action);
        if (permissionContent != null) {
            postNotification(5201, new RemoteMessageNotification(permissionContent));
            // Increments permissionNotification_ plus the code, for example
            // permissionNotification_A, which checkNotification reads so that code is not picked
            // again.
            RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("permissionNotification_" + action);
            AnalyticsLogger2.logEvent("V2_Notification", permissionContent.tag, "display");
        }
    }
    public static void showSettingsNotification(){
        postNotification(5201,
                new UnlockHintNotification());
        RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("showSettingsNotification", false);
        AnalyticsLogger2.logEvent("V2_Notification", "display", "settings");
    }

    public static void showMainNotification(boolean includeSound) {
        // Skipped while a lock is current, and the flag is then left as it was.
        if (!LockManager.getInstance().hasCurrent()) {
            postNotification(5000,
                    new MainNotification(includeSound));
            setMainNotificationEnabled(true);
        }
    }

    public static void startMainServiceForeground(MainService service) {
        // Shares ID 5000 with showMainNotification, so the posted main notification and this
        // foreground one take the same slot.
        service.startForeground(5000, new MainNotification(false).build(true));
    }

    /**
     * On the main thread it starts a new thread that calls this method again with the same
     * arguments and returns without waiting; off the main thread it posts directly.
     */
    public static void showNotification(final int notificationId, final String channelId, final int iconResId,
                                        final String title, final String message, final boolean ongoing,
                                        final boolean autoCancel, final PendingIntent contentIntent,
                                        final PendingIntent deleteIntent) {
        // posting is moved off the main thread
        if (TouchLockCommons.isMainThread()) {
            new Thread() {
                @Override
                public void run() {
                    NotificationHelper.showNotification(notificationId, channelId, iconResId, title, message,
                            ongoing, autoCancel, contentIntent, deleteIntent);
                }
            }.start();
        } else {
            postNotification(notificationId, new CustomNotification(channelId, iconResId, title, message,
                    ongoing, autoCancel, contentIntent, deleteIntent));
        }
    }

    /**
     * Reads the default gravity and offsets from a fresh Toast. Only top gets Gravity.TOP centered
     * horizontally; bottom, null (which String.valueOf turns into the text null) and any other
     * value keep the default gravity.
     */
    private static void applyToastGravity(Toast toast, String gravityString) {
        Toast originToast = new Toast(MainApplication.getInstance());
        switch (String.valueOf(gravityString)) {
            case "top":
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, originToast.getXOffset(), originToast.getYOffset());
                break;
            default:
                toast.setGravity(originToast.getGravity(), originToast.getXOffset(), originToast.getYOffset());
        }
    }

    @SuppressLint("InflateParams")
    private static void showLegacyToast(CharSequence text, int duration, final String gravityString) {
        cancelLastToast();
        Toast toast = new Toast(MainApplication.getInstance());
        // The custom layout is inflated without a parent, and the message goes into its
        // R.id.message TextView.
        toast.setView(LayoutInflater.from(MainApplication.getInstance()).inflate(R.layout.toast, null));
        toast.setDuration(duration);
        TextView tv = toast.getView().findViewById(R.id.message);
        tv.setText(text);
        applyToastGravity(toast, gravityString);
        // Stored before show so the next toast can cancel this one.
        lastToast = toast;
        toast.show();
    }
    private static void showToast(CharSequence text, int duration, String gravity){
        // The preference reads false when unset, so the custom layout is used unless the toggle is
        // on.
        boolean useSystemStyle = RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_enable_system_style_toast", false);
        if (useSystemStyle) {
            showSystemToast(text, duration, gravity);
        } else {
            showLegacyToast(text, duration, gravity);
        }
    }
    private static void  showSystemToast(CharSequence text, int duration, final String gravityString) {
        cancelLastToast();
        Toast toast = Toast.makeText(MainApplication.getInstance(), text, duration);
        applyToastGravity(toast, gravityString);
        lastToast = toast;
        toast.show();
    }
    private static void showCustomToast(CharSequence baseText, CharSequence actionText,
                                        View.OnClickListener onClickActionListener, int duration, String gravityString) {
        // Only the stored plain toast is cancelled; the clickable toast shown by
        // WindowLayoutHelper is not kept in lastToast.
        cancelLastToast();
        WindowLayoutHelper.showClickableToast(baseText, actionText, onClickActionListener, duration, gravityString);
    }
}
