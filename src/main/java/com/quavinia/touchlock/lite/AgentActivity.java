package com.quavinia.touchlock.lite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.BaseActivity;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.dialog.ImageDialogActivity;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.notification.RemoteDataMaps;
import com.quavinia.touchlock.lite.remote.message.RemoteMessageHandler;
import com.quavinia.touchlock.lite.remote.message2.RemoteMessageParser;
import com.quavinia.touchlock.lite.setting.SettingsActivity;
import com.quavinia.touchlock.lite.tianue.QueenIntentHandler;

import org.json.JSONObject;

public class AgentActivity extends BaseActivity {

    /**
     * Chooses ImageDialogActivity when the config has a non-empty image and BasicDialogActivity
     * otherwise, and passes the whole config as JSON text. It differs from
     * showQueenNotInstalledDialog only in its action string.
     */
    private void showQueenInstalledDialog(RemoteMessageParser.MyVideosConfig myVideosConfig) {
        final Intent intent = new Intent(this, TextUtils.isEmpty(myVideosConfig.image) ? BasicDialogActivity.class : ImageDialogActivity.class);
        intent.setAction("action_my_videos_dialog_call_queen");
        intent.putExtra("extra_dialog_config", myVideosConfig.json.toString());
        intent.setFlags(TouchLockCommons.getActivityFlags());
        TouchLockCommons.startActivitySafely(this, intent);
    }

    private void showQueenNotInstalledDialog(RemoteMessageParser.MyVideosConfig myVideosConfig) {
        final Intent intent = new Intent(this, TextUtils.isEmpty(myVideosConfig.image) ? BasicDialogActivity.class : ImageDialogActivity.class);
        intent.setAction("action_my_videos_dialog_google_play");
        intent.putExtra("extra_dialog_config", myVideosConfig.json.toString());
        intent.setFlags(TouchLockCommons.getActivityFlags());
        TouchLockCommons.startActivitySafely(this, intent);
    }

