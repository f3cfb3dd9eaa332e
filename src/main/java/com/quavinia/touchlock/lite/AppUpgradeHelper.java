/*
 * Decides from remotely configured upgrade settings whether the installed build is below a
 * required version and, if so, launches an upgrade dialog activity. The constructor parses the
 * config once. getUpgradeState derives one of three state strings from connectivity, version
 * numbers and the time since the last dialog display. hasUpgrade, createUpgradeIntent and
 * showUpgradeIfNeeded each recompute that state on every call instead of caching it, so
 * showUpgradeIfNeeded evaluates it twice on the way to starting an activity.
 */
package com.quavinia.touchlock.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.dialog.ImageDialogActivity;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.remote.message2.RemoteMessageParser;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

public class AppUpgradeHelper {
    /**
     * Set only in the constructor, so later remote config changes are not seen by an existing
     * instance; a null value makes getUpgradeState report no_upgrade.
     */
    private RemoteMessageParser.AppUpgradeConfig upgradeConfig;

    public AppUpgradeHelper() {
        upgradeConfig = RemoteMessageParser.parseAppUpgradeConfig(RemoteConfigManager.getInstance().getRemoteConfig().getString("appUpgradeDialog"));
    }

    private boolean showUpgradeDialog(Context context) {
        if (context instanceof Activity) {
            // An Activity context builds the intent with newTask false, so only
            // FLAG_ACTIVITY_NEW_TASK is set; any other context also gets FLAG_ACTIVITY_CLEAR_TASK.
            return TouchLockCommons.startActivitySafely(context, createUpgradeIntent(context, false));
        } else {
            return TouchLockCommons.startActivitySafely(context, createUpgradeIntent(context, true));
        }
    }

    /**
     * 创建升级 Intent。
     *
     * @param context  上下文。
     * @param newTask  是否独立显示。
     * @return  升级 Intent。
     */
    public Intent createUpgradeIntent(Context context, boolean newTask) {
        Intent i = null;
        // hasUpgrade re-runs getUpgradeState, which returns no_upgrade when upgradeConfig is null,
        // so upgradeConfig is non-null inside this block; with no upgrade the method returns null.
        if (hasUpgrade()) {
            // A null or empty image picks the plain dialog, anything else the image dialog; the
            // whole parsed config travels as one JSON string extra.
            i = new Intent(context, TextUtils.isEmpty(upgradeConfig.image) ? BasicDialogActivity.class : ImageDialogActivity.class);
            i.setAction("action_app_upgrade");
            i.putExtra("extra_dialog_config", upgradeConfig.json.toString());
            // setFlags replaces any earlier flags, so the intent carries exactly NEW_TASK, plus
            // CLEAR_TASK when newTask is true.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (newTask) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        return i;
    }

    /**
     * 获取升级状态。
     *
     * @return 升级状态。
     */
    public String getUpgradeState() {
        if (upgradeConfig == null || !TouchLockCommons.isNetworkConnected()) {
            // 没有设置升级，或者没网。
            return "no_upgrade";
        }

        // 当前版本号。
        int versionNumber = TouchLockCommons.getVersionNumber();
        // 必须升级的版本号。
        int minVersion = upgradeConfig.minVersion;

        // Example: current version 40 with minVersion 42 goes on to the checks below; current 42
        // or higher returns no_upgrade.
        if (versionNumber >= minVersion) {
            // 没有更新版本。
            return "no_upgrade";
        }

        if (upgradeConfig.disableFunctions) {
            /* 拒绝所有功能。 */
            return "upgrade_with_function_disabled";
        }

        long upgradeDialogDisplayPeriod = RemoteConfigManager.getInstance().getRemoteConfig().getLong("appUpgradeDialogDisplayPeriod");
        PreferenceStore store = RemoteConfigManager.getInstance().getPreferenceStore();
        long lastUpgradeDialogElapsed = store.getElapsedSince("timestamp_last_app_upgrade_dialog_display");
        // Strictly greater: with a period of 100 an elapsed value of 150 gives upgrade, while
        // exactly 100 still gives no_upgrade.
        if (lastUpgradeDialogElapsed > upgradeDialogDisplayPeriod) {
            // 显示升级对话框。
            return "upgrade";
        }

        // 没有必须更新的状态。
        return "no_upgrade";
    }

    /**
     * 是否有必须的升级。
     */
    public boolean hasUpgrade() {
        // Any state other than no_upgrade counts, including upgrade_with_function_disabled.
        return !TextUtils.equals("no_upgrade", getUpgradeState());
    }

    /**
     * 如果有需要显示的升级，则显示升级对话框。
     *
     * @param context  上下文。
     * @return  是否有需显示的升级。
     */
    public boolean showUpgradeIfNeeded(Context context) {
        // showUpgradeDialog reaches createUpgradeIntent, which reads the state again; if the two
        // reads disagree the intent is null.
        switch (getUpgradeState()) {
            case "upgrade": {
                // 有升级，但是没有完全限制功能。
                return showUpgradeDialog(context);
            }
            case "upgrade_with_function_disabled": {
                // When functions are disabled, the main notification is cancelled before the
                // dialog is requested.
                NotificationHelper.cancelMainNotification();
                return showUpgradeDialog(context);
            }
            case "no_upgrade":
            default: {
                // no_upgrade and any unrecognised state return false without starting anything.
                return false;
            }
        }
    }
}
