/*
 * Persists the app's settings as text key/value rows in a single SQLite table named "preference",
 * reached through TouchLockDbHelper. Every typed getter and setter converts its value to or from a
 * string and funnels into getString2, which reads through queryPreference, or into writeString. A
 * getter falls back to its caller-supplied default only when no row exists for the key or the read
 * fails. Writes are serialized on one instance lock, while reads are not. Job logs are the
 * exception: they live in a separate SharedPreferences file rather than the table.
 */
package com.quavinia.touchlock.lite.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.DeviceUtils;
import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.database.TouchLockDbHelper;
import com.quavinia.touchlock.lite.lock.event.RotationState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStore {
    /**
     * Monitor held by writeString so its existence check and the following insert or update run as
     * one step for writers on this instance.
     */
    private final Object lock = new Object();

    /**
     * Job logs are read from this private SharedPreferences file, not from the preference table.
     */
    private static SharedPreferences getJobLogPreferences() {
        return MainApplication.getInstance().getSharedPreferences("job_logs", Context.MODE_PRIVATE);
    }

    private void setUnlockMethod(String method) {
        writeString("unlockMethod", method);
    }

    /**
     * When no method has been stored, quick tap is returned, so isUnlockMethodQuickTap is true on
     * a fresh install.
     */
    private String getUnlockMethod() {
        return getString2("unlockMethod",
                MainApplication.getInstance()
                               .getString(R.string.preference_value_unlock_method_quick_tap));
    }

    /**
     * Returns the first matching value, or null when the key is absent, the database is null or
     * any error is thrown. Errors are reported and swallowed, so a failed read looks like a
     * missing key and callers get their defaults.
     */
    private String queryPreference(String key) {
        String value = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = TouchLockDbHelper.getInstance()
                                                 .getWritableDatabase();
            if (db != null) {
                String selection = "key=?";
                String[] projection = new String[]{"value"};
                String[] args = new String[]{key};
                cursor = db.query("preference", projection, selection, args, null, null, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    value = cursor.getString(0);
                }
            }
        } catch (Throwable tr) {
            ErrorLogger.reportError("KingLogCommons", tr);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Amazon devices and releases below Lollipop default to locking during every delay, and all
     * other devices default to the delay lock being disabled.
     */
    private String getDefaultDelayLock() {
        if (DeviceUtils.isAmazon()) {
            return MainApplication.getInstance()
                                  .getString(R.string.preference_value_delay_lock_all);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return MainApplication.getInstance()
                                  .getString(R.string.preference_value_delay_lock_all);
        }
        return MainApplication.getInstance()
                              .getString(R.string.preference_value_delay_lock_disabled);
    }

    public String getPurchaseToken() {
        return getString2("key_purchase_token", "");
    }

    public void setPincode(String value) {
        writeString("key_pincode", value);
    }

    public int getUnlockClickTimes() {
        return readInt("unlockClickTimes", 2);
    }

    /**
     * A null purchase stores an empty string, which getPurchases treats the same as no purchase.
     */
    public void setPurchaseData(String sku, Purchase purchase) {
        String s;
        if (purchase == null) {
            s = "";
        } else {
            s = purchase.getOriginalJson();
        }
        writeString("key_purchase_data_prefix_" + sku, s);
    }

    public String getRemoteMessageToken() {
        return getString2("remoteMessageToken", "");
    }

    public void setPurchaseToken(String purchaseToken) {
        this.writeString("key_purchase_token", purchaseToken);
    }

    public String getScreenOffAction() {
        return getString2("key_screen_off_action",
                MainApplication.getInstance()
                               .getString(R.string.preference_value_screen_off_action_nothing));
    }

    public void setUnlockClickTimes(int times) {
        writeInt("unlockClickTimes", times);
    }

    public String getSecurityAnswer() {
        return getString2("key_security_answer", "");
    }

    public void setRemoteMessageToken(String token) {
        writeString("remoteMessageToken", token);
    }

    /**
     * The default index of -1 and any index past the end of the resource array both yield null
     * rather than an exception.
     */
    public String getSecurityQuestion() {
        int index = getSecurityQuestionIndex();
        if (index > -1) {
            String[] questions = MainApplication.getInstance()
                                                .getResources()
                                                .getStringArray(R.array.pincode_security_questions);
            if (index < questions.length) {
                return questions[index];
            }
        }
        return null;
    }

    public void setScreenOffAction(String preference) {
        writeString("key_screen_off_action", preference);
    }

    public int getSecurityQuestionIndex() {
        return readInt("key_security_question_index", -1);
    }

    public void setSecurityAnswer(String regularCode) {
        writeString("key_security_answer", regularCode);
    }

    public void setSecurityQuestionIndex(int chosenQuestion) {
        writeInt("key_security_question_index", chosenQuestion);
    }

    public String getToggleState(String key) {
        return normalizeToggleState(key, "state_unknown");
    }

    public void setString(String key, String value) {
        writeString(key, value);
    }

    // Any stored value other than "state_on" / "state_off" is reported as unknown.
    public String normalizeToggleState(String key, String defaultValue) {
        String state = String.valueOf(getString2(key, defaultValue));
        switch (state) {
            case "state_on":
            case "state_off":
                return state;
        }
        return "state_unknown";
    }

    public void setSubscriptionStatus(String status) {
        writeString("key_subscription_status", status);
    }

    /**
     * Only a missing row yields the default. A stored empty string is returned as is, because
     * writeString saves null as "".
     */
    public String getString2(String key, String defaultValue) {
        String value = queryPreference(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    public void setFetchSubscriptionStatusLastTime(String key) {
        writeString("key_fetch_subscription_status_lasttime", key);
    }

    public String getSubscriptionStatus() {
        return getString2("key_subscription_status", "");
    }

    public void setThaKhoCertificate(String thaKhoCert) {
        writeString("thaKhoCertificate", thaKhoCert);
    }

    public String getFetchSubscriptionStatusLastTime() {
        return getString2("key_fetch_subscription_status_lasttime", "");
    }

    public void setThaKhoCertificateVersion(long thaKhoCertificateVersion) {
        writeLong("thakho_certificate_version", thaKhoCertificateVersion);
    }

    public String getThaKhoCertificate() {
        return getString2("thaKhoCertificate", "");
    }

    public void setAccessibilityServicePackageName(String packageName) {
        writeString("key_tian_ue_accessibility_service_enabled_package_name", packageName);
    }

    public long getThaKhoCertificateVersion() {
        return readLong("thakho_certificate_version", -1);
    }

    /**
     * Returns the same timestamp it stored, so a caller can use it without a second read.
     */
    public long recordCurrentTime(String key) {
        final long now = System.currentTimeMillis();
        putLong(key, now);
        return now;
    }

    public String getAccessibilityServicePackageName() {
        return getString2("key_tian_ue_accessibility_service_enabled_package_name", "");
    }

    public long putLong(String key, long value) {
        writeLong(key, value);
        return value;
    }

    public long getLong(String key) {
        return readLong(key, -1);
    }

    public void putBoolean(String key, boolean value) {
        writeBoolean(key, value);
    }

    // Reads a boolean toggle, using a per-key default when nothing has been stored yet.
    public boolean getBoolean(String key) {
        boolean defaultValue = false;
        switch (key) {
            case "toggle_lock_home_key":
                defaultValue = TouchLockCommons.hasAccessibilityIntent() && TouchLockCommons.isAccessibilityServiceEnabled();
                break;
            case "toggle_show_advanced_lock_info_dialog":
                // Reads a flag through the store obtained from RemoteConfigManager; that key is
                // not listed here, so it is false there until it is written.
                defaultValue = TouchLockCommons.isUpdateRequired() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && RemoteConfigManager.getInstance()
                                                                                                                                .getPreferenceStore()
                                                                                                                                .getBoolean("toggle_enable_pin_mode");
                break;
            case "autoStartOnBootUp":
            case "autoTurnOnSettings":
            case "keepScreenOn":
            case "showTouchEffect":
                defaultValue = true;
                break;
            case "toggle_reward_ad_red_point":
                defaultValue = true;
                break;
            case "toggle_campaign_tracking_received":
                // Defaults to true once a non-empty campaign referrer has been saved, even if this
                // flag was never written.
                defaultValue = !TextUtils.isEmpty(getCampaignReferrer());
                break;
            case "toggle_enable_app_usage_pkg_detect":
                defaultValue = TouchLockCommons.hasUsageAccessIntent() && TouchLockCommons.hasUsageStatsPermission();
                break;

        }
        return getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return readBoolean(key, defaultValue);
    }

    public void setUnlockMethodFingerprint() {
        setUnlockMethod(MainApplication.getInstance()
                                       .getString(R.string.preference_value_unlock_method_fingerprint));
    }

    public void setUnlockMethodQuickTap() {
        setUnlockMethod(MainApplication.getInstance()
                                       .getString(R.string.preference_value_unlock_method_quick_tap));
    }

    public String getCampaignCampaign() {
        return getString2("campaignCampaign", "");
    }

    public void setCampaignCampaign(String value) {
        writeString("campaignCampaign", value);
    }

    public String getCampaignContent() {
        return getString2("campaignContent", "");
    }

    public void setCampaignContent(String value) {
        writeString("campaignContent", value);
    }

    public String getCampaignMedium() {
        return getString2("campaignMedium", "");
    }

    public void setCampaignMedium(String value) {
        writeString("campaignMedium", value);
    }

    public String getCampaignReferrer() {
        return getString2("campaignReferrer", "");
    }

    public void setCampaignReferrer(String value) {
        writeString("campaignReferrer", value);
    }

    public String getCampaignSource() {
        return getString2("campaignSource", "");
    }

    public void setCampaignSource(String value) {
        writeString("campaignSource", value);
    }

    public String getCampaignTerm() {
        return getString2("campaignTerm", "");
    }

    public void setCampaignTerm(String value) {
        writeString("campaignTerm", value);
    }

    /**
     * Rewrites the whole array on each append. Unparseable stored JSON is replaced by a new array
     * holding only this entry.
     */
    public void addCallProtectLog(String log) {
        JSONArray array = getCallProtectLog();
        array.put(log);
        writeString("key_call_protect_log", array.toString());
    }

    public void clearCallProtectLog() {
        writeString("key_call_protect_log", new JSONArray().toString());
    }
    public String getYoutubeEmail() {
        return getString2("youtube_email", "");
    }

    /**
     * A missing key counts as 0, so the first decrement stores -1 and the first increment stores
     * 1.
     */
    public long decrementLong(String key) {
        long value = getLongOrZero(key) - 1;
        setLong(key, value);
        return value;
    }

    public long incrementLong(String key) {
        long value = getLongOrZero(key) + 1;
        setLong(key, value);
        return value;
    }

    /**
     * Only the single monthly product key is checked. Empty entries are skipped, and data that
     * fails to parse as a Purchase is dropped silently. Each Purchase is built with an empty
     * signature.
     */
    public List<Purchase> getPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        String[] skuArray = new String[]{"com.quavinia.touchlock.lite.premium.monthly"};
        for (int i = 0; i < skuArray.length; i++) {
            String data = getString2("key_purchase_data_prefix_" + skuArray[i], "");
            if (!TextUtils.isEmpty(data)) {
                try {
                    purchases.add(new Purchase(data, ""));
                } catch (JSONException ignored) {
                }
            }
        }
        return purchases;
    }

    // Stores only today's count, keyed by the current date.
    public long incrementDailyCount(String key) {
        long value = getDailyCount(key) + 1;
        try {
            JSONObject object = new JSONObject();
            object.put("" + TouchLockCommons.getDateKey(System.currentTimeMillis()), value);
            writeString(key, object.toString());
        } catch (JSONException e) {
            ErrorLogger.reportError("KingLogCommons", e);
        }
        return value;
    }

    public String getAppId() {
        // Unlike most string getters here, the default is null, so a missing app id is
        // distinguishable from a stored empty one.
        return getString2("appId", null);
    }

    public boolean isDelayLockAll() {
        return TextUtils.equals(MainApplication.getInstance()
                                               .getString(R.string.preference_value_delay_lock_all),
                getDelayLock());
    }

    /**
     * Synchronizes on the same interned string literal as setAutoLockPackages, so a read cannot
     * interleave with that method's write. Unparseable JSON yields an empty set, and duplicate
     * names collapse into one entry.
     */
    public Set<String> getAutoLockPackages() {
        final Set<String> packageSet = new HashSet<>();
        synchronized ("key_auto_lock_packages") {
            try {
                final JSONArray packages =
                        new JSONArray(getString2("key_auto_lock_packages",
                                new JSONArray().toString()));
                final int len = packages.length();
                for (int i = 0; i < len; i++) {
                    packageSet.add(packages.optString(i));
                }
            } catch (JSONException ignored) {

            }
        }
        return packageSet;
    }

    public boolean isDelayLockYoutube() {
        return TextUtils.equals(MainApplication.getInstance()
                                               .getString(R.string.preference_value_delay_lock_youtube),
                getDelayLock());
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        // Boolean.parseBoolean is true only for "true" in any letter case. An empty or otherwise
        // unexpected stored string reads as false, not as the default.
        return Boolean.parseBoolean(getString2(key, String.valueOf(defaultValue)));
    }

    public boolean isScreenOffActionLock() {
        return TextUtils.equals(MainApplication.getInstance()
                                               .getString(R.string.preference_value_screen_off_action_lock),
                getScreenOffAction());
    }

    public boolean isPreventFaceTouching() {
        return readBoolean("key_prevent_face_touching", false);
    }

    public boolean isScreenOffActionUnlock() {
        return TextUtils.equals(MainApplication.getInstance()
                                               .getString(R.string.preference_value_screen_off_action_unlock),
                getScreenOffAction());
    }

    public boolean isPreventFaceTouchingForIm() {
        return readBoolean("key_prevent_face_touching_for_im", false);
    }

    public boolean isUnlockMethodFingerprint() {
        return TextUtils.equals(getUnlockMethod(),
                MainApplication.getInstance()
                               .getString(R.string.preference_value_unlock_method_fingerprint));
    }

    /**
     * Missing or unparseable data gives an empty array instead of an exception.
     */
    public JSONArray getCallProtectLog() {
        String logsString = getString2("key_call_protect_log", new JSONArray().toString());
        JSONArray array;
        try {
            array = new JSONArray(logsString);
        } catch (JSONException e) {
            array = new JSONArray();
        }
        return array;
    }

    public boolean isUnlockMethodQuickTap() {
        return TextUtils.equals(getUnlockMethod(),
                MainApplication.getInstance()
                               .getString(R.string.preference_value_unlock_method_quick_tap));
    }

    public boolean isPreventAnswerTheCall() {
        return this.readBoolean("key_prevent_answer_the_call", false);
    }

    public void writeInt(String key, int value) {
        writeString(key, String.valueOf(value));
    }

    /**
     * Lets counters treat a missing key as 0 instead of the -1 that getLong uses.
     */
    public long getLongOrZero(String key) {
        return readLong(key, 0);
    }

    public void writeLong(String key, long value) {
        writeString(key, String.valueOf(value));
    }

    /**
     * Both parts empty means no custom locale. setCustomLocale(null) writes both as "", so this
     * round-trips to null.
     */
    public Locale getCustomLocale() {
        String language = getString2("key_custom_locale_language_311", "");
        String country = getString2("key_custom_locale_country_311", "");
        if (TextUtils.isEmpty(language) && TextUtils.isEmpty(country)) {
            return null;
        } else {
            return new Locale(language, country);
        }
    }

    /**
     * Null is normalized to "" before storing, because the getters distinguish only a missing row
     * from a present one.
     */
    public void writeString(String key, String value) {
        if (value == null) {
            value = "";
        }
        synchronized (lock) {
            try {
                SQLiteDatabase db = TouchLockDbHelper.getInstance()
                                                     .getWritableDatabase();
                if (db != null) {
                    String selection = "key=?";
                    String[] args = new String[]{key};
                    // This existence check reuses queryPreference. If that read fails it returns
                    // null and an insert is attempted even when a row already exists.
                    if (queryPreference(key) == null) {
                        final ContentValues values = new ContentValues();
                        values.put("key", key);
                        values.put("value", value);
                        db.insert("preference", null, values);
                    } else {
                        final ContentValues values = new ContentValues();
                        values.put("value", value);
                        db.update("preference", values, selection, args);
                    }
                }
            } catch (Throwable tr) {
                ErrorLogger.reportError("KingLogCommons", tr);
            }
        }
    }

    /**
     * Counts are kept as a JSON object keyed by TouchLockCommons.getDateKey of the current time,
     * and only today's entry is read. Invalid JSON is reported and counted as 0.
     */
    public long getDailyCount(String key) {
        String countsString = getString2(key, "{}");
        try {
            JSONObject counts = new JSONObject(countsString);
            return counts.optLong("" + TouchLockCommons.getDateKey(System.currentTimeMillis()), 0);
        } catch (JSONException e) {
            ErrorLogger.reportError("KingLogCommons", e);
        }
        return 0;
    }

    public void writeBoolean(String key, boolean value) {
        writeString(key, String.valueOf(value));
    }

    /**
     * The device-dependent default is computed on every read while no value is stored.
     */
    public String getDelayLock() {
        return getString2("delayLock", getDefaultDelayLock());
    }

    public void setAppId(String appId) {
        writeString("appId", appId);
    }

    /**
     * The write happens under the shared literal monitor, and afterwards a RotationState event is
     * posted and one analytics event is logged per package name.
     */
    public void setAutoLockPackages(Collection<String> packageNames) {
        synchronized ("key_auto_lock_packages") {
            writeString("key_auto_lock_packages", new JSONArray(packageNames).toString());
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new RotationState());
        for (String packageName : packageNames) {
            AnalyticsLogger2.logEvent("auto_lock_package_name", packageName, "");
        }
    }

    /**
     * A missing key reads as -1, so the result is one millisecond more than the current epoch
     * time. A stored 0, as written by recordFirstLaunchTime when the guide was skipped, likewise
     * yields the current time.
     */
    public long getElapsedSince(String key) {
        return System.currentTimeMillis() - getLong(key);
    }

    /**
     * Stores false whenever call protection is unsupported, whatever value is passed.
     */
    public void setPreventFaceTouching(boolean value) {
        this.writeBoolean("key_prevent_face_touching",
                TouchLockCommons.isCallProtectSupported() && value);
    }

    public String getFetchSubscriptionStatusLastTimeValue() {
        return getString2("key_fetch_subscription_status_lasttime", "");
    }

    public void setPreventFaceTouchingForIm(boolean value) {
        // The analytics event fires only when true is actually stored, that is, when the call
        // blocker is installed and true was requested.
        value = TouchLockCommons.hasCallBlockerInstalled() && value;
        this.writeBoolean("key_prevent_face_touching_for_im", value);
        if (value) {
            AnalyticsLogger2.logEvent("instant_messaging_call_protect_setting", "enable", "", 1L);
        }
    }

    public float readFloat(String key, float defaultValue) {
        // The default is written as a string and then parsed, so an absent key returns the default
        // exactly. A stored empty or non-numeric string makes parseFloat throw
        // NumberFormatException.
        return Float.parseFloat(getString2(key, String.valueOf(defaultValue)));
    }

    public void setPreventAnswerTheCall(boolean value) {
        this.writeBoolean("key_prevent_answer_the_call",
                TouchLockCommons.isCallProtectSupported() && value);
    }

    public int getInstalledVersionCode() {
        return readInt("installedVersionCode", -1);
    }

    public void setLong(String key, long value) {
        writeLong(key, value);
    }

    /**
     * Missing keys parse the stringified default, for example "2" for unlockClickTimes. A stored
     * "" or other non-integer text throws NumberFormatException to the caller.
     */
    public int readInt(String key, int defaultValue) {
        return Integer.parseInt(getString2(key, String.valueOf(defaultValue)));
    }

    public void setCustomLocale(Locale locale) {
        if (locale != null) {
            writeString("key_custom_locale_language_311", locale.getLanguage());
            writeString("key_custom_locale_country_311", locale.getCountry());
        } else {
            writeString("key_custom_locale_language_311", "");
            writeString("key_custom_locale_country_311", "");
        }
    }

    /**
     * Any JSON parse failure returns an empty array.
     */
    public JSONArray getJobLogs() {
        JSONArray array;
        try {
            JSONArray logs =
                    new JSONArray(getJobLogPreferences().getString("key_job_logs", new JSONArray().toString()));
            array = logs;
        } catch (JSONException e) {
            array = new JSONArray();
        }
        return array;
    }

    public void setDelayLock(String delayLock) {
        writeString("delayLock", delayLock);
    }

    public String getLastRemoteMessageId() {
        return getString2("lastRemoteMessageId", "-1");
    }

    public void setFetchSubscriptionStatusLastTime2(String atTime) {
        writeString("key_fetch_subscription_status_lasttime", atTime);
    }

    /**
     * Same parsing rule as readInt: a stored value that is not a decimal long throws
     * NumberFormatException.
     */
    public long readLong(String key, long defaultValue) {
        return Long.parseLong(getString2(key, String.valueOf(defaultValue)));
    }

    /**
     * Runs only while the key is still missing (-1), so later calls never overwrite the first
     * recorded time. It stores 0 instead of now when the unlock guide was skipped.
     */
    public void recordFirstLaunchTime() {
        if (getLong("firstLaunchTime") == -1) {
            putLong("firstLaunchTime",
                    TouchLockCommons.isUnlockGuideSkipped() ? 0 : System.currentTimeMillis());
        }
    }

    public float getProximitySensorLockValue() {
        return readFloat("key_phone_state_service_sensor_proximity_lock_value", 1.0f);
    }

    /**
     * Recorded only once. The stored value is 0 when the unlock guide was skipped, and otherwise
     * the current version number.
     */
    public void recordInstalledVersionCode() {
        if (getInstalledVersionCode() == -1) {
            if (TouchLockCommons.isUnlockGuideSkipped()) {
                writeInt("installedVersionCode", 0);
            } else {
                writeInt("installedVersionCode", TouchLockCommons.getVersionNumber());
            }
        }
    }

    public String getPincode() {
        return getString2("key_pincode", "");
    }

    public void setLastRemoteMessageId(String messageId) {
        writeString("lastRemoteMessageId", messageId);
    }
}
