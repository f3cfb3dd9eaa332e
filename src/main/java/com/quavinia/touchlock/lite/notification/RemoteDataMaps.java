/*
 * Reads a JSON object string from remote config under a fixed key and turns it into a map of
 * strings. MainNotification uses the two public accessors to decide whether to show the
 * remote-message and remote-action buttons.
 */
package com.quavinia.touchlock.lite.notification;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.RemoteConfigManager;

public class RemoteDataMaps {
    public static Map<String, String> getRemoteActionData() {
        return parseDataMap("notificationRemoteAction");
    }

    public static Map<String, String> getRemoteMessageData() {
        return parseDataMap("notificationRemoteMessage");
    }

    /**
     * Each call builds a new HashMap from the current remote config value, so callers never share
     * a map.
     */
    private static Map<String, String> parseDataMap(String key) {
        String jsonValue = RemoteConfigManager.getInstance().getRemoteConfig().getString(key);
        if (!TextUtils.isEmpty(jsonValue)) {
            try {
                JSONObject jsonMessage = new JSONObject(jsonValue);
                if (jsonMessage.length() > 0) {
                    Map<String, String> map = new HashMap<>();
                    Iterator<String> iterator = jsonMessage.keys();
                    String mapKey = null;
                    while (iterator.hasNext()) {
                        mapKey = iterator.next();
                        // getString converts non-string values such as numbers and booleans to
                        // text, and a nested object or array becomes its JSON text.
                        map.put(mapKey, jsonMessage.getString(mapKey));
                    }
                    return map;
                }
            } catch (JSONException e) {
                ErrorLogger.reportError("KingLogRemoteMessage", e);
            }
        }
        // Returns null for an empty config value, an empty object "{}", or invalid JSON (which is
        // reported), so callers must check for null.
        return null;
    }
}
