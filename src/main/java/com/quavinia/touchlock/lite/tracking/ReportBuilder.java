/*
 * Assembles one report body. The constructor writes type and version, plus the installation id and
 * time when identity is asked for. addField, addParam and addEvent fill three separate containers,
 * and toString attaches them under "fields", "params" and "events" before serializing. Calls can
 * come in any order, because nothing is attached until toString.
 */
package com.quavinia.touchlock.lite.tracking;

import android.os.Build;

import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body of one report: its type, the app fields asked for by code, parameters and
 * events. toString returns the body.
 */
public class ReportBuilder {
    private final JSONObject json = new JSONObject();
    private final JSONObject fields = new JSONObject();
    private final JSONObject params = new JSONObject();
    private final JSONArray events = new JSONArray();

    /**
     * With the identity, the report carries the installation id and the time it was built.
     */
    public ReportBuilder(int type, boolean withIdentity) {
        put(json, "type", type);
        put(json, "version", TouchLockCommons.getVersionNumber());
        if (withIdentity) {
            put(json, "iid", TouchLockCommons.getInstallationId());
            // The time is taken when the builder is created, not when the body is serialized.
            put(json, "time", System.currentTimeMillis());
        }
    }

    /**
     * A failed put is ignored, so one bad value leaves out only that key.
     */
    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException ignored) {
        }
    }

    public void addField(int code) {
        Object value;
        switch (code) {
            case 17: value = TouchLockCommons.getVersionName(); break;
            case 18: value = TouchLockCommons.getManufacturer(); break;
            case 19: value = TouchLockCommons.getModel(); break;
            case 20: value = Build.VERSION.SDK_INT; break;
            case 22: value = TouchLockCommons.getLanguage2(); break;
            case 23: value = TouchLockCommons.getCountry2(); break;
            case 25: value = TouchLockCommons.getRemoteConfigStatus(); break;
            // The installer is looked up for this app's own package name.
            case 26: value = TouchLockCommons.getInstallerPackage("com.quavinia.touchlock.lite"); break;
            // The stored locked count, or 0 when none is stored.
            case 27: value = RemoteConfigManager.getInstance().getPreferenceStore().getLongOrZero("lockedTimes"); break;
            // Unknown codes add nothing, e.g. addField(21) leaves the fields object unchanged.
            default: return;
        }
        // The key is the code as text, so addField(20) stores "20" mapped to the SDK level.
        put(fields, String.valueOf(code), value);
    }

    public void addParam(String name, String value) {
        put(params, name, value);
    }

    public void addEvent(AdEvent event) {
        events.put(event.toJson());
    }

    @Override
    public String toString() {
        // The containers are attached on every call, replacing the same keys, so a second toString
        // includes anything added in between.
        put(json, "fields", fields);
        put(json, "params", params);
        put(json, "events", events);
        return json.toString();
    }
}