    /**
     * This is the fallback for every failure path of the my-videos flow, and it adds no config
     * extra.
     */
    private void showNoticeDialog() {
        final Intent intent = new Intent("action_my_videos_dialog_notice", null, this, BasicDialogActivity.class);
        intent.setFlags(TouchLockCommons.getActivityFlags());
        TouchLockCommons.startActivitySafely(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String action = getIntent().getAction();
        final Uri data = getIntent().getData();

        // String.valueOf turns a null action into the text "null", which matches no case, so the
        // switch cannot throw and falls to default.
        switch (String.valueOf(action)) {
            case "ACTION_PROCESS_NOTIFICATION_MY_VIDEOS":
                final String myVideosDialogs = RemoteConfigManager.getInstance().getRemoteConfig().getString("myVideosDialogs");
                // If the remote config is empty or missing, the code skips JSON parsing and shows
                // the notice dialog.
                if (TextUtils.isEmpty(myVideosDialogs)) {
                    showNoticeDialog();
                    break;
                }
                try {
                    final JSONObject jsonObject = new JSONObject(myVideosDialogs);
                    // The installed state of the package checked here decides which key is read:
                    // queen_installed if it is installed, queen_not_installed if not. A missing
                    // key or a null parse result both lead to the notice dialog.
                    if (TouchLockCommons.isPackageInstalled("com.quavinia.castle")) {
                        final JSONObject queenInstalled = jsonObject.optJSONObject("queen_installed");
                        if (queenInstalled != null) {
                            // The sub-object is turned back into text because parseMyVideosConfig
                            // takes a string.
                            final RemoteMessageParser.MyVideosConfig myVideosConfig = RemoteMessageParser.parseMyVideosConfig(queenInstalled.toString());
                            if (myVideosConfig != null) {
                                showQueenInstalledDialog(myVideosConfig);
                            } else {
                                showNoticeDialog();
                            }
                        } else {
                            showNoticeDialog();
                        }
                    } else {
                        final JSONObject queenNotInstalled = jsonObject.optJSONObject("queen_not_installed");
                        if (queenNotInstalled != null) {
                            final RemoteMessageParser.MyVideosConfig myVideosConfig = RemoteMessageParser.parseMyVideosConfig(queenNotInstalled.toString());
                            if (myVideosConfig != null) {
                                showQueenNotInstalledDialog(myVideosConfig);
                            } else {
                                showNoticeDialog();
                            }
                        } else {
                            showNoticeDialog();
                        }
                    }
                } catch (Throwable t) {
                    // Malformed JSON and any other throw are logged and still lead to the notice
                    // dialog, so this branch always ends in a dialog request.
                    ErrorLogger.logThrowable("KingLogCommons", t);
                    showNoticeDialog();
                }
                break;
            case "ACTION_REMOTE_MESSAGE_TO_QUEEN":
                // The forward happens only when a parcelled Intent is present under the data
                // extra; otherwise the action does nothing.
                Intent intentTo = getIntent().getParcelableExtra("data");
                if (intentTo != null) {
                    QueenIntentHandler.sendIntent(intentTo);
                }
                break;
            case "ACTION_REMOTE_MESSAGE_COMMAND":
                // This action requires a data URI, because with none, data.toString() throws
                // before finish() is reached.
                final String urlString = data.toString();
                if ("touchlock://launch/mainpage".equals(urlString)) {
                    final Intent intent = new Intent(this, MainActivity.class);
                    // With CLEAR_TOP, an existing MainActivity in the task has the activities
                    // above it removed instead of a second copy being stacked on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    TouchLockCommons.startActivitySafely(this, intent);
                } else if ("touchlock://launch/purchase".equals(urlString)) {
                    final Intent intent = new Intent("action_page_purchase", null, this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    TouchLockCommons.startActivitySafely(this, intent);
                } else if ("touchlock://launch/settings".equals(urlString)) {
                    final Intent intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra("extra_from", "from_push_notification");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    TouchLockCommons.startActivitySafely(this, intent);
                } else if ("touchlock://launch/portal".equals(urlString)) {
                    final Intent intent = new Intent("action_page_portal", null, this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    TouchLockCommons.startActivitySafely(this, intent);
                }
                break;
            case "ACTION_REMOTE_MESSAGE_OPEN_LINK_SYSTEM_BROWSER":
                Intent i = new Intent(Intent.ACTION_VIEW, data);
                // NEW_TASK together with CLEAR_TASK starts the viewer in a task whose existing
                // activities are cleared first.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                TouchLockCommons.startActivitySafely(this, i);
                break;
            case "ACTION_REMOTE_MESSAGE_OPEN_LINK_CUSTOM_TABS":
                TouchLockCommons.openCustomTab(this, data);
                break;
            case "ACTION_PROCESS_NOTIFICATION_REMOTE_ACTION":
                TouchLockCommons.closeSystemDialogs();
                // The main notification is refreshed only when the handler reports true. This path
                // uses handleWithoutCheck, while the remote-message path below uses handleChecked.
                if (RemoteMessageHandler.getInstance().handleWithoutCheck(this, RemoteDataMaps.getRemoteActionData())) {
                    NotificationHelper.refreshMainNotification();
                }
                break;
            case "ACTION_PROCESS_NOTIFICATION_REMOTE_MESSAGE":
                TouchLockCommons.closeSystemDialogs();
                if (RemoteMessageHandler.getInstance().handleChecked(this, RemoteDataMaps.getRemoteMessageData())) {
                    // Writes -1 to the icon-display timestamp after a handled message, before the
                    // notification refresh.
                    RemoteConfigManager.getInstance().getPreferenceStore().putLong("lastNotificationRemoteMessageIconDisplay", -1L);
                    NotificationHelper.refreshMainNotification();
                }
                break;
            default:
                break;
        }

        // Runs for every action, including ones that match no case: a non-empty category extra
        // logs one click event with value 1.
        final String category = getIntent().getStringExtra("ga_remote_message_category");
        if (!TextUtils.isEmpty(category)) {
            AnalyticsLogger2.logEvent(category, "click", "", 1L);
        }

        // finish() runs on every path, so onDestroy follows and schedules any delayed lock action.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Shortcut and widget lock requests run shortly after this activity is gone
        final String action = getIntent().getAction();
        String delayedAction = null;
        // Three actions pass through unchanged. The plain screen shortcut is mapped to its
        // countdown form, so ACTION_LOCK_SCREEN_FROM_SHORTCUT sends
        // ACTION_LOCK_SCREEN_COUNTDOWN_FROM_SHORTCUT.
        switch (String.valueOf(action)) {
            case "ACTION_LOCK_KEY_FROM_SHORTCUT":
                delayedAction = "ACTION_LOCK_KEY_FROM_SHORTCUT";
                break;
            case "ACTION_LOCK_SCREEN_FROM_SHORTCUT":
                delayedAction = "ACTION_LOCK_SCREEN_COUNTDOWN_FROM_SHORTCUT";
                break;
            case "ACTION_LOCK_SCREEN_IMMEDIATELY_FROM_SHORTCUT":
                delayedAction = "ACTION_LOCK_SCREEN_IMMEDIATELY_FROM_SHORTCUT";
                break;
            case "ACTION_LOCK_SCREEN_COUNTDOWN_FROM_FLOATBALL_WIDGET":
                delayedAction = "ACTION_LOCK_SCREEN_COUNTDOWN_FROM_FLOATBALL_WIDGET";
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(delayedAction)) {
            // The value is copied into a final local so the anonymous Runnable can capture it.
            final String e = delayedAction;
            // Posted with a 300 ms delay on the application's main handler, and onDestroy returns
            // without waiting for it.
            MainApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LockUtils.sendServiceAction(e);
                }
            }, 300);
        }
    }
}
