/*
 * Builds and runs the app's settings screen. onCreate inflates the preferences from XML and parses
 * the custom locale list. onActivityCreated then looks up each item, attaches listeners that write
 * to the shared PreferenceStore or to SettingHelper, and removes items whose feature, hardware or
 * purchase state does not apply. A toggle that needs a system permission rejects the change, opens
 * a permission dialog and records its feature id in pendingRequestCode; onEvent(LockInfo) later
 * enables that id and relaunches SettingsActivity. onResume reloads every stored value into the
 * widgets, and the from-source given by SettingsActivity decides which item is highlighted, tapped
 * or scrolled to on entry.
 */
package com.quavinia.touchlock.lite.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.ad.RewardAdInfoDialogActivity;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.LocaleChangeHelper;
import com.quavinia.touchlock.lite.billing.PurchaseActivity;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.call.ImProtectManager;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.lock.event.LockInfo;
import com.quavinia.touchlock.lite.lock.event.RotationState;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.widget.PreferenceCategory;
import com.quavinia.touchlock.lite.widget.PreferenceCheckBox;
import com.quavinia.touchlock.lite.widget.PreferenceIcon;
import com.quavinia.touchlock.lite.widget.PreferenceInfo;
import com.quavinia.touchlock.lite.widget.PreferenceList;
import com.quavinia.touchlock.lite.widget.PreferenceSettings;
import com.quavinia.touchlock.lite.widget.event.CallProtectClickEvent;

import java.util.HashSet;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lifecycle order matters here: onCreate runs before onActivityCreated, so the preference tree and
 * localesReady already exist when the items are looked up and wired. The EventBus handlers can
 * only fire between registration at the end of onActivityCreated and onDestroy.
 */
public class SettingsFrag extends PreferenceFragment {

    /**
     * Entry reason read from SettingsActivity.getFrom(). It is matched against fixed strings in
     * the switch at the end of onActivityCreated and again in onPause. A Java switch on a null
     * String throws, so the host must supply a value.
     */
    private String fromSource;
    /**
     * Feature ids from SettingsActivity.getAutoOffTimes(). They are only used for the
     * from_auto_off_dialog entry: each id gets highlight state 1, and scrollToCheckedPreference
     * moves to the first matching row.
     */
    private int[] lockIds;

    /**
     * Feature id of the toggle that is waiting on a permission screen, or 0 when nothing is
     * waiting. Listeners set it just before returning false to hold back a change, and
     * onEvent(LockInfo) enables that id and resets this to 0. Only one id is kept, so a second
     * request before the first completes replaces it.
     */
    int pendingRequestCode;
    /**
     * Shared store taken from RemoteConfigManager in onActivityCreated. Almost every listener and
     * summary updater reads or writes it, so nothing that uses it may run before that assignment.
     */
    private PreferenceStore appSettings;

    /**
     * Widget references, each filled once in onActivityCreated. Items removed from the screen as
     * unsupported keep their reference, so refreshCheckBoxes and the lock-state setters still
     * update them without null checks.
     */
    PreferenceSettings unlockMethodPref;
    PreferenceCheckBox phoneCallsPref;
    PreferenceList screenOffActionPref;
    PreferenceCheckBox showUnlockHintPref;
    PreferenceCheckBox vibratorPref;
    PreferenceCheckBox hideUnlockScreenPref;
    PreferenceIcon hideUnlockRewardPref;
    PreferenceList delayLockPref;
    PreferenceCheckBox keepScreenOnPref;
    PreferenceCheckBox lockHomeKeyPref;
    PreferenceCheckBox lockVolumeKeysPref;
    PreferenceCheckBox notificationPanelVirtualKeysPref;
    PreferenceCheckBox notificationPanelPref;
    PreferenceCheckBox netflixPref;
    PreferenceCheckBox showTouchEffectPref;
    PreferenceCheckBox hideNotificationIconPref;
    PreferenceCheckBox autoStartCheckBox;
    PreferenceCheckBox pocketProtectCheckBox;
    PreferenceCheckBox faceTouchingProtectCheckBox;
    PreferenceCheckBox faceTouchingImCheckBox;
    PreferenceCheckBox hideCallNoteCheckBox;
    PreferenceCheckBox hideMissedCallLayoutCheckBox;
    PreferenceInfo adPersonalizationInfo;
    PreferenceInfo customLocaleInfo;
    PreferenceInfo autoLockInfo;
    PreferenceCategory callProtectCategory;
    PreferenceCheckBox skipExternalControllersCheckBox;
    PreferenceCheckBox hideRemainClickToastCheckBox;

    /**
     * Parallel arrays built in onCreate from R.array.custom_locales. Index i of localeNames is the
     * label shown in the picker, and index i of locales is the value stored when that row is
     * picked. A null Locale marks the automatic row, which updateCustomLocaleSummary also shows
     * with the automatic label.
     */
    private Locale[] locales;
    private CharSequence[] localeNames;
    /**
     * True only when onCreate parsed every entry without throwing. When false, the custom-locale
     * item is removed instead of getting a click listener.
     */
    private boolean localesReady;

