/*
 * Collects one report event as an integer type plus a JSON object of named values. setSession and
 * setLockSession copy fixed sets of session fields into those values, and toJson wraps the type
 * and values for ReportBuilder.addEvent.
 */
package com.quavinia.touchlock.lite.tracking;

import com.quavinia.touchlock.lite.ad.AdSession;
import com.quavinia.touchlock.lite.lock.LockSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of a report: a type and its named values.
 */
public class AdEvent {
    /**
     * Stays 0 if setType is never called.
     */
    private int type;
    private final JSONObject values = new JSONObject();

    public void setType(int type) {
        this.type = type;
    }

    public void putValue(String name, Object value) {
        try {
            // A value JSON cannot hold is dropped silently, so a bad field never stops the report.
            values.put(name, value);
        } catch (JSONException ignored) {
        }
    }

    public void setSession(AdSession session) {
        // A later put under the same name replaces the earlier value, so calling setSession twice
        // keeps the second session's fields.
        putValue("adId", session.getAdId());
        putValue("source", session.getSource());
        putValue("secondaryUnit", session.getSecondaryUnit());
        putValue("openedFrom", session.getOpenedFrom());
        putValue("openedKey", session.getOpenedKey());
        putValue("backPressed", session.isBackPressed());
        putValue("homePressed", session.isHomePressed());
    }

    public void setLockSession(LockSession session) {
        putValue("lockSource", session.getLockSource());
        putValue("lockScope", session.getLockScope());
        putValue("unlockMethod", session.getUnlockMethod());
        putValue("lastPackage", session.getLastPackage());
        putValue("lockDurationSeconds", session.getLockDurationSeconds());
    }

    public JSONObject toJson() {
        // A new wrapper is built on each call, with the type as it stands at that moment.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("values", values);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
