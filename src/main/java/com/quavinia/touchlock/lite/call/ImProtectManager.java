/*
 * Keeps per-package rules parsed from the remote config string "IMCallProtectSettings", a JSON
 * object mapping each package name to an object of integer keys and integer values. getInstance
 * reloads the rules at most once every 24 hours after a successful parse. isProtected finds the
 * installed app's version code, takes the value of the largest rule key not above it, and compares
 * that value with the given level. buildHintText joins the labels of installed rule packages into
 * a settings string. All access to rules is synchronized on the single instance.
 */
package com.quavinia.touchlock.lite.call;

import android.content.Context;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class ImProtectManager {
    /**
     * keys holds the rule keys sorted high to low; findLevel returns the mapped value of the first
     * key not above vCode, or null when every key is above it or there are none.
     */
    static class RuleSet {
        private HashMap<Integer, Integer> thresholds;
        private ArrayList<Integer> levels;

        public RuleSet(HashMap<Integer, Integer> thresholds, ArrayList<Integer> levels) {
            this.thresholds = thresholds;
            this.levels = levels;
        }

        /**
         * Example: keys [200, 100] mapped to 7 and 5; vCode 150 skips 200 and returns 5, while
         * vCode 50 returns null.
         */
        Integer findLevel(int vCode) {
            for (Integer code : levels) {
                int codeValue = code;
                if (vCode >= codeValue) {
                    return thresholds.get(codeValue);
                }
            }
            return null;
        }
    }

    /**
     * The holder class creates the instance lazily and once, when getInstance first loads it.
     */
    private static class InstanceHolder {
        private static final ImProtectManager INSTANCE = new ImProtectManager();
    }

    private HashMap<String, RuleSet> rules = new HashMap<>();
    /**
     * Starts at zero, so the first call loads. It is set only after a successful parse, so an
     * empty or failing config is retried on the next getInstance call.
     */
    private long lastLoadMillis;

    public static ImProtectManager getInstance() {
        // Each access may trigger a reload under the instance lock before the instance is
        // returned.
        return InstanceHolder.INSTANCE.load();
    }

    private ImProtectManager() {
    }

    private ImProtectManager load() {
        synchronized (this) {
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int without overflow.
            if (System.currentTimeMillis() - lastLoadMillis < 24 * 60 * 60 * 1000) {
                return this;
            }
            // Cleared before reading, so an empty config leaves no rules at all.
            rules.clear();
            String imRules = RemoteConfigManager.getInstance().getRemoteConfig().getString("IMCallProtectSettings");
            if (!TextUtils.isEmpty(imRules)) {
                try {
                    JSONObject jo = new JSONObject(imRules);
                    Iterator<String> packageNames = jo.keys();
                    while (packageNames.hasNext()) {
                        String packageName = packageNames.next();
                        ArrayList<Integer> levels = new ArrayList<>();
                        HashMap<Integer, Integer> thresholds = new HashMap<>();
                        JSONObject joPackage = jo.getJSONObject(packageName);
                        Iterator<String> levelKeys = joPackage.keys();
                        while (levelKeys.hasNext()) {
                            String levelKey = levelKeys.next();
                            // A non-numeric key throws NumberFormatException; it is caught below,
                            // reported, and the timestamp stays unset.
                            int level = Integer.parseInt(levelKey);
                            int threshold = joPackage.getInt(levelKey);
                            levels.add(level);
                            thresholds.put(level, threshold);
                        }
                        // ensure order from high to low
                        Collections.sort(levels, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer i1, Integer i2) {
                                if (i1 < i2) {
                                    return 1;
                                } else if (i1 > i2) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                        rules.put(packageName, new RuleSet(thresholds, levels));
                    }
                    lastLoadMillis = System.currentTimeMillis();
                } catch (Throwable e) {
                    ErrorLogger.reportError("KingLogCallProtect", e);
                }
            }
            return this;
        }
    }

    /**
     * Labels are joined with ", " in keySet order, not config order. With onlyFirst, the loop
     * stops at the first installed package; with none installed, the label is empty.
     */
    public String buildHintText(Context context, boolean onlyFirst) {
        String appLabel = "";
        for (String packageName : getPackageNames()) {
            if (TouchLockCommons.isPackageInstalled(packageName)) {
                if (!appLabel.isEmpty()) {
                    appLabel += ", " + TouchLockCommons.getAppLabel(packageName);
                } else {
                    appLabel = TouchLockCommons.getAppLabel(packageName);
                    if (onlyFirst) {
                        break;
                    }
                }
            }
        }
        return context.getString(R.string.settings_telephony_prevent_face_touching_for_im, appLabel);
    }

    public Set<String> getPackageNames() {
        synchronized (this) {
            // Returns the map's live key view, so later reloads show through it.
            return rules.keySet();
        }
    }

    public boolean isProtected(String packageName, int level) {
        synchronized (this) {
            RuleSet ruleSet = rules.get(packageName);
            if (ruleSet != null) {
                // -1 is used when no version code is found; a rule then matches only if it has a
                // key of -1 or lower.
                int versionCode = TouchLockCommons.getVersionCode(packageName, -1);
                Integer limit = ruleSet.findLevel(versionCode);
                if (null != limit) {
                    return level == limit;
                }
            }
            return false;
        }
    }
}