    /**
     * Returns the host as SettingsActivity, or null when the fragment is detached or hosted by
     * another activity. The permission-checking listeners treat null as a refusal and reject the
     * change.
     */
    private SettingsActivity getSettingsActivity() {
        Activity activity = getActivity();
        if (activity instanceof SettingsActivity) {
            return (SettingsActivity) activity;
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Direct casts: this method assumes its host is SettingsActivity. It reads the entry
        // source and feature ids before anything else, because the final switch and
        // scrollToCheckedPreference depend on them.
        fromSource = ((SettingsActivity) getActivity()).getFrom();
        lockIds = ((SettingsActivity) getActivity()).getAutoOffTimes();

        appSettings = RemoteConfigManager.getInstance().getPreferenceStore();

        unlockMethodPref = (PreferenceSettings) findPreference(getString(R.string.preference_key_unlock_method_setting));
        // With a complete profile the user must first pass the PIN check, started for a result
        // with request code 7500. Otherwise the unlock-method screen opens directly. The highlight
        // is cleared to state 0 in both cases, and returning false lets the default click handling
        // continue.
        unlockMethodPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (TouchLockCommons.isProfileComplete()) {
                    TouchLockCommons.startActivityForResultSafely(getActivity(),
                        new Intent(getActivity(), SettingsCheckPincodeActivity.class), 7500);
                } else {
                    TouchLockCommons.startActivitySafely(getActivity(), new Intent(getActivity(), SettingsUnlockMethodActivity.class));
                }
                setSettingsLockState(unlockMethodPref, 0);
                return false;
            }
        });

        phoneCallsPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_phone_calls_unlocking));
        // The change is rejected, leaving the box as it was, unless the host grants the permission
        // keyed setting_call_protect_pocket. This is the same key the pocket-protect box checks.
        // Only switching the option off is logged.
        phoneCallsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SettingsActivity activity = getSettingsActivity();
                if (activity == null || !activity.hasPermission("setting_call_protect_pocket")) return false;

                boolean checked = (Boolean) newValue;
                appSettings.putBoolean("key_phone_calls_unlocking", checked);
                if (!checked) AnalyticsLogger2.logEvent("V2_Settings", "disable_phone_calls_unlocking", "");
                return true;
            }
        });

        screenOffActionPref = (PreferenceList) findPreference(getString(R.string.preference_key_screen_off_action));
        // Choosing the lock value needs the accessibility service wherever the system offers its
        // settings page. In that case the value is not stored, the permission dialog opens and 501
        // is recorded; onEvent(LockInfo) later passes 501 to SettingHelper.setFeatureEnabled and
        // clears this list's highlight. Any other value is stored at once, and the summary is
        // redrawn from the store.
        screenOffActionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String) newValue;
                if (TextUtils.equals(getActivity().getString(R.string.preference_value_screen_off_action_lock), value) &&
                        TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.isAccessibilityServiceEnabled()) {
                    BasicDialogActivity.startAccessibilityPermission(getActivity(), "settings", "screen_off_lock");
                    pendingRequestCode = 501;
                    return false;
                }
                appSettings.setScreenOffAction(value);
                updateScreenOffSummary();

                if (TextUtils.equals(getActivity().getString(R.string.preference_value_screen_off_action_unlock), value)) {
                    AnalyticsLogger2.logEvent("V2_Settings", "enable_screen_off_unlocking", "");
                }
                return true;
            }
        });
        // Opening the list clears its highlight. Returning false lets the ListPreference go on to
        // show its choice dialog; returning true would stop the click there.
        screenOffActionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setListLockState(screenOffActionPref, 0);
                return false;
            }
        });

        showUnlockHintPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_show_unlock_hint));
        showUnlockHintPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                appSettings.putBoolean("showUnlockGuide", (Boolean) newValue);
                return true;
            }
        });

        vibratorPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_vibrator));
        // Devices without a vibrator lose this item entirely. The widget stays referenced, so
        // refreshCheckBoxes still sets its checked state harmlessly.
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            vibratorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    boolean checked = (Boolean) o;
                    appSettings.putBoolean("toggle_vibrator", checked);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(vibratorPref);
        }

        hideUnlockScreenPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_hide_unlock_screen));
        // Only a monthly status of 1 stores the new value. Any other status refuses the change and
        // redirects. The reward-ad info screen opens when the remote flag enableNewRewardAd is on
        // and the stored count_reward_ad_display is at most the remote rewardAdDisplayDailyCount;
        // otherwise the purchase screen opens. Example: with a count of 3 and a limit of 3, the <=
        // test passes and the reward screen opens; with a count of 4, the purchase screen opens.
        hideUnlockScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if (1 == PurchaseManager.getMonthlyStatus()) {
                    appSettings.putBoolean("key_hide_unlock_pages", (Boolean) o);
                    return true;
                } else {
                    if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableNewRewardAd") &&
                            RemoteConfigManager.getInstance().getPreferenceStore().getLongOrZero("count_reward_ad_display") <=
                                    RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdDisplayDailyCount")) {
                        // The Uri action_portal becomes the intent's data. It differs from the
                        // action_setting Uri used by the reward icon below, so the two entry
                        // points start the same activity with distinct data.
                        TouchLockCommons.startActivitySafely(getContext(), new Intent(null, Uri.parse("action_portal"), getContext(), RewardAdInfoDialogActivity.class));
                    } else {
                        TouchLockCommons.startActivitySafely(getContext(), new Intent(getContext(), PurchaseActivity.class));
                    }
                }
                return false;
            }
        });

        // Reward variant of the same option. It reuses the hide-unlock title and adds a reward
        // icon. Clicking the icon makes the same reward-or-purchase choice as the checkbox
        // listener, but without checking the monthly status first.
        hideUnlockRewardPref = (PreferenceIcon) findPreference(getString(R.string.preference_key_hide_unlock_screen_reward));
        hideUnlockRewardPref.setTitle(getString(R.string.settings_hide_unlock_screen));
        hideUnlockRewardPref.setIconClickListener(R.string.iconfont_reward, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableNewRewardAd") &&
                        RemoteConfigManager.getInstance().getPreferenceStore().getLongOrZero("count_reward_ad_display") <=
                                RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdDisplayDailyCount")) {
                    TouchLockCommons.startActivitySafely(getActivity(), new Intent(null, Uri.parse("action_setting"), getActivity(), RewardAdInfoDialogActivity.class));
                } else {
                    TouchLockCommons.startActivitySafely(getContext(), new Intent(getContext(), PurchaseActivity.class));
                }
            }
        });

        // Decides which of the two hide-unlock variants stays on screen. When
        // enablePremiumServices is off, both are removed first, whatever the status. Then status 0
        // removes both. Status -1 with a positive reward count removes only the checkbox, keeping
        // the reward variant. Every other case, such as status 1 or status -1 with a count of 0,
        // removes only the reward variant.
        int proStatus = PurchaseManager.getMonthlyStatus();
        if (!RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enablePremiumServices")) {
            getPreferenceScreen().removePreference(hideUnlockRewardPref);
            getPreferenceScreen().removePreference(hideUnlockScreenPref);
        }
        if (0 == proStatus) {
            getPreferenceScreen().removePreference(hideUnlockRewardPref);
            getPreferenceScreen().removePreference(hideUnlockScreenPref);
        } else if (-1 == proStatus && appSettings.getLongOrZero("count_reward_hide_unlock_screen") > 0) {
            getPreferenceScreen().removePreference(hideUnlockScreenPref);
        } else {
            getPreferenceScreen().removePreference(hideUnlockRewardPref);
        }


        delayLockPref = (PreferenceList) findPreference(getString(R.string.preference_key_delay_lock));
        // Works like the screen-off handler. A YouTube choice without usage access is held back
        // under code 401; any other value is stored and summarised at once.
        delayLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String) newValue;
                boolean isYoutubeSelected = TextUtils.equals(
                    getActivity().getString(R.string.preference_value_delay_lock_youtube),
                    value);
                // The YouTube delay needs usage-stats access where the system has a usage-access
                // page. Otherwise the value is stored at once.
                if (isYoutubeSelected &&
                        TouchLockCommons.hasUsageAccessIntent() && !TouchLockCommons.hasUsageStatsPermission()) {
                    BasicDialogActivity.startAppUsagePermission(getActivity(), null, "settings", "delay_lock_youtube");
                    // 401 is later passed to SettingHelper.setFeatureEnabled by onEvent(LockInfo).
                    // applyLockState maps 401 back to this list to clear its highlight.
                    pendingRequestCode = 401;
                    return false;
                }
                appSettings.setDelayLock(value);
                updateDelayLockSummary();

                // Only selecting the YouTube delay is logged. Switching away from it records
                // nothing.
                if (isYoutubeSelected) AnalyticsLogger2.logEvent("V2_YouTubeCountdownNotificaion", "enable", "");
                return true;
            }
        });
        delayLockPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same as the screen-off list: the highlight is cleared, and returning false still
                // lets the choice dialog open.
                setListLockState(delayLockPref, 0);
                return false;
            }
        });

        keepScreenOnPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_keep_screen_on));
        keepScreenOnPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                appSettings.putBoolean("keepScreenOn", (Boolean) newValue);
                return true;
            }
        });

        // Feature 101 is shown only when SettingHelper reports it available. Switching it on needs
        // the accessibility service wherever its settings page exists. If the service is off, the
        // change is refused and 101 is recorded; the box becomes checked only after
        // onEvent(LockInfo) enables the feature and the relaunched screen rereads it in onResume.
        // Switching off, or switching on with the service running, writes through SettingHelper
        // and clears the highlight.
        lockHomeKeyPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_lock_home_key));
        if (SettingHelper.isFeatureAvailable(101)) {
            lockHomeKeyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (Boolean) newValue;
                    if (checked && TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.isAccessibilityServiceEnabled()) {
                        BasicDialogActivity.startAccessibilityPermission(getActivity(), "settings", "lock_home_key");
                        pendingRequestCode = 101;
                        return false;
                    }
                    SettingHelper.setFeatureEnabled(101, checked);
                    applyLockState(101, 0);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(lockHomeKeyPref);
        }

        // Same pattern as the home-key toggle, using feature id 102 and the lock_volume_keys
        // source tag.
        lockVolumeKeysPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_lock_volume_keys));
        if (SettingHelper.isFeatureAvailable(102)) {
            lockVolumeKeysPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (Boolean) newValue;
                    if (checked && TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.isAccessibilityServiceEnabled()) {
                        BasicDialogActivity.startAccessibilityPermission(getActivity(), "settings", "lock_volume_keys");
                        pendingRequestCode = 102;
                        return false;
                    }
                    SettingHelper.setFeatureEnabled(102, checked);
                    applyLockState(102, 0);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(lockVolumeKeysPref);
        }

        // Switching feature 103 on is never stored by this listener, because both branches return
        // false. Without usage access, the usage permission dialog opens and pendingRequestCode is
        // not set. With access, the pin-mode dialog opens, 103 is recorded and the switch-on is
        // logged. Only switching off writes through SettingHelper immediately.
        notificationPanelVirtualKeysPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_notification_panel_and_virtual_keys));
        if (SettingHelper.isFeatureAvailable(103)) {
            notificationPanelVirtualKeysPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (Boolean) newValue;
                    if (checked) {
                        if (TouchLockCommons.hasUsageAccessIntent() && !TouchLockCommons.hasUsageStatsPermission()) {
                            BasicDialogActivity.startAppUsagePermission(getActivity(), null, "settings", "lock_notification_panel_and_virtual_keys");
                        } else {
                            TouchLockCommons.startActivitySafely(getActivity(), new Intent("action_pin_mode_settings", null, getActivity(), BasicDialogActivity.class));
                            pendingRequestCode = 103;
                            AnalyticsLogger2.logEvent("advanced_lock_switch_on", "settings", "");
                        }
                        return false;
                    }
                    SettingHelper.setFeatureEnabled(103, checked);
                    applyLockState(103, 0);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(notificationPanelVirtualKeysPref);
        }

        // Like the home-key toggle, but the prerequisite is usage-stats permission rather than
        // accessibility, and the pending code is 104.
        notificationPanelPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_notification_panel));
        if (SettingHelper.isFeatureAvailable(104)) {
            notificationPanelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (Boolean) newValue;
                    if (checked && TouchLockCommons.hasUsageAccessIntent() && !TouchLockCommons.hasUsageStatsPermission()) {
                        BasicDialogActivity.startAppUsagePermission(getActivity(), null, "settings", "lock_notification_panel");
                        pendingRequestCode = 104;
                        return false;
                    }
                    SettingHelper.setFeatureEnabled(104, checked);
                    applyLockState(104, 0);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(notificationPanelPref);
        }

        // Same usage-access gate as feature 104, recorded as 105 and tagged app_detect for the
        // permission dialog.
        netflixPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_netflix));
        if (SettingHelper.isFeatureAvailable(105)) {
            netflixPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (Boolean) newValue;
                    if (checked && TouchLockCommons.hasUsageAccessIntent() && !TouchLockCommons.hasUsageStatsPermission()) {
                        BasicDialogActivity.startAppUsagePermission(getActivity(), null, "settings", "app_detect");
                        pendingRequestCode = 105;
                        return false;
                    }
                    SettingHelper.setFeatureEnabled(105, checked);
                    applyLockState(105, 0);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(netflixPref);
        }

        // The store is written on every change, but only switching the effect off is logged.
        showTouchEffectPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_show_touch_effect));
        showTouchEffectPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (Boolean) newValue;
                appSettings.putBoolean("showTouchEffect", checked);
                if (!checked) AnalyticsLogger2.logEvent("V2_Settings", "disable_touch_effect", "");
                return true;
            }
        });
        // The main notification is rebuilt right after the store write, so it is redrawn under the
        // new icon setting.
        hideNotificationIconPref = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_hide_notification_icon));
        hideNotificationIconPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                appSettings.putBoolean("hideMainNotificationIcon", (Boolean) o);
                NotificationHelper.refreshMainNotification();
                return true;
            }
        });

        autoStartCheckBox = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_auto_start));
        autoStartCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                appSettings.putBoolean("autoStartOnBootUp", (Boolean) o);
                return true;
            }
        });

        // Both capability checks are read once and reused for the five call-protect items and
        // their category. The from_new_feature_call_protect_dialog case below queries
        // isCallProtectSupported again on its own.
        boolean isCallProtectSupported = TouchLockCommons.isCallProtectSupported();
        boolean isCallBlockerInstalled = TouchLockCommons.hasCallBlockerInstalled();
        // Needs the host's setting_call_protect_pocket permission, or the change is refused.
        // Switching on also sets both call-protect hint flags to false. A non-zero highlight is
        // reset to 0. The store is written before updateCallNoteOptions runs, so that method sees
        // the new mode and can enable or grey out the call-note pair.
        pocketProtectCheckBox = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_pocket_protect));
        if (isCallProtectSupported) {
            pocketProtectCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SettingsActivity activity = getSettingsActivity();
                    if (activity == null || !activity.hasPermission("setting_call_protect_pocket")) return false;

                    boolean checked = (Boolean) newValue;
                    appSettings.setPreventAnswerTheCall(checked);
                    if (checked) {
                        appSettings.putBoolean("toggle_show_hint_call_protect_notification", false);
                        appSettings.putBoolean("toggle_show_new_feature_call_protect_dialog", false);
                    }
                    if (0 != getLockStateForBox(pocketProtectCheckBox)) {
                        setCheckBoxLockState(pocketProtectCheckBox, 0);
                    }
                    updateCallNoteOptions();
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(pocketProtectCheckBox);
        }
        // Mirrors the pocket-protect listener, but it checks the setting_call_protect_face
        // permission and stores the value through setPreventFaceTouching.
        faceTouchingProtectCheckBox = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_face_touching_protect));
        if (isCallProtectSupported) {
            faceTouchingProtectCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SettingsActivity activity = getSettingsActivity();
                    if (activity == null || !activity.hasPermission("setting_call_protect_face")) return false;

                    boolean checked = (Boolean) newValue;
                    appSettings.setPreventFaceTouching(checked);
                    if (checked) {
                        appSettings.putBoolean("toggle_show_hint_call_protect_notification", false);
                        appSettings.putBoolean("toggle_show_new_feature_call_protect_dialog", false);
                    }
                    if (0 != getLockStateForBox(faceTouchingProtectCheckBox)) {
                        setCheckBoxLockState(faceTouchingProtectCheckBox, 0);
                    }
                    updateCallNoteOptions();
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(faceTouchingProtectCheckBox);
        }
        // Shown only when a call blocker is installed. Switching on requires
        // TouchLockCommons.isOwnPackageListed(); otherwise the notification-manager permission
        // dialog opens, 203 is recorded and the change is refused. Switching off always goes
        // through SettingHelper directly.
        faceTouchingImCheckBox = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_face_touching_protect_for_im));
        if (isCallBlockerInstalled) {
            faceTouchingImCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (Boolean) newValue;
                    if (checked && !TouchLockCommons.isOwnPackageListed()) {
                        BasicDialogActivity.startNotificationManagerPermission(getActivity(), "settings");
                        pendingRequestCode = 203;
                        return false;
                    }
                    SettingHelper.setFeatureEnabled(203, checked);
                    applyLockState(203, 0);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(faceTouchingImCheckBox);
        }

        // A monthly status of 1 stores the value. Any other status refuses the change and opens
        // the advance-feature dialog. Separately, updateCallNoteOptions disables this item while
        // both protect modes are off.
        hideCallNoteCheckBox = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_hide_call_note));
        if (isCallProtectSupported) {
            hideCallNoteCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (1 == PurchaseManager.getMonthlyStatus()) {
                        appSettings.putBoolean("toggle_hide_call_note", (Boolean) newValue);
                        return true;
                    } else {
                        TouchLockCommons.startActivitySafely(getActivity(), new Intent("action_advance_feature", null, getActivity(), BasicDialogActivity.class));
                    }
                    return false;
                }
            });
        } else {
            getPreferenceScreen().removePreference(hideCallNoteCheckBox);
        }

        // Same premium gate and dialog as the hide-call-note item, writing
        // toggle_hide_missed_call_layout instead.
        hideMissedCallLayoutCheckBox = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_hide_missed_call_layout));
        if (isCallProtectSupported) {
            hideMissedCallLayoutCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (1 == PurchaseManager.getMonthlyStatus()) {
                        appSettings.putBoolean("toggle_hide_missed_call_layout", (Boolean) newValue);
                        return true;
                    } else {
                        TouchLockCommons.startActivitySafely(getActivity(), new Intent("action_advance_feature", null, getActivity(), BasicDialogActivity.class));
                    }
                    return false;
                }
            });
        } else {
            getPreferenceScreen().removePreference(hideMissedCallLayoutCheckBox);
        }

        // The category is removed only when neither call protect nor the call blocker is
        // available. Otherwise its title is passed through getFreeTrialText.
        callProtectCategory = (PreferenceCategory) findPreference(getString(R.string.preference_key_category_call_protect));
        if (!isCallProtectSupported && !isCallBlockerInstalled) {
            getPreferenceScreen().removePreference(callProtectCategory);
        } else {
            callProtectCategory.setTitle(TouchLockCommons.getFreeTrialText(getString(R.string.settings_category_call_protect)));
        }

        // Shown only when toggle_in_eea_or_unknown is stored as true. Its click opens the consent
        // dialog and returns true, so no further click handling runs.
        adPersonalizationInfo = (PreferenceInfo) findPreference(getString(R.string.preference_key_ad_personalization));
        if (!appSettings.getBoolean("toggle_in_eea_or_unknown")) {
            getPreferenceScreen().removePreference(adPersonalizationInfo);
        } else {
            adPersonalizationInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    TouchLockCommons.startActivitySafely(getActivity(), new Intent("action_set_consent_status", null, getActivity(), BasicDialogActivity.class));
                    return true;
                }
            });
        }

        // Only a monthly status of 1 can switch this on. If the accessibility service is off where
        // its page exists, the stored flag is set false, code 701 is recorded and the change is
        // refused. Any other status also stores false and opens the premium page. applyLockState
        // has no case for 701, so the later permission completion only calls
        // SettingHelper.setFeatureEnabled(701).
        skipExternalControllersCheckBox = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_skip_lock_external_controllers));
        skipExternalControllersCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(1 == PurchaseManager.getMonthlyStatus()){
                    if(TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.isAccessibilityServiceEnabled()){
                        BasicDialogActivity.startAccessibilityPermission(getActivity(), "settings", "skip_extrnal_controllers");
                        pendingRequestCode = 701;
                        appSettings.putBoolean("toggle_skip_extrnal_controllers", false);
                        return false;
                    }
                    appSettings.putBoolean("toggle_skip_extrnal_controllers", (Boolean) newValue);
                }else {
                    appSettings.putBoolean("toggle_skip_extrnal_controllers", false);
                    TouchLockCommons.startActivitySafely(getActivity(), new Intent( "action_go_premium_page", null, getActivity(), BasicDialogActivity.class));
                    return false;
                }
                return true;
            }
        });
        // Same premium gate as the external-controllers toggle, but without the accessibility
        // step. A non-premium change stores false and opens the premium page.
        hideRemainClickToastCheckBox = (PreferenceCheckBox) findPreference(getString(R.string.preference_key_hide_remain_click_toast_controllers));
        hideRemainClickToastCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(1 == PurchaseManager.getMonthlyStatus()){
                    appSettings.putBoolean("toggle_hide_remain_click_toast_controllers", (Boolean) newValue);
                }else {
                    appSettings.putBoolean("toggle_hide_remain_click_toast_controllers", false);
                    TouchLockCommons.startActivitySafely(getActivity(), new Intent( "action_go_premium_page", null, getActivity(), BasicDialogActivity.class));
                    return false;
                }
                return true;
            }
        });

        // The listener is attached only when onCreate finished parsing. Picking row "which" stores
        // locales[which], which is null for the automatic row. If LocaleChangeHelper.applyLocale
        // reports true, MainActivity restarts in a cleared task with action_new_locale and this
        // activity finishes, so the app reopens under the new locale.
        customLocaleInfo = (PreferenceInfo) findPreference(getString(R.string.preference_key_custom_locale));
        if (localesReady) {
            customLocaleInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(localeNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Locale customLocale = locales[which];
                            appSettings.setCustomLocale(customLocale);
                            if (LocaleChangeHelper.applyLocale(getActivity(), customLocale)) {
                                Intent intent = new Intent("action_new_locale", null, getActivity(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                TouchLockCommons.startActivitySafely(getActivity(), intent);
                                getActivity().finish();
                            }
                        }
                    });
                    builder.show();
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(customLocaleInfo);
        }

        // updateState runs before the availability check, so the item's state is set even when the
        // item is removed just after. A click opens the accessibility dialog with code 601 when
        // the service is needed and off. Otherwise it opens the auto-lock screen directly. The
        // highlight is cleared in both cases.
        autoLockInfo = (PreferenceInfo) findPreference(getString(R.string.preference_key_auto_lock));
        autoLockInfo.updateState();
        if (SettingHelper.isFeatureAvailable(601)) {
            autoLockInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    if (TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.isAccessibilityServiceEnabled()) {
                        BasicDialogActivity.startAccessibilityPermission(getActivity(), "settings", "auto_lock");
                        pendingRequestCode = 601;
                    } else {
                        openAutoLockSettings();
                    }
                    setInfoLockState(autoLockInfo, 0);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(autoLockInfo);
        }

        Preference translation = findPreference(getString(R.string.preference_key_translation));
        translation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TouchLockCommons.openTranslationPage();
                return true;
            }
        });

        // The summary is the version name, plus the order id on a second line when a purchase of
        // the monthly premium product is found.
        Preference version = findPreference(getString(R.string.preference_key_version));
        String versionName = TouchLockCommons.getVersionName();
        Purchase premiumPurchase = PurchaseManager.getInstance().getPurchase("com.quavinia.touchlock.lite.premium.monthly");
        if (premiumPurchase != null) {
            versionName += "\n" + premiumPurchase.getOrderId();
        }
        version.setSummary(versionName);

        // With status -1, the three premium-only flags are reset to false before the screen is
        // used, so the next refresh shows them unchecked.
        if (-1 == PurchaseManager.getMonthlyStatus()) {
            appSettings.putBoolean("toggle_hide_call_note", false);
            appSettings.putBoolean("toggle_hide_missed_call_layout", false);
            appSettings.putBoolean("key_hide_unlock_pages", false);
        }
        // Registered only after every field is assigned, so the handlers never meet an unset
        // preference. onDestroy unregisters.
        EventBus.getDefault().register(this);

        switch (fromSource) {
            // The call-protect modes are switched on only when the host grants this entry's
            // permission key. Both boxes still get highlight state 2 and the list scrolls to the
            // category either way.
            case "from_new_feature_call_protect_dialog":
                if (TouchLockCommons.isCallProtectSupported()) {
                    SettingsActivity activity = getSettingsActivity();
                    if (activity != null && activity.hasPermission("call_protect_dialog8887idc")) {
                        appSettings.setPreventAnswerTheCall(true);
                        appSettings.setPreventFaceTouching(true);
                        refreshCheckBoxes();
                    }
                    setCheckBoxLockState(pocketProtectCheckBox, 2);
                    setCheckBoxLockState(faceTouchingProtectCheckBox, 2);

                    scrollToPreferenceKey(callProtectCategory.getKey());
                }
                break;
            // These three sources open the unlock-method item as if it were tapped, which runs its
            // click listener.
            case "from_unlock_method_hint_notification":
            case "from_fingerprint_disabled_dialog":
            case "from_new_feature_unlock_method_fingerprint_dialog":
                clickPreferenceItem(unlockMethodPref.getKey());
                break;
            case "from_youtube_countdown_notification":
                setListLockState(delayLockPref, 2);
                break;
            // Every id from getAutoOffTimes gets highlight state 1. The list then scrolls to the
            // first screen row that matches one of them.
            case "from_auto_off_dialog":
                for (int lockId : lockIds) {
                    applyLockState(lockId, 1);
                }
                scrollToCheckedPreference();
                break;
            // onEvent(LockInfo) relaunches with this source after pending code 601. The auto-lock
            // screen therefore opens straight away once the accessibility permission has been
            // handled.
            case "from_setting_page_auto_lock":
                scrollToPreferenceKey(autoLockInfo.getKey());
                openAutoLockSettings();
                break;
            case "from_new_locale":
                scrollToPreferenceKey(customLocaleInfo.getKey());
                break;
        }
    }

    /**
     * Shared by the auto-lock click and the from_setting_page_auto_lock entry.
     */
    private void openAutoLockSettings() {
        Intent intent = new Intent(getActivity(), SettingsAutoLockActivity.class);
        TouchLockCommons.startActivitySafely(getActivity(), intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_pref);

        String[] customLocales = getResources().getStringArray(R.array.custom_locales);
        // Any failure leaves localesReady false and the arrays partly filled. One example is the
        // automatic label, which needs a SettingsActivity host and throws when getSettingsActivity
        // returns null. The locale item is then removed.
        try {
            localeNames = new CharSequence[customLocales.length];
            locales = new Locale[customLocales.length];
            for (int i = 0; i < customLocales.length; ++i) {
                if (TextUtils.isEmpty(customLocales[i])) {
                    locales[i] = null;
                    localeNames[i] = getSettingsActivity().getString(R.string.settings_custom_locale_auto);
                } else {
                    String[] separated = customLocales[i].split("-");
                    if (separated.length > 1) {
                        locales[i] = new Locale(separated[0], separated[1]);
                    } else {
                        locales[i] = new Locale(separated[0]);
                    }
                    localeNames[i] = locales[i].getDisplayName(locales[i]);
                }
            }
            localesReady = true;
        } catch (Throwable ignored) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Acts only on a LockInfo that is hidden and labelled settings. A pending feature id is
     * enabled through SettingHelper, its highlight is cleared and the id is reset to 0; code 601
     * also switches the relaunch source to the auto-lock one. The activity is then finished and
     * SettingsActivity restarted with that source, so the whole screen is rebuilt from the updated
     * store.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockInfo lockInfo) {
        if (lockInfo.hidden && TextUtils.equals(lockInfo.label, "settings")) {
            String from = "from_setting_page";
            // Enable the feature whose permission request has just been completed
            if (pendingRequestCode > 0) {
                if (pendingRequestCode == 601) from = "from_setting_page_auto_lock";
                SettingHelper.setFeatureEnabled(pendingRequestCode, true);
                applyLockState(pendingRequestCode, 0);
                pendingRequestCode = 0;
            }

            Activity activity = getActivity();
            activity.finish();
            Intent intent = new Intent(activity, SettingsActivity.class);
            intent.putExtra("extra_from", from);
            // CLEAR_TOP removes any activities above an existing SettingsActivity, and NEW_TASK
            // allows the start from the stored activity reference.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            TouchLockCommons.startActivitySafely(getActivity(), intent);
        }
    }

    /**
     * Only for the call-protect dialog entry. On leaving the screen it logs which modes are left
     * off: one disableAll event when both are off, otherwise one event for each mode that is off.
     * Nothing is logged when both stay on.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (TextUtils.equals(fromSource, "from_new_feature_call_protect_dialog")) {
            boolean pocketMode = appSettings.isPreventAnswerTheCall();
            boolean faceTouching = appSettings.isPreventFaceTouching();
            if (!pocketMode && !faceTouching) {
                AnalyticsLogger2.logEvent("call_protect_settings", "disableAll", "", 1L);
            } else {
                if (!pocketMode) AnalyticsLogger2.logEvent("call_protect_settings", "disablePocketProtect", "", 1L);
                if (!faceTouching) AnalyticsLogger2.logEvent("call_protect_settings", "disableFaceTouching", "", 1L);
            }
        }
    }

    /**
     * Simulates a tap. It looks for the item's position in the root adapter and calls
     * PreferenceScreen.onItemClick with that position, which runs the item's own click listener. A
     * key that is not on the screen matches nothing, so no click happens.
     */
    private void clickPreferenceItem(String key) {
        PreferenceScreen screen = getPreferenceScreen();
        ListAdapter listAdapter = screen.getRootAdapter();
        for (int i = 0, count = listAdapter.getCount(); i < count; i++) {
            Object item = listAdapter.getItem(i);
            if (item.equals(findPreference(key))) {
                screen.onItemClick(null, null, i, 0);
                break;
            }
        }
    }

    /**
     * Does nothing if the fragment is detaching. The disabled-feature list is collected before the
     * widgets are refreshed, and that same array is then passed to showAutoOffDialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isAdded() || isRemoving() || getActivity() == null) return;

        int[] settingsFlags = SettingHelper.collectDisabledFeatures();
        refreshCheckBoxes();
        updateScreenOffSummary();
        updateDelayLockSummary();
        updateAdPersonalizationSummary();
        updateCustomLocaleSummary();
        updateAutoLockSummary();

        SettingHelper.showAutoOffDialog(getActivity(), "settings", settingsFlags);
    }

    /**
     * Copies stored values into the widgets, including ones already removed from the screen. It is
     * called from onResume and after the call-protect dialog entry switches both modes on. The
     * call-note pair is handled last, by updateCallNoteOptions.
     */
    private void refreshCheckBoxes() {
        phoneCallsPref.setChecked(appSettings.getBoolean("key_phone_calls_unlocking"));
        showUnlockHintPref.setChecked(appSettings.getBoolean("showUnlockGuide"));
        vibratorPref.setChecked(appSettings.getBoolean("toggle_vibrator"));
        hideUnlockScreenPref.setChecked(appSettings.getBoolean("key_hide_unlock_pages"));
        // The stored reward count is formatted into the reward_hide_unlock_screen string to form
        // the reward variant's summary.
        hideUnlockRewardPref.setSummary(getActivity().getString(R.string.reward_hide_unlock_screen, appSettings.getLongOrZero("count_reward_hide_unlock_screen")));
        keepScreenOnPref.setChecked(appSettings.getBoolean("keepScreenOn"));
        lockHomeKeyPref.setChecked(SettingHelper.isFeatureEnabled(101));
        lockVolumeKeysPref.setChecked(SettingHelper.isFeatureEnabled(102));
        notificationPanelVirtualKeysPref.setChecked(SettingHelper.isFeatureEnabled(103));
        notificationPanelPref.setChecked(SettingHelper.isFeatureEnabled(104));
        netflixPref.setChecked(SettingHelper.isFeatureEnabled(105));
        showTouchEffectPref.setChecked(appSettings.getBoolean("showTouchEffect"));
        hideNotificationIconPref.setChecked(appSettings.getBoolean("hideMainNotificationIcon"));

        autoStartCheckBox.setChecked(appSettings.getBoolean("autoStartOnBootUp"));
        pocketProtectCheckBox.setChecked(appSettings.isPreventAnswerTheCall());
        faceTouchingProtectCheckBox.setChecked(appSettings.isPreventFaceTouching());
        faceTouchingImCheckBox.setChecked(SettingHelper.isFeatureEnabled(203));
        faceTouchingImCheckBox.setTitle(ImProtectManager.getInstance().buildHintText(getActivity(), false));

        skipExternalControllersCheckBox.setChecked(appSettings.getBoolean("toggle_skip_extrnal_controllers"));

        // Quick tap shows its label plus the quick-tap description after a dash. Fingerprint shows
        // a fixed label. Any other method leaves the current summary untouched.
        if (appSettings.isUnlockMethodQuickTap()) {
            unlockMethodPref.setSummary(getActivity().getString(R.string.settings_unlock_method_quick_tap) +
                    " - " + TouchLockCommons.getQuickTapDescription());
        } else if (appSettings.isUnlockMethodFingerprint()) {
            unlockMethodPref.setSummary(getActivity().getString(R.string.settings_unlock_method_fingerprint));
        }
        updateCallNoteOptions();
    }

    /**
     * The call-note items only apply while at least one protect mode is on. With both modes off,
     * they are greyed out and given the explanatory summary; otherwise they are enabled with an
     * empty summary. Their checked state is always reloaded from the store first.
     */
    private void updateCallNoteOptions() {
        hideCallNoteCheckBox.setChecked(appSettings.getBoolean("toggle_hide_call_note"));
        hideMissedCallLayoutCheckBox.setChecked(appSettings.getBoolean("toggle_hide_missed_call_layout"));

        if (!appSettings.isPreventAnswerTheCall() && !appSettings.isPreventFaceTouching()) {
            hideCallNoteCheckBox.setEnabled(false);
            hideCallNoteCheckBox.setSummary(R.string.settings_call_note_functions_summary);
            hideMissedCallLayoutCheckBox.setEnabled(false);
            hideMissedCallLayoutCheckBox.setSummary(R.string.settings_call_note_functions_summary);
        } else {
            hideCallNoteCheckBox.setEnabled(true);
            hideCallNoteCheckBox.setSummary("");
            hideMissedCallLayoutCheckBox.setEnabled(true);
            hideMissedCallLayoutCheckBox.setSummary("");
        }
    }

    /**
     * Also sets the list value, so the choice dialog opens on the stored option. The stored value
     * picks a title by position: youtube gives titles[0], all gives titles[1], and anything else,
     * including an unset value, gives titles[2]. The order of R.array.delay_lock_entries must
     * match these indexes.
     */
    private void updateDelayLockSummary() {
        String value = appSettings.getDelayLock();
        String[] titles = getActivity().getResources().getStringArray(R.array.delay_lock_entries);

        delayLockPref.setValue(value);
        if (TextUtils.equals(getString(R.string.preference_value_delay_lock_youtube), value)) {
            delayLockPref.setSummary(titles[0]);
        } else if (TextUtils.equals(getString(R.string.preference_value_delay_lock_all), value)) {
            delayLockPref.setSummary(titles[1]);
        } else {
            delayLockPref.setSummary(titles[2]);
        }
    }

    /**
     * Same positional mapping, using R.array.screen_off_action_entries: lock gives titles[0],
     * unlock gives titles[1], and every other value gives titles[2].
     */
    private void updateScreenOffSummary() {
        String value = appSettings.getScreenOffAction();
        String[] titles = getActivity().getResources().getStringArray(R.array.screen_off_action_entries);

        screenOffActionPref.setValue(value);
        if (TextUtils.equals(getString(R.string.preference_value_screen_off_action_lock), value)) {
            screenOffActionPref.setSummary(titles[0]);
        } else if (TextUtils.equals(getString(R.string.preference_value_screen_off_action_unlock), value)) {
            screenOffActionPref.setSummary(titles[1]);
        } else {
            screenOffActionPref.setSummary(titles[2]);
        }
    }

    /**
     * A null stored locale shows the automatic label. Any other locale shows its display name in
     * its own language, matching the labels built in onCreate.
     */
    private void updateCustomLocaleSummary() {
        Locale customLocale = appSettings.getCustomLocale();
        if (customLocale == null) {
            customLocaleInfo.setSummary(R.string.settings_custom_locale_auto);
        } else {
            customLocaleInfo.setSummary(customLocale.getDisplayName(customLocale));
        }
    }

    /**
     * Recomputes and stores toggle_auto_lock from the accessibility state; it is false wherever
     * the system has no accessibility page. Example: with the service on and 3 packages, the
     * summary is settings_auto_lock_summary filled with 3. With the service off, or with 0
     * packages, it is the disabled text.
     */
    private void updateAutoLockSummary() {
        boolean enabled = false;
        if (TouchLockCommons.hasAccessibilityIntent()) {
            enabled = TouchLockCommons.isAccessibilityServiceEnabled();
        }
        appSettings.putBoolean("toggle_auto_lock", enabled);

        int count = appSettings.getAutoLockPackages().size();
        String summary;
        if (!enabled || count <= 0) {
            summary = getString(R.string.common_function_disabled);
        } else {
            summary = getString(R.string.settings_auto_lock_summary, count);
        }
        autoLockInfo.setSummary(summary);
    }

    /**
     * state_on maps to the enabled text and state_off to the disabled text. Any other state shows
     * the general explanation instead.
     */
    private void updateAdPersonalizationSummary() {
        String state = RemoteConfigManager.getInstance().getPreferenceStore().getToggleState("state_server_ad_personalization");
        String summary;
        switch (state) {
            case "state_on": summary = getString(R.string.common_function_enabled); break;
            case "state_off": summary = getString(R.string.common_function_disabled); break;
            default: summary = getString(R.string.settings_ad_personalization_summary); break;
        }

        adPersonalizationInfo.setSummary(summary);
    }

    /**
     * Smoothly scrolls to the first row whose key equals the given key. A reflection failure or a
     * key that is not found leaves the list where it is.
     */
    private void scrollToPreferenceKey(String key) {
        try {
            // getListView() is hidden in PreferenceFragment, so it is called via reflection
            ListView listView = (ListView)getClass().getMethod("getListView").invoke(this);
            for (int i = 0, count = listView.getCount(); i < count; ++i) {
                Object item = listView.getItemAtPosition(i);
                if (item instanceof Preference) {
                    if (TextUtils.equals(key, ((Preference) item).getKey())) {
                        listView.smoothScrollToPosition(i);
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Turns lockIds into their preferences and skips ids that have no case, such as 501. The set
     * ignores repeated ids. The method then scrolls to the first adapter row that belongs to the
     * set. An empty set returns early, without the reflection lookup.
     */
    private void scrollToCheckedPreference() {
        HashSet<Preference> matchedPrefs = new HashSet<>();
        for (int lockId : lockIds) {
            switch (lockId) {
                case 101: matchedPrefs.add(lockHomeKeyPref); break;
                case 102: matchedPrefs.add(lockVolumeKeysPref); break;
                case 103: matchedPrefs.add(notificationPanelVirtualKeysPref); break;
                case 104: matchedPrefs.add(notificationPanelPref); break;
                case 105: matchedPrefs.add(netflixPref); break;
                case 601: matchedPrefs.add(autoLockInfo); break;
                case 301: matchedPrefs.add(unlockMethodPref); break;
                case 401: matchedPrefs.add(delayLockPref); break;
                case 201: matchedPrefs.add(pocketProtectCheckBox); break;
                case 202: matchedPrefs.add(faceTouchingProtectCheckBox); break;
                case 203: matchedPrefs.add(faceTouchingImCheckBox); break;
            }
        }
        if (matchedPrefs.isEmpty()) return;

        try {
            ListView listView = (ListView)getClass().getMethod("getListView").invoke(this);
            for (int i = 0, count = listView.getAdapter().getCount(); i < count; ++i) {
                Object item = listView.getAdapter().getItem(i);
                if (matchedPrefs.contains((Preference) item)) {
                    listView.smoothScrollToPosition(i);
                    break;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Single mapping from feature id to its widget and to the setter that matches the widget type.
     * Ids without a case, such as 701, change nothing.
     */
    void applyLockState(int lockId, int state) {
        switch (lockId) {
            case 101: setCheckBoxLockState(lockHomeKeyPref, state); break;
            case 102: setCheckBoxLockState(lockVolumeKeysPref, state); break;
            case 103: setCheckBoxLockState(notificationPanelVirtualKeysPref, state); break;
            case 104: setCheckBoxLockState(notificationPanelPref, state); break;
            case 105: setCheckBoxLockState(netflixPref, state); break;
            case 601: setInfoLockState(autoLockInfo, state); break;
            case 301: setSettingsLockState(unlockMethodPref, state); break;
            case 401: setListLockState(delayLockPref, state); break;
            case 501: setListLockState(screenOffActionPref, state); break;
            case 201: setCheckBoxLockState(pocketProtectCheckBox, state); break;
            case 202: setCheckBoxLockState(faceTouchingProtectCheckBox, state); break;
            case 203: setCheckBoxLockState(faceTouchingImCheckBox, state); break;
        }
    }

    /**
     * Stores the highlight state under the preference key through SettingHelper, then tells the
     * widget to redraw from it. The four setters differ only in the redraw call each widget type
     * offers.
     */
    void setCheckBoxLockState(PreferenceCheckBox pref, int state) {
        SettingHelper.setHighlight(pref.getKey(), state);
        pref.updateState();
    }

    /**
     * Reads back the highlight stored by the setters. The protect listeners use it to reset only a
     * state that is non-zero.
     */
    int getLockStateForBox(PreferenceCheckBox checkBox) {
        return SettingHelper.getHighlight(checkBox.getKey());
    }

    void setInfoLockState(PreferenceInfo pref, int state) {
        SettingHelper.setHighlight(pref.getKey(), state);
        pref.refreshState();
    }

    void setListLockState(PreferenceList pref, int state) {
        SettingHelper.setHighlight(pref.getKey(), state);
        pref.refreshState();
    }

    void setSettingsLockState(PreferenceSettings pref, int state) {
        SettingHelper.setHighlight(pref.getKey(), state);
        pref.refreshState();
    }

    /**
     * Redraws the call-protect boxes after a click event whose key is a permission name. The
     * dialog key also gives both boxes highlight state 2, as the from_new_feature entry does.
     * String.valueOf turns a null key into "null", which matches no case, so such an event is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallProtectClickEvent e) {
        switch (String.valueOf(e.key)) {
            case "setting_call_protect_pocket":
                pocketProtectCheckBox.refreshState();
                break;
            case "setting_call_protect_face":
                faceTouchingProtectCheckBox.refreshState();
                break;
            case "call_protect_dialog8887idc":
                pocketProtectCheckBox.refreshState();
                faceTouchingProtectCheckBox.refreshState();
                setCheckBoxLockState(pocketProtectCheckBox, 2);
                setCheckBoxLockState(faceTouchingProtectCheckBox, 2);
                break;
        }
    }

    /**
     * Each rotation event recomputes the auto-lock summary, which also stores toggle_auto_lock
     * again from the current accessibility state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RotationState state) {
        updateAutoLockSummary();
    }

}
