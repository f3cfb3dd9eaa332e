/*
 * Keeps settings switches in line with the permissions and hardware the device grants, and tracks
 * per-key highlights for the settings screen. Numeric feature codes are mapped to stored
 * preferences by isFeatureEnabled and setFeatureEnabled, which collectDisabledFeatures and
 * enableForKey go through. isFeatureAvailable decides from device state whether a code applies at
 * all. collectDisabledFeatures switches off codes whose permission is missing and returns them,
 * and showAutoOffDialog can pass that array on to a dialog activity. The highlight map is shared
 * static state, synchronized on itself, that applyHighlight reads when it binds a preference row's
 * view.
 */
package com.quavinia.touchlock.lite.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.Preference;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Helper class for settings
 */

public class SettingHelper {
    // Highlight type per preference key: 0 none, 1 red, 2 yellow
    private static final HashMap<String, Integer> highlightStates = new HashMap<>();

    // Turns off features whose required permission is missing and returns their codes
    public static int[] collectDisabledFeatures() {
        // Codes are added in the order they are switched off.
        List<Integer> disabledFeatures = new ArrayList<>();

        // Accessibility-dependent codes are switched off only when the device offers the
        // accessibility settings screen and the service is not enabled.
        if (TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.isAccessibilityServiceEnabled()) {
            // Each code is written false and reported only if it was on, so codes that are already
            // off never appear in the result. Example: with 102 and 301 on and the others off, the
            // result is {102, 301}.
            if (isFeatureEnabled(102)) {
                setFeatureEnabled(102, false);
                disabledFeatures.add(102);
            }
            // Code 101 is only touched on devices without a navigation bar, the same case in which
            // isFeatureAvailable allows it.
            if (!TouchLockCommons.hasNavigationBar()) {
                if (isFeatureEnabled(101)) {
                    setFeatureEnabled(101, false);
                    disabledFeatures.add(101);
                }
            }
            if (isFeatureEnabled(301)) {
                setFeatureEnabled(301, false);
                disabledFeatures.add(301);
            }
            if (isFeatureEnabled(501)) {
                setFeatureEnabled(501, false);
                disabledFeatures.add(501);
            }
            if (isFeatureEnabled(601)) {
                setFeatureEnabled(601, false);
                disabledFeatures.add(601);
            }
            if (isFeatureEnabled(901)) {
                setFeatureEnabled(901, false);
                disabledFeatures.add(901);
            }
        }

        // On API 26 and above the navigation bar picks 103 or 104, below it 105 is used, and 401
        // is switched off in either case.
        if (TouchLockCommons.hasUsageAccessIntent() && !TouchLockCommons.hasUsageStatsPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (TouchLockCommons.hasNavigationBar()) {
                    if (isFeatureEnabled(103)) {
                        setFeatureEnabled(103, false);
                        disabledFeatures.add(103);
                    }
                } else {
                    if (isFeatureEnabled(104)) {
                        setFeatureEnabled(104, false);
                        disabledFeatures.add(104);
                    }
                }
            } else {
                if (isFeatureEnabled(105)) {
                    setFeatureEnabled(105, false);
                    disabledFeatures.add(105);
                }
            }
            if (isFeatureEnabled(401)) {
                setFeatureEnabled(401, false);
                disabledFeatures.add(401);
            }
        }

        // Without READ_PHONE_STATE, codes 201 and 202 are both switched off.
        if (!EasyPermissions.hasPermissions(MainApplication.getInstance(), "android.permission.READ_PHONE_STATE")) {
            for (int featureCode: new int[]{201, 202}) {
                if (isFeatureEnabled(featureCode)) {
                    setFeatureEnabled(featureCode, false);
                    disabledFeatures.add(featureCode);
                }
            }
        }

        // Code 203 is switched off only when the call blocker is installed and this app's package
        // is not listed; without the call blocker it is left as is.
        if (TouchLockCommons.hasCallBlockerInstalled()) {
            if (!TouchLockCommons.isOwnPackageListed()) {
                if (isFeatureEnabled(203)) {
                    setFeatureEnabled(203, false);
                    disabledFeatures.add(203);
                }
            }
        }

        // An empty list gives a zero-length array, which showAutoOffDialog treats as nothing to
        // show.
        int[] disabledFeatureArr = new int[disabledFeatures.size()];
        for (int i = 0; i < disabledFeatureArr.length; i++) {
            disabledFeatureArr[i] = disabledFeatures.get(i);
        }

