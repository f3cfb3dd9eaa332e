/*
 * Call-end ad slot whose ad type and unit id come from the JSON in remote config key
 * callProtectCallEndAdSettings, read once in the constructor.
 */
package com.quavinia.touchlock.lite.ad;

import org.json.JSONException;
import org.json.JSONObject;

import com.quavinia.touchlock.lite.RemoteConfigManager;

public class CallEndAd extends BaseAdController {
    private String adType;
    private String adUnitId;

    public CallEndAd() {
        String data = RemoteConfigManager.getInstance().getRemoteConfig().getString("callProtectCallEndAdSettings");
        try {
            JSONObject json = new JSONObject(data);
            // Codes NL, NS and BA map to native_large, native_small and banner; any other code
            // leaves adType null, and a missing id gives a null unit id. Unparsable JSON clears
            // both fields, so load and preloadNative then report a failure.
            String type = String.valueOf(json.optString("type"));
            switch (type) {
                case "NL":
                    adType = "native_large";
                    break;
                case "NS":
                    adType = "native_small";
                    break;
                case "BA":
                    adType = "banner";
                    break;
            }
            adUnitId = json.optString("id", null);
        } catch (JSONException e) {
            adType = null;
            adUnitId = null;
        }
    }

    @Override
    public String getAdType() {
        return adType;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }
}
