/*
 * Handles app-update, boot and share-link broadcasts. After an update, a background thread
 * refreshes remote config, status reporting, ad consent and the main notification. After boot, it
 * shows or cancels the main notification according to the autoStartOnBootUp preference. The share
 * action turns the link in the intent's data into a plain-text share chooser.
 */
package com.quavinia.touchlock.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.tracking.AnalyticsReporter;

public class MainReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // Runs on a plain thread without goAsync, so the work is not tied to the
                // broadcast's lifetime.
                new Thread() {
                    @Override
                    public void run() {
                        RemoteConfigManager.getInstance().getRemoteConfig();
                        AnalyticsReporter.reportStatus();

                        TouchLockCommons.requestAdConsentUpdate();
                        NotificationHelper.refreshMainNotification();
                    }
                }.start();
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                // goAsync keeps the broadcast pending until finish is called at the end of the
                // thread, so the preference read and notification work happen off the main thread.
                final PendingResult pendingResult = goAsync();
                new Thread() {
                    @Override
                    public void run() {
                        PreferenceStore prefStore = RemoteConfigManager.getInstance().getPreferenceStore();

                        if (prefStore.getBoolean("autoStartOnBootUp")) {
                            NotificationHelper.showMainNotification(false);
                        } else {
                            NotificationHelper.cancelMainNotification();
                        }
                        pendingResult.finish();
                    }
                }.start();
                break;
            case "com.quavinia.touchlock.lite.ACTION_CUSTOM_TAB_ACTION_SHARE_LINK":
                // Share a link
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, intent.getDataString());
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, context.getString(R.string.custom_tab_action_button_share));
                if (shareIntent != null) {
                    // NEW_TASK is needed because the chooser is started from a receiver's context,
                    // not an activity.
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TouchLockCommons.startActivitySafely(context, shareIntent);
                }
                break;
        }
    }
}