        return disabledFeatureArr;
    }

    /**
     * Turns on the codes that belong to a granted permission key. For "accessibility", code 102 is
     * enabled when a navigation bar exists and 101 otherwise, on every API level. For "app_usage",
     * only devices below API 26 get code 105, and nothing is written on API 26 and above.
     * "notification" enables 203, and any other key changes nothing.
     */
    public static void enableForKey(String key) {
        switch (key) {
            case "accessibility":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (TouchLockCommons.hasNavigationBar()) {
                        setFeatureEnabled(102, true);
                    } else {
                        setFeatureEnabled(101, true);
                    }
                } else {
                    if (TouchLockCommons.hasNavigationBar()) {
                        setFeatureEnabled(102, true);
                    } else {
                        setFeatureEnabled(101, true);
                    }
                }
                break;
            case "app_usage":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                   // nothing to do
                } else {
                    if (TouchLockCommons.hasNavigationBar()) {
                        setFeatureEnabled(105, true);
                    } else {
                        setFeatureEnabled(105, true);
                    }
                }
                break;
            case "notification":
                setFeatureEnabled(203, true);
                break;
        }
    }

    /**
     * After this, getHighlight returns 0 for every key until setHighlight stores a new type.
     */
    public static void clearHighlights() {
        synchronized (highlightStates) {
            highlightStates.clear();
        }
    }

    /**
     * Reports whether a code applies to this device at all, separate from whether it is switched
     * on. The API-level and navigation-bar rules make exactly one of 103, 104 and 105 available on
     * a given device. 601 is never available, and codes without a rule, such as 102 or 201, always
     * are.
     */
    public static boolean isFeatureAvailable(int featureCode) {
        switch (featureCode) {
            case 101:
                return !TouchLockCommons.hasNavigationBar();
            case 103:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && TouchLockCommons.hasNavigationBar();
            case 104:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !TouchLockCommons.hasNavigationBar();
            case 105:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
            case 601:
                return false;
            case 401:
                return TouchLockCommons.hasUsageAccessIntent();
            case 301:
                return TouchLockCommons.hasFingerprintHardware();
            case 901:
                return TouchLockCommons.hasAccessibilityIntent();
            case 203:
                return TouchLockCommons.hasCallBlockerInstalled();
            default:
                return true;
        }
    }

    /**
     * Most codes map to a boolean preference, while 501 and 401 compare a stored string with one
     * resource value and 301 asks the store for the unlock method. 103 and 104 share one key, so
     * both read the same value. Unknown codes return false.
     */
    public static boolean isFeatureEnabled(int featureCode) {
        PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();

        switch (featureCode) {
            case 101:
                return preferenceStore.getBoolean("toggle_lock_home_key");
            case 103:
            case 104:
                return preferenceStore.getBoolean("toggle_enable_pin_mode_315");
            case 105:
                return preferenceStore.getBoolean("toggle_enable_app_usage_pkg_detect");
            case 501:
                // Any screen-off action other than the lock value, including the "nothing" value
                // written by setFeatureEnabled, counts as off.
                return TextUtils.equals(preferenceStore.getScreenOffAction(), MainApplication.getInstance().getString(R.string.preference_value_screen_off_action_lock));
            case 201:
                return preferenceStore.isPreventAnswerTheCall();
            case 202:
                return preferenceStore.isPreventFaceTouching();
            case 301:
                return preferenceStore.isUnlockMethodFingerprint();
            case 203:
                return preferenceStore.isPreventFaceTouchingForIm();
            case 401:
                return TextUtils.equals(preferenceStore.getDelayLock(), MainApplication.getInstance().getString(R.string.preference_value_delay_lock_youtube));
            case 102:
                return preferenceStore.getBoolean("lockVolumeKeys");
            case 601:
                return preferenceStore.getBoolean("toggle_auto_lock");
            case 901:
                return preferenceStore.getBoolean("toggle_float_ball_widget");
            default:
                return false;
        }
    }

    /**
     * Because setHighlight never stores 0, an absent key and a stored 0 mean the same thing.
     */
    public static int getHighlight(String key) {
        synchronized (highlightStates) {
            if (highlightStates.containsKey(key)) {
                return highlightStates.get(key);
            } else {
                return 0;
            }
        }
    }

    /**
     * Type 0 restores the given drawable, 1 and 2 fill the background with a highlight color, and
     * any other type leaves the background unchanged. Returns without changes when the view or the
     * preference is null.
     */
    public static void applyHighlight(View view, Preference pref, Drawable forWhiteTheme) {
        if (view == null || pref == null) {
            return;
        }

        int highlightType = getHighlight(pref.getKey());

        switch (highlightType) {
            case 0: {
                try {
                    // The color is set first and then replaced by the drawable; if the drawable is
                    // null, the view is left with no background.
                    view.setBackgroundColor(ContextCompat.getColor(MainApplication.getInstance(), R.color.color_transparent));
                    view.setBackground(forWhiteTheme);
                } catch (Throwable t) {
                    // Failures are logged and the method goes on to the summary text instead of
                    // throwing.
                    ErrorLogger.reportError("KingLogCommons", t);
                }
                break;
            }
            case 1: {
                try {
                    view.setBackgroundColor(ContextCompat.getColor(MainApplication.getInstance(), R.color.settings_highlight_color_red));
                } catch (Throwable t) {
                    ErrorLogger.reportError("KingLogCommons", t);
                }
                break;
            }
            case 2: {
                try {
                    view.setBackgroundColor(ContextCompat.getColor(MainApplication.getInstance(), R.color.settings_highlight_color_yellow));
                } catch (Throwable t) {
                    ErrorLogger.reportError("KingLogCommons", t);
                }
                break;
            }
        }

        TextView summaryText = view.findViewById(android.R.id.summary);

        if (summaryText != null) {
            switch (highlightType) {
                case 0: {
                    summaryText.setText(pref.getSummary());
                    break;
                }
                case 1: {
                    // Type 1 sets the background color again and replaces the preference's own
                    // summary with the system-disabled message in a fixed font color.
                    view.setBackgroundColor(ContextCompat.getColor(MainApplication.getInstance(), R.color.settings_highlight_color_red));
                    summaryText.setText(Html.fromHtml("<font color='#e83828'>" + MainApplication.getInstance().getString(R.string.settings_disabled_by_system) + "</font>"));

                    break;
                }
                case 2: {
                    view.setBackgroundColor(ContextCompat.getColor(MainApplication.getInstance(), R.color.settings_highlight_color_yellow));
                    summaryText.setText(pref.getSummary());
                    break;
                }
            }

            // An empty summary is hidden, so a row whose preference has no summary shows only its
            // title. A type other than 0, 1 or 2 keeps the current text but still goes through
            // this check.
            if (summaryText.getText() == null || summaryText.getText().length() == 0) {
                summaryText.setVisibility(View.GONE);
            } else {
                summaryText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Three codes are not plain booleans: 501 switches the screen-off action between the lock
     * value and the "nothing" value, 301 picks fingerprint or quick-tap unlocking, and 401 sets
     * the delay-lock value or its disabled value. Writing 103 or 104 changes both, since they
     * share one key. Unknown codes are ignored.
     */
    public static void setFeatureEnabled(int featureCode, boolean enabled) {
        PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();

        switch (featureCode) {
            case 101: {
                preferenceStore.putBoolean("toggle_lock_home_key", enabled);
                break;
            }
            case 103:
            case 104: {
                preferenceStore.putBoolean("toggle_enable_pin_mode_315", enabled);
                break;
            }
            case 105: {
                preferenceStore.putBoolean("toggle_enable_app_usage_pkg_detect", enabled);
                break;
            }
            case 501: {
                if (enabled) {
                    preferenceStore.setScreenOffAction(MainApplication.getInstance().getString(R.string.preference_value_screen_off_action_lock));
                } else {
                    preferenceStore.setScreenOffAction(MainApplication.getInstance().getString(R.string.preference_value_screen_off_action_nothing));
                }
                break;
            }
            case 201: {
                preferenceStore.setPreventAnswerTheCall(enabled);
                break;
            }
            case 202: {
                preferenceStore.setPreventFaceTouching(enabled);
                break;
            }
            case 301: {
                if (enabled) {
                    preferenceStore.setUnlockMethodFingerprint();
                } else {
                    preferenceStore.setUnlockMethodQuickTap();
                }
                break;
            }
            case 203: {
                preferenceStore.setPreventFaceTouchingForIm(enabled);
                break;
            }
            case 401: {
                if (enabled) {
                    preferenceStore.setDelayLock(MainApplication.getInstance().getString(R.string.preference_value_delay_lock_youtube));
                } else {
                    preferenceStore.setDelayLock(MainApplication.getInstance().getString(R.string.preference_value_delay_lock_disabled));
                }
                break;
            }
            case 102: {
                preferenceStore.putBoolean("lockVolumeKeys", enabled);
                break;
            }
            case 601: {
                preferenceStore.putBoolean("toggle_auto_lock", enabled);
                break;
            }
            case 901: {
                preferenceStore.putBoolean("toggle_float_ball_widget", enabled);
                break;
            }
        }
    }

    /**
     * A non-zero type is stored and 0 deletes the key, so the map holds only active highlights; a
     * null or empty key is ignored.
     */
    public static void setHighlight(String key, int highlightType) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        synchronized (highlightStates) {
            if (highlightType != 0) {
                highlightStates.put(key, highlightType);
            } else {
                highlightStates.remove(key);
            }
        }
    }

    /**
     * Starts the dialog activity with the switched-off codes, such as the array from
     * collectDisabledFeatures; an empty array starts nothing. The new-task flag lets this start
     * from a context that is not an Activity.
     */
    public static void showAutoOffDialog(Context context, String fieldName, int[] disabledFeatures) {
        if (disabledFeatures.length > 0) {
            Intent autoOffIntent = new Intent("action_auto_off", null, context,
                    BasicDialogActivity.class);
            autoOffIntent.putExtra("extra_data", disabledFeatures);
            autoOffIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TouchLockCommons.startActivitySafely(context, autoOffIntent);
        }
    }
}
