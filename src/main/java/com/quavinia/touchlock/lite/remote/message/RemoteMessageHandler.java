/*
 * Turns remote message data, a map of string keys such as id, action, title and subtitle, into a
 * notification or a directly started activity. Each public handle method requires the id and
 * action keys and calls the synchronized dispatchMessage. That method may require the id to be
 * newer than the last stored one and record it, checks the action and its optional conditions
 * through isActionValid, then builds an Intent per action. The last shown id, kept in the
 * PreferenceStore, is the only shared state: isIdNewer reads it and markIdShown writes it.
 * buildCategory makes the analytics label carried on each intent.
 */
package com.quavinia.touchlock.lite.remote.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.quavinia.touchlock.lite.AgentActivity;
import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.billing.SubscriptionHelper;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.dialog.ImageDialogActivity;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.remote.message2.RemoteMessageParser;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.tianue.QueenIntentHandler;
import com.quavinia.touchlock.lite.tracking.AnalyticsReporter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessageHandler {

    private RemoteMessageHandler() {
    }

    /**
     * The JVM initializes the holder class once, on the first call, so every caller gets the same
     * instance without explicit locking.
     */
    public static RemoteMessageHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {

        private static final RemoteMessageHandler INSTANCE = new RemoteMessageHandler();

    }

    /**
     * Returns false when the id is not newer, the action fails validation, a required dialog
     * config does not parse, the action is unknown or the notification is not shown; otherwise
     * true. With checkId, the id is stored before validation, so a message that fails afterwards
     * still counts as shown and will not pass again.
     */
    private synchronized boolean dispatchMessage(Context context, Map<String, String> data, boolean showNotification, boolean checkId) {
        String id = data.get("id");
        if (checkId) {
            if (isIdNewer(id)) {
                markIdShown(id);
            } else {
                return false;
            }
        }

        if (!isActionValid(data)) {
            return false;
        }

        String action = data.get("action");
        action = action.toLowerCase();

        String title = data.get("title");
        String subtitle = data.get("subtitle");
        String category = null;
        Intent intent = null;

        switch (action) {
            case "touchlock://to/queen": {
                category = buildCategory(action, id, title, subtitle);
                RemoteMessageParser.ToQueenConfig config;
                // A parsable to_queen_dialog config routes through a dialog activity that carries
                // the config JSON; without one the same queen intent goes straight to
                // AgentActivity.
                if ((config = RemoteMessageParser.parseToQueenConfig(data.get("to_queen_dialog"))) != null) {
                    // An empty or missing image picks the basic dialog, any image the image
                    // dialog.
                    Class dialogClass = TextUtils.isEmpty(config.image) ? BasicDialogActivity.class : ImageDialogActivity.class;
                    intent = new Intent(context, dialogClass);
                    intent.setAction("action_remote_messaging_to_queen");
                    intent.putExtra("extra_data", QueenIntentHandler.parseIntent(data.get("to_queen")));
                    intent.putExtra("extra_dialog_config", config.json.toString());
                    intent.putExtra("extra_ga_category", category);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent = new Intent(context, AgentActivity.class);
                    intent.setAction("ACTION_REMOTE_MESSAGE_TO_QUEEN");
                    intent.putExtra("data", QueenIntentHandler.parseIntent(data.get("to_queen")));
                    intent.putExtra("ga_remote_message_category", category);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                break;
            }
            case "touchlock://launch/mainpage":
            case "touchlock://launch/settings":
            case "touchlock://launch/portal":
            case "touchlock://launch/purchase":
                category = buildCategory(action, id, title, subtitle);
                intent = new Intent(context, AgentActivity.class);
                intent.setAction("ACTION_REMOTE_MESSAGE_COMMAND");
                // The original, un-lowercased action string becomes the intent data, so its case
                // reaches AgentActivity unchanged.
                intent.setData(Uri.parse(data.get("action")));
                intent.putExtra("ga_remote_message_category", category);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case "touchlock://report/retention":
                // Only reports; intent stays null, so nothing is launched or shown and the method
                // still returns true.
                AnalyticsReporter.reportRetention("remote_messaging_action");
                break;
            case "touchlock://launch/recommend_pkg_dialog": {
                RemoteMessageParser.RecommendPackageConfig config = RemoteMessageParser.parseRecommendPackageConfig(data.get("recommend_pkg_dialog"));
                if (config != null) {
                    category = buildCategory(action, id, title, subtitle);
                    Class dialogClass = TextUtils.isEmpty(config.image) ? BasicDialogActivity.class : ImageDialogActivity.class;
                    intent = new Intent(context, dialogClass);
                    intent.setAction("action_remote_messaging_recommend_package");
                    intent.putExtra("extra_dialog_config", config.json.toString());
                    intent.putExtra("extra_ga_category", category);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    return false;
                }
                break;
            }
            default:
                // Only http and https links reach a handler here; any other unknown action returns
                // false.
                if (action.startsWith("http://") || action.startsWith("https://")) {
                    category = buildCategory(action, id, title, subtitle);
                    String viewer = data.get("viewer");
                    RemoteMessageParser.LinkConfig config = RemoteMessageParser.parseLinkConfig(data.get("link_dialog"));
                    if (config != null) {
                        Class dialogClass = TextUtils.isEmpty(config.image) ? BasicDialogActivity.class : ImageDialogActivity.class;
                        intent = new Intent(context, dialogClass);
                        intent.setAction("action_remote_messaging_link");
                        // Locale query parameters are appended before the link is handed on.
                        intent.setData(TouchLockCommons.appendLocaleParams(Uri.parse(data.get("action"))));
                        intent.putExtra("extra_dialog_config", config.json.toString());
                        intent.putExtra("extra_ga_category", category);
                        intent.putExtra("extra_link_viewer", viewer);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        intent = new Intent(context, AgentActivity.class);
                        // A viewer of "system" in any case opens the system browser; any other
                        // value, null included, uses custom tabs.
                        intent.setAction("system".equalsIgnoreCase(viewer) ? "ACTION_REMOTE_MESSAGE_OPEN_LINK_SYSTEM_BROWSER" : "ACTION_REMOTE_MESSAGE_OPEN_LINK_CUSTOM_TABS");
                        intent.setData(TouchLockCommons.appendLocaleParams(Uri.parse(data.get("action"))));
                        intent.putExtra("ga_remote_message_category", category);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                } else {
                    return false;
                }
        }

        // Intent is null only for the retention report, which needs no launch.
        if (intent != null) {
            if (showNotification) {
                // Every message uses request code 2006, and PendingIntents match on request code
                // plus action, data and component but not extras, so FLAG_UPDATE_CURRENT lets a
                // later message with the same target replace the extras an earlier notification
                // will deliver. FLAG_IMMUTABLE is required for new PendingIntents on recent
                // Android versions.
                if (!showNotification(id, data.get("icon_url"), data.get("small_icon"), title, subtitle, data.get("on_going"), data.get("high_priority"), PendingIntent.getActivity(context, 2006, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), null, category)) {
                    return false;
                }
            } else {
                TouchLockCommons.startActivitySafely(context, intent);
            }
        }
        return true;
    }

    private static String buildCategory(String action, String id, String title, String subtitle) {
        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(title)) {
            String actionCategory = null;
            switch (action) {
                case "touchlock://launch/mainpage":
                    actionCategory = "MAINPAGE";
                    break;
                case "touchlock://launch/portal":
                    actionCategory = "PORTAL";
                    break;
                case "touchlock://launch/purchase":
                    actionCategory = "PURCHASE";
                    break;
                case "touchlock://launch/settings":
                    actionCategory = "SETTINGS";
                    break;
                case "touchlock://launch/recommend_pkg_dialog":
                    actionCategory = "RECOMMENDPKG";
                    break;
                case "touchlock://to/queen":
                    actionCategory = "TOQUEEN";
                    break;
                default:
                    // The retention report also lands here and gets no category.
                    if (action.startsWith("http://") || action.startsWith("https://")) {
                        actionCategory = "LINK";
                    }
            }

            if (!TextUtils.isEmpty(actionCategory)) {
                StringBuilder builder = new StringBuilder();
                builder.append(actionCategory);
                builder.append("_");
                builder.append(id);
                builder.append("_");
                builder.append(title);
                builder.append("_");
                builder.append(TextUtils.isEmpty(subtitle) ? "" : subtitle);
                return builder.toString();
            }
        }
        return null;
    }

    /**
     * Passes the raw action, not lowercased as dispatchMessage does, so a mixed-case action yields
     * null here.
     */
    public static String getCategory(Map<String, String> data) {
        return buildCategory(data.get("action"), data.get("id"), data.get("title"), data.get("subtitle"));
    }

    /**
     * Maps "2", "3" and "4" to specific icons; any other value, including null, falls back to the
     * mail icon.
     */
    private int getIconResource(String smallIcon) {
        if ("2".equalsIgnoreCase(smallIcon)) {
            return R.drawable.notification_icon_mask_heart;
        }
        if ("3".equalsIgnoreCase(smallIcon)) {
            return R.drawable.notification_icon_mask_loudspeaker;
        }
        if ("4".equalsIgnoreCase(smallIcon)) {
            return R.drawable.notification_icon_default;
        }
        return R.drawable.notification_icon_mask_mail;
    }

    public static String getIconUrl(Map<String, String> data) {
        return data.get("icon_url");
    }

    /**
     * Overwrites the single stored id, so only the latest shown id is kept for comparison.
     */
    private synchronized void markIdShown(String id) {
        RemoteConfigManager.getInstance().getPreferenceStore().setLastRemoteMessageId(id);
    }

    /**
     * Shows nothing and returns false unless both title and subtitle are non-empty. The id doubles
     * as the notification id; the only caller that requests a notification also checks the id, so
     * isIdNewer has already confirmed it parses as an int. The display event is logged with the
     * category, which may be null.
     */
    private boolean showNotification(String id, String iconUrl, String smallIcon, String title, String subtitle, String onGoingNotification, String highPriority, PendingIntent pendingIntent, PendingIntent deletionIntent, String category) {
        boolean success = false;
        if (!TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(subtitle)) {
                boolean ongoing = "true".equalsIgnoreCase(onGoingNotification);
                boolean important = "true".equalsIgnoreCase(highPriority);
                NotificationHelper.showNotification(Integer.parseInt(id), iconUrl, getIconResource(smallIcon), title, subtitle, ongoing, important, pendingIntent, deletionIntent);
                success = true;
                AnalyticsLogger2.logEvent(category, "display", "", 1L);
                return success;
            }
        }
        return success;
    }

    /**
     * Every key present must pass and absent keys are skipped, so "{}" passes. Counter keys
     * compare a stored count against a minimum: {"lock": 3} with lockedTimes at 2 fails. Any JSON
     * parse or type error fails the whole check.
     */
    private boolean checkConditions(String conditionsJson) {
        try {
            JSONObject json = new JSONObject(conditionsJson);
            PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();

            // translation
            if (json.has("translation")) {
                long countTranslationClicked = preferenceStore.getLongOrZero("count_click_translation_menu_item");
                if (countTranslationClicked < json.getLong("translation")) {
                    return false;
                }
            }
            // The lock key reads lockedTimes, while lock60s reads lockedTimesOverOneMinute.
            if (json.has("lock")) {
                long countLockLongerThanOneMinute = preferenceStore.getLongOrZero("lockedTimes");
                if (countLockLongerThanOneMinute < json.getLong("lock")) {
                    return false;
                }
            }
            if (json.has("lock60s")) {
                long countLockLongerThanOneMinute = preferenceStore.getLongOrZero("lockedTimesOverOneMinute");
                if (countLockLongerThanOneMinute < json.getLong("lock60s")) {
                    return false;
                }
            }
            // stopAdsPurchased
            if (json.has("stopAdsPurchased")) {
                boolean stopAdsPurchased = json.getBoolean("stopAdsPurchased");
                int monthlyStatus = PurchaseManager.getMonthlyStatus();
                if (monthlyStatus == -1) {
                    if (stopAdsPurchased) {
                        return false;
                    }
                } else if (monthlyStatus == 0 || !stopAdsPurchased && monthlyStatus == 1) {
                    return false;
                }
            }
            // installed
            if (json.has("installed")) {
                // Every non-empty listed package must be installed; empty entries are ignored and
                // an empty array passes.
                JSONArray installed = json.getJSONArray("installed");
                for (int i = 0; i < installed.length(); i++) {
                    String targetPackageName = installed.getString(i);
                    if (!TextUtils.isEmpty(targetPackageName)) {
                        if (!TouchLockCommons.isPackageInstalled(targetPackageName)) {
                            return false;
                        }
                    }
                }
            }
            // notInstalled
            if (json.has("notInstalled")) {
                // Fails if any non-empty listed package is installed.
                JSONArray notInstalled = json.getJSONArray("notInstalled");
                for (int i = 0; i < notInstalled.length(); i++) {
                    String targetPackageName = notInstalled.getString(i);
                    if (!TextUtils.isEmpty(targetPackageName)) {
                        if (TouchLockCommons.isPackageInstalled(targetPackageName)) {
                            return false;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * True only for a 10-character id that parses as an int and exceeds the stored id. A 10-digit
     * id above 2147483647, such as "3000000000", throws on parsing, gets reported and returns
     * false.
     */
    private boolean isIdNewer(String id) {
        if (!TextUtils.isEmpty(id) && id.length() == 10) {
            int idInt = -1;
            int lastId = -1;
            try {
                idInt = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                ErrorLogger.reportError("KingLogRemoteMessage", e);
                return false;
            }
            try {
                // Integer.parseInt throws on null as well as on non-numeric text, so a missing
                // stored id leaves -1 and any parsed id of zero or more counts as newer.
                lastId = Integer.parseInt(RemoteConfigManager.getInstance().getPreferenceStore().getLastRemoteMessageId());
            } catch (NumberFormatException e) {
                // no valid stored id: keep -1
            }
            if (idInt > lastId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every extra with getString, which yields null for values that are not strings, then
     * dispatches with the id check and without a notification, starting the activity directly.
     */
    public boolean handleBundle(Context context, Bundle data) {
        if (context != null) {
            if (data != null) {
                if (data.containsKey("id") && data.containsKey("action")) {
                    Map<String, String> map = new HashMap<>();
                    for (String key : data.keySet()) {
                        map.put(key, data.getString(key));
                    }
                    return this.dispatchMessage(context, map, false, true);
                }
            }
        }
        return false;
    }

    /**
     * Skips the id ordering check and leaves the stored id unchanged, so the same message can be
     * dispatched repeatedly.
     */
    public boolean handleWithoutCheck(Context context, Map<String, String> data) {
        if (context != null) {
            if (data != null) {
                if (data.containsKey("id") && data.containsKey("action")) {
                    return this.dispatchMessage(context, data, false, false);
                }
            }
        }
        return false;
    }

    /**
     * Same as handleBundle for a ready map: the id is checked and recorded, and the activity is
     * started directly.
     */
    public boolean handleChecked(Context context, Map<String, String> data) {
        if (context != null) {
            if (data != null) {
                if (data.containsKey("id") && data.containsKey("action")) {
                    return this.dispatchMessage(context, data, false, true);
                }
            }
        }
        return false;
    }

    /**
     * The only path that shows a notification instead of starting an activity; context and message
     * are not null-checked here.
     */
    public boolean handleRemoteMessage(Context context, RemoteMessage message) {
        return dispatchMessage(context, message.getData(), true, true);
    }

    /**
     * Records the id without dispatching, so a later checked dispatch of the same message returns
     * false.
     */
    public void recordIfNew(Map<String, String> data) {
        if (isNewMessage(data)) {
            markIdShown(data.get("id"));
        }
    }

    public boolean isActionValid(Map<String, String> data) {
        if (data != null) {
            // Conditions are checked before the action, so a failing condition rejects even a
            // known action.
            if (data.containsKey("conditions")) {
                if (!checkConditions(data.get("conditions"))) {
                    return false;
                }
            }
            String action = data.get("action");
            if (!TextUtils.isEmpty(action)) {
                action = action.toLowerCase();
                switch (action) {
                    case "touchlock://launch/mainpage":
                    case "touchlock://launch/portal":
                    case "touchlock://report/retention":
                    case "touchlock://launch/settings":
                        return true;
                    case "touchlock://launch/recommend_pkg_dialog":
                        return RemoteMessageParser.parseRecommendPackageConfig(data.get("recommend_pkg_dialog")) != null;
                    case "touchlock://launch/purchase":
                        // Purchase messages pass only when subscriptions are enabled or pending
                        // and the monthly status is not 1.
                        if (SubscriptionHelper.isSubscriptionEnabled() || SubscriptionHelper.isSubscriptionPending()) {
                            return 1 != PurchaseManager.getMonthlyStatus();
                        }
                        return false;
                    case "touchlock://to/queen":
                        // The queen intent must have a matching broadcast receiver; a
                        // to_queen_dialog key, when present, must also parse.
                        if (TouchLockCommons.hasBroadcastReceiver(QueenIntentHandler.parseIntent(data.get("to_queen")))) {
                            if (data.containsKey("to_queen_dialog")) {
                                return RemoteMessageParser.parseToQueenConfig(data.get("to_queen_dialog")) != null;
                            } else {
                                return true;
                            }
                        } else {
                            return false;
                        }
                    default:
                        if (action.startsWith("http://") || action.startsWith("https://")) {
                            // A link_dialog key, when present, must parse; links without one pass.
                            if (data.containsKey("link_dialog")) {
                                return RemoteMessageParser.parseLinkConfig(data.get("link_dialog")) != null;
                            } else {
                                return true;
                            }
                        }
                }
            }
        }
        return false;
    }

    /**
     * Only compares; unlike recordIfNew it stores nothing.
     */
    public synchronized boolean isNewMessage(Map<String, String> data) {
        if (data != null) {
            if (data.containsKey("id")) {
                return isIdNewer(data.get("id"));
            }
        }
        return false;
    }

}
