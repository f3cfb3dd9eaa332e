/*
 * Chooses which permission prompt to show next and builds its text. checkNotification turns the
 * current permission states and the per-code display counters in the preference store into one
 * code, A to F or none. getPermissionContent turns a code into the action, title, body text and
 * analytics tag that NotificationHelper posts, and NotificationHelper then increments that code's
 * counter, so checkNotification does not pick the code again.
 */
package com.quavinia.touchlock.lite.notification;

import android.content.Context;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

public class PermissionNotifier {

    /**
     * Picks the next permission notification to show, based on which permissions are
     * still missing and which notifications have already been shown.
     *
     * @return notification code ("A" to "F"), or "none"
     */
    public static String checkNotification(final PreferenceStore preferenceStore, String packageNameA, String packageNameB,
                    boolean notificationsAllowed, boolean accessibilityEnabled,
                    boolean appUsageAllowed, boolean usageAuthEnabled) {
        // The do-while(false) is a breakable block: each break returns the code chosen so far, and
        // running off its end leaves none. With neither notificationsAllowed nor appUsageAllowed
        // set, the counters are never read.
        String nc = "none";
        long countA = 0, countB = 0;
        boolean show = notificationsAllowed || appUsageAllowed;
        do {
            if (!show) {
                break;
            }
            // lockFailed pairs notificationsAllowed with missing accessibility; authFailed pairs
            // appUsageAllowed with missing usage access.
            boolean lockFailed = notificationsAllowed && !accessibilityEnabled;
            boolean authFailed = appUsageAllowed && !usageAuthEnabled;
            countA = preferenceStore.getLongOrZero("permissionNotification_A");
            countB = preferenceStore.getLongOrZero("permissionNotification_B");
            // Both missing: A first, then B once A has a count; once both have counts it returns
            // none and never reaches C to F.
            if (lockFailed && authFailed) {
                if (countA == 0 ) {
                    nc = "A";
                    break;
                }
                if (countB == 0) {
                    nc = "B";
                    break;
                }
            } else if (lockFailed) {
                // Accessibility missing alone: if A or B was ever shown, C is offered once, and
                // only when both package names are non-empty and differ; if neither was shown, D
                // is offered once. For example, countA 1, C count 0 and package names x and y give
                // C, while equal names give none.
                if (countA > 0 || countB > 0) {
                    if (preferenceStore.getLongOrZero("permissionNotification_C") == 0
                            && (!TextUtils.isEmpty(packageNameA) && !TextUtils.isEmpty(packageNameB))
                            && !TextUtils.equals(packageNameA, packageNameB)) {
                        nc = "C";
                        break;
                    }
                }else{
                    if (preferenceStore.getLongOrZero("permissionNotification_D") == 0) {
                        nc = "D";
                        break;
                    }
                }
            } else if (authFailed) {
                // Usage access missing alone: E first, then F, then none.
                if (preferenceStore.getLongOrZero("permissionNotification_E") == 0) {
                    nc = "E";
                    break;
                }
                if (preferenceStore.getLongOrZero("permissionNotification_F") == 0) {
                    nc = "F";
                    break;
                }
            }
        } while (false);
        return nc;
    }

    /**
     * Any code other than A to F, including none or null, falls through to return null. text is
     * reused as scratch space for each field.
     */
    static PermissionContent getPermissionContent(String actionType) {
        String text = "";
        final Context context = MainApplication.getInstance();
        // A, C and D share the accessibility action and body text; A and D also share title_1 and
        // differ only by tag, while C uses title_2.
        if (TextUtils.equals("A", actionType)) {
            PermissionContent content = new PermissionContent();
            text = "action_grant_permission_start_accessibility";
            content.action = text;
            text = context.getString(R.string.notification_permission_accessibility_title_1);
            content.title = text;
            text = context.getString(R.string.notification_permission_accessibility_content);
            content.text = text;
            content.tag = "permissionA";
            return content;
        }
        if (TextUtils.equals("B", actionType)) {
            PermissionContent permissionContent = new PermissionContent();
            text = "action_grant_permission_start_app_usage";
            permissionContent.action = text;
            // When an installed video app label exists, it goes into the title and body and the
            // tag ends in 1; when the label is empty or null, the generic title_2 and content_2
            // are used and the tag ends in 2.
            String packageName = TouchLockCommons.getInstalledVideoAppLabel();
            if (TextUtils.isEmpty(packageName)) {
                text = context.getString(R.string.notification_permission_app_usage_stats_title_2);
                permissionContent.title = text;
                text = context.getString(R.string.notification_permission_app_usage_stats_content_2);
                permissionContent.text = text;
                permissionContent.tag = "permissionB2";
            } else {
                text = context.getString(R.string.notification_permission_app_usage_stats_title_1, packageName);
                permissionContent.title = text;
                text = context.getString(R.string.notification_permission_app_usage_stats_content_1, packageName);
                permissionContent.text = text;
                permissionContent.tag = "permissionB1";
            }
            return permissionContent;
        }
        if (TextUtils.equals("C", actionType)) {
            PermissionContent permissionContent = new PermissionContent();
            text = "action_grant_permission_start_accessibility";
            permissionContent.action = text;
            text = context.getString(R.string.notification_permission_accessibility_title_2);
            permissionContent.title = text;
            text = context.getString(R.string.notification_permission_accessibility_content);
            permissionContent.text = text;
            permissionContent.tag = "permissionC";
            return permissionContent;
        }
        if (TextUtils.equals("D", actionType)) {
            PermissionContent permissionContent = new PermissionContent();
            text = "action_grant_permission_start_accessibility";
            permissionContent.action = text;
            text = context.getString(R.string.notification_permission_accessibility_title_1);
            permissionContent.title = text;
            text = context.getString(R.string.notification_permission_accessibility_content);
            permissionContent.text = text;
            permissionContent.tag = "permissionD";
            return permissionContent;
        }
        if (TextUtils.equals("E", actionType)) {
            PermissionContent permissionContent = new PermissionContent();
            text = "action_grant_permission_start_app_usage";
            permissionContent.action = text;
            String packageName = TouchLockCommons.getInstalledVideoAppLabel();
            if (TextUtils.isEmpty(packageName)) {
                text = context.getString(R.string.notification_permission_app_usage_stats_title_2);
                permissionContent.title = text;
                text = context.getString(R.string.notification_permission_app_usage_stats_content_2);
                permissionContent.text = text;
                permissionContent.tag = "permissionE2";
            } else {
                text = context.getString(R.string.notification_permission_app_usage_stats_title_1, packageName);
                permissionContent.title = text;
                text = context.getString(R.string.notification_permission_app_usage_stats_content_1, packageName);
                permissionContent.text = text;
                permissionContent.tag = "permissionE1";
            }
            return permissionContent;
        }
        if (TextUtils.equals("F", actionType)) {
            PermissionContent permissionContent = new PermissionContent();
            text = "action_grant_permission_start_app_usage";
            permissionContent.action = text;
            // F uses its own title_3 and content_3 and no app label.
            text = context.getString(R.string.notification_permission_app_usage_stats_title_3);
            permissionContent.title = text;
            text = context.getString(R.string.notification_permission_app_usage_stats_content_3);
            permissionContent.text = text;
            permissionContent.tag = "permissionF";
            return permissionContent;
        }
        return null;
    }

    /**
     * Plain holder filled by getPermissionContent; NotificationHelper builds the notification from
     * it and logs tag as the analytics label.
     */
    static class PermissionContent {
        public String action;
        public String title;
        public String text;
        public String tag;
    }
}
