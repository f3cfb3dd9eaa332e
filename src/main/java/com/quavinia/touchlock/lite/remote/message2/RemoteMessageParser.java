/*
 * Turns JSON strings received remotely into dialog configurations for five message kinds. Each
 * public parse method reads the shared image, title, subtitle, content and two buttons through the
 * private helpers, adds its own fields, then validates the result. Every failure is caught,
 * reported under one tag and turned into a null result: malformed JSON, unknown color names,
 * non-numeric weights and failed validation. Null also comes back, without a report, for empty
 * input and for package conditions that do not match.
 */
package com.quavinia.touchlock.lite.remote.message2;

import android.text.TextUtils;

import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.dialog.ButtonColor;
import com.quavinia.touchlock.lite.dialog.DialogBuilder;
import com.quavinia.touchlock.lite.dialog.DialogTheme;
import com.quavinia.touchlock.lite.dialog.TitleBuilder;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteMessageParser {

    /**
     * Fields shared by every message kind. The private constructor lets only the nested config
     * classes here extend it. Title, subtitle, content and the buttons stay null when their JSON
     * parts are incomplete, while image becomes an empty string when it is absent.
     */
    private static abstract class BaseConfig {
        public TitleBuilder content = null;
        public String image = null;
        public JSONObject json = null;
        public DialogBuilder negativeButton = null;
        public DialogBuilder positiveButton = null;
        public TitleBuilder subtitle = null;
        public TitleBuilder title = null;

        private BaseConfig() {
        }
    }

    public static class AppUpgradeConfig extends BaseConfig {
        public boolean disableFunctions = false;
        public String googlePlayPkg = null;
        /**
         * Set from minVersion, with -1 when the key is absent or not a number;
         * parseAppUpgradeConfig rejects -1.
         */
        public int minVersion;

        public AppUpgradeConfig() {
            super();
        }
    }

    public static class MyVideosConfig extends BaseConfig {
        public String googlePlayPkg = null;

        public MyVideosConfig() {
            super();
        }
    }

    public static class ToQueenConfig extends BaseConfig {
        public ToQueenConfig() {
            super();
        }
    }

    public static class RecommendPackageConfig extends BaseConfig {
        public String googlePlayPkg = null;
        /**
         * Held in hash sets, so a package listed twice is stored and checked only once.
         */
        public HashSet<String> installedPackages = new HashSet();
        public HashSet<String> notInstalledPackages = new HashSet();

        public RecommendPackageConfig() {
            super();
        }
    }

    public static class LinkConfig extends BaseConfig {
        public LinkConfig() {
            super();
        }
    }

    /**
     * Needs at least one of title, subtitle or content and at least one button. Either gap throws,
     * and the catch block reports the error and returns null.
     */
    public static ToQueenConfig parseToQueenConfig(String configJsonString) {
        if (TextUtils.isEmpty(configJsonString)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(configJsonString);
            ToQueenConfig config = new ToQueenConfig();
            config.json = json;
            config.image = parseImage(json);
            config.title = parseTitle(json);
            config.subtitle = parseSubtitle(json);
            config.content = parseContent(json);
            config.negativeButton = parseNegativeButton(json);
            config.positiveButton = parsePositiveButton(json);
            if (config.title == null && config.subtitle == null && config.content == null) {
                // The message names the missing group, and it goes into the reported error.
                throw new IllegalArgumentException("incorrect ToQueen config: title / subtitle / content");
            } else if (config.negativeButton == null && config.positiveButton == null) {
                throw new IllegalArgumentException("incorrect ToQueen config: negative button / positive button");
            } else {
                return config;
            }
        } catch (Throwable t) {
            ErrorLogger.reportError("KingLogRemoteMessage", t);
            return null;
        }
    }

    /**
     * Validates like parseToQueenConfig, but also requires googlePlayPkg and filters on the
     * packages installed on the device. The installed checks run only after every validation has
     * passed.
     */
    public static RecommendPackageConfig parseRecommendPackageConfig(String configJsonString) {
        if (TextUtils.isEmpty(configJsonString)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(configJsonString);
            RecommendPackageConfig config = new RecommendPackageConfig();
            config.json = json;
            config.image = parseImage(json);
            config.title = parseTitle(json);
            config.subtitle = parseSubtitle(json);
            config.content = parseContent(json);
            config.negativeButton = parseNegativeButton(json);
            config.positiveButton = parsePositiveButton(json);
            // optString gives an empty string for a missing key, and there is no default here, so
            // a config without googlePlayPkg is rejected below.
            config.googlePlayPkg = json.optString("googlePlayPkg");
            // Empty package names are skipped. A missing or empty array adds nothing, so it sets
            // no condition.
            JSONArray installedArray = json.optJSONArray("installed");
            if (installedArray != null && installedArray.length() > 0) {
                for (int i = 0; i < installedArray.length(); i++) {
                    String pkg = installedArray.getString(i);
                    if (!TextUtils.isEmpty(pkg)) {
                        config.installedPackages.add(pkg);
                    }
                }
            }
            JSONArray notInstalledArray = json.optJSONArray("notInstalled");
            if (notInstalledArray != null && notInstalledArray.length() > 0) {
                for (int i2 = 0; i2 < notInstalledArray.length(); i2++) {
                    String pkg2 = notInstalledArray.getString(i2);
                    if (!TextUtils.isEmpty(pkg2)) {
                        config.notInstalledPackages.add(pkg2);
                    }
                }
            }
            if (config.title == null && config.subtitle == null && config.content == null) {
                throw new IllegalArgumentException("incorrect RecommendPackage config: title / subtitle / content");
            } else if (config.negativeButton == null && config.positiveButton == null) {
                throw new IllegalArgumentException("incorrect RecommendPackage config: negative button / positive button");
            } else if (TextUtils.isEmpty(config.googlePlayPkg)) {
                throw new IllegalArgumentException("incorrect RecommendPackage config: recommend pkg");
            } else {
                // Only recommend when every required package is installed and none of the excluded ones is.
                Iterator it = config.installedPackages.iterator();
                // For installed [a] and notInstalled [b], the config survives only if a is present
                // and b is absent. A mismatch returns null without any error report, unlike a
                // validation failure.
                while (it.hasNext()) {
                    if (!TouchLockCommons.isPackageInstalled((String) it.next())) {
                        return null;
                    }
                }
                Iterator it2 = config.notInstalledPackages.iterator();
                while (it2.hasNext()) {
                    if (TouchLockCommons.isPackageInstalled((String) it2.next())) {
                        return null;
                    }
                }
                return config;
            }
        } catch (Throwable t) {
            ErrorLogger.reportError("KingLogRemoteMessage", t);
            return null;
        }
    }

    /**
     * Same shared fields and checks as parseToQueenConfig, with no extra keys.
     */
    public static LinkConfig parseLinkConfig(String configJsonString) {
        if (TextUtils.isEmpty(configJsonString)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(configJsonString);
            LinkConfig config = new LinkConfig();
            config.json = json;
            config.image = parseImage(json);
            config.title = parseTitle(json);
            config.subtitle = parseSubtitle(json);
            config.content = parseContent(json);
            config.negativeButton = parseNegativeButton(json);
            config.positiveButton = parsePositiveButton(json);
            if (config.title == null && config.subtitle == null && config.content == null) {
                throw new IllegalArgumentException("incorrect Link config: title / subtitle / content");
            } else if (config.negativeButton == null && config.positiveButton == null) {
                throw new IllegalArgumentException("incorrect Link config: negative button / positive button");
            } else {
                return config;
            }
        } catch (Throwable t) {
            ErrorLogger.reportError("KingLogRemoteMessage", t);
            return null;
        }
    }

    public static MyVideosConfig parseMyVideosConfig(String configJsonString) {
        if (TextUtils.isEmpty(configJsonString)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(configJsonString);
            MyVideosConfig config = new MyVideosConfig();
            config.json = json;
            config.image = parseImage(json);
            config.title = parseTitle(json);
            config.subtitle = parseSubtitle(json);
            config.content = parseContent(json);
            config.negativeButton = parseNegativeButton(json);
            config.positiveButton = parsePositiveButton(json);
            // Falls back to a fixed package name when the key is missing, so the emptiness check
            // below fails only when the key holds an empty string.
            config.googlePlayPkg = json.optString("googlePlayPkg", "com.quavinia.castle");
            if (config.title == null && config.subtitle == null && config.content == null) {
                throw new IllegalArgumentException("incorrect MyVideos config: title / subtitle / content");
            } else if (config.negativeButton == null && config.positiveButton == null) {
                throw new IllegalArgumentException("incorrect MyVideos config: negative button / positive button");
            } else if (TextUtils.isEmpty(config.googlePlayPkg)) {
                throw new IllegalArgumentException("incorrect MyVideos config: googlePlayPkg");
            } else {
                return config;
            }
        } catch (Throwable t) {
            ErrorLogger.reportError("KingLogRemoteMessage", t);
            return null;
        }
    }

    public static AppUpgradeConfig parseAppUpgradeConfig(String configJsonString) {
        if (TextUtils.isEmpty(configJsonString)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(configJsonString);
            AppUpgradeConfig config = new AppUpgradeConfig();
            config.json = json;
            config.image = parseImage(json);
            config.title = parseTitle(json);
            config.subtitle = parseSubtitle(json);
            config.content = parseContent(json);
            config.negativeButton = parseNegativeButton(json);
            config.positiveButton = parsePositiveButton(json);
            // -1 marks a minVersion that is missing or not numeric, and it is rejected below. An
            // explicit -1 in the JSON is rejected the same way.
            config.minVersion = json.optInt("minVersion", -1);
            config.disableFunctions = json.optBoolean("disableFunctions", false);
            // Without googlePlayPkg the app's own package name is used, so no emptiness check is
            // made for this kind.
            config.googlePlayPkg = json.optString("googlePlayPkg", MainApplication.getInstance().getPackageName());
            if (config.title == null && config.subtitle == null && config.content == null) {
                throw new IllegalArgumentException("incorrect AppUpgrade config: title / subtitle / content");
            } else if (config.negativeButton == null && config.positiveButton == null) {
                throw new IllegalArgumentException("incorrect AppUpgrade config: negative button / positive button");
            } else if (config.minVersion == -1) {
                throw new IllegalArgumentException("incorrect AppUpgrade config: minVersion");
            } else {
                return config;
            }
        } catch (Throwable t) {
            ErrorLogger.reportError("KingLogRemoteMessage", t);
            return null;
        }
    }

    /**
     * optString returns an empty string, not null, when image is absent.
     */
    private static String parseImage(JSONObject json) {
        return json.optString("image");
    }

    /**
     * Both the text and the color name are required; if either is empty, the title counts as
     * absent. The color must be the exact name of a DialogTheme constant, or valueOf throws and
     * the calling parser returns null.
     */
    private static TitleBuilder parseTitle(JSONObject json) {
        String title = json.optString("title");
        String titleColor = json.optString("titleColor");
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(titleColor)) {
            return null;
        }
        TitleBuilder builder = new TitleBuilder(DialogTheme.valueOf(titleColor));
        builder.setTitle(title);
        return builder;
    }

    /**
     * Same rules as parseTitle, applied to the subtitle and subtitleColor keys.
     */
    private static TitleBuilder parseSubtitle(JSONObject json) {
        String subtitle = json.optString("subtitle");
        String subtitleColor = json.optString("subtitleColor");
        if (TextUtils.isEmpty(subtitle) || TextUtils.isEmpty(subtitleColor)) {
            return null;
        }
        TitleBuilder builder = new TitleBuilder(DialogTheme.valueOf(subtitleColor));
        builder.setTitle(subtitle);
        return builder;
    }

    /**
     * Same rules as parseTitle, applied to the content and contentColor keys.
     */
    private static TitleBuilder parseContent(JSONObject json) {
        String content = json.optString("content");
        String contentColor = json.optString("contentColor");
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(contentColor)) {
            return null;
        }
        TitleBuilder builder = new TitleBuilder(DialogTheme.valueOf(contentColor));
        builder.setTitle(content);
        return builder;
    }

    /**
     * The label, a ButtonColor constant name and the weight must all be present, or the button
     * counts as absent. The weight must be a decimal integer string: "2" passes 2 to setDimAmount,
     * while "2.5" throws NumberFormatException and voids the whole config.
     */
    private static DialogBuilder parseNegativeButton(JSONObject json) {
        String negativeBtn = json.optString("negativeBtn");
        String negativeBtnColor = json.optString("negativeBtnColor");
        String negativeBtnWeight = json.optString("negativeBtnWeight");
        if (TextUtils.isEmpty(negativeBtn) || TextUtils.isEmpty(negativeBtnColor) || TextUtils.isEmpty(negativeBtnWeight)) {
            return null;
        }
        DialogBuilder builder = new DialogBuilder(ButtonColor.valueOf(negativeBtnColor));
        builder.setMessage(negativeBtn);
        builder.setDimAmount(Integer.parseInt(negativeBtnWeight));
        return builder;
    }

    /**
     * Mirrors parseNegativeButton for the positiveBtn, positiveBtnColor and positiveBtnWeight
     * keys.
     */
    private static DialogBuilder parsePositiveButton(JSONObject json) {
        String positiveBtn = json.optString("positiveBtn");
        String positiveBtnColor = json.optString("positiveBtnColor");
        String positiveBtnWeight = json.optString("positiveBtnWeight");
        if (TextUtils.isEmpty(positiveBtn) || TextUtils.isEmpty(positiveBtnColor) || TextUtils.isEmpty(positiveBtnWeight)) {
            return null;
        }
        DialogBuilder builder = new DialogBuilder(ButtonColor.valueOf(positiveBtnColor));
        builder.setMessage(positiveBtn);
        builder.setDimAmount(Integer.parseInt(positiveBtnWeight));
        return builder;
    }
}
