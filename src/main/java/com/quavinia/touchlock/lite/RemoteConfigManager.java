/*
 * Process-wide holder that lazily creates, and then keeps returning, one instance each of two
 * DAOs, a preference store and the Firebase Remote Config client. The first getRemoteConfig call
 * merges defaults from two XML resources with several hard-coded JSON strings, registers them, and
 * starts an asynchronous fetch and activate, returning the client before that fetch finishes. The
 * getters are synchronized on the single manager, so concurrent first calls do not build a second
 * instance of any object.
 */
package com.quavinia.touchlock.lite;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.quavinia.touchlock.lite.billing.SubscriptionHelper;
import com.quavinia.touchlock.lite.database.CallNoteDao;
import com.quavinia.touchlock.lite.database.ThaKhoReportDao;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import java.util.HashMap;

/**
 * 远程配置管理器。
 */
public class RemoteConfigManager {
    private ThaKhoReportDao appCacheStore;
    private CallNoteDao appConfigStore;

    private PreferenceStore preferenceStore;

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Holder-class idiom: the JVM initializes this nested class, and therefore builds the manager,
     * once, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();
    }

    public static RemoteConfigManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 读取 XML values 文件的默认值。
     *
     * @param id  xml id
     * @return  值的 map
     */
    private HashMap<String, Object> readXmlDefaults(int id) {
        // Returned empty if the resource cannot be opened; after a parse error it still holds
        // every entry completed before the failure.
        HashMap<String, Object> map = new HashMap<>();
        try {
            XmlResourceParser parser = MainApplication.getInstance().getResources().getXml(id);
            int eventType = parser.getEventType();
            String text = null;
            String key = null;
            String value = null;
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlResourceParser.START_TAG:
                        // Remembers the innermost open tag so the following TEXT event knows
                        // whether it belongs to key or value.
                        text = tagName;
                        break;
                    case XmlResourceParser.END_TAG:
                        // Example: <entry><key>a</key><value>b</value></entry> stores a mapped to
                        // b; an entry missing key or value stores nothing, a repeated key
                        // overwrites the earlier value, and every value is stored as a String.
                        if ("entry".equals(tagName) && key != null && value != null) {
                            map.put(key, value);
                            key = null;
                            value = null;
                        }
                        // Cleared on every end tag so whitespace text between elements cannot
                        // overwrite key or value.
                        text = null;
                        break;
                    case XmlResourceParser.TEXT:
                        if ("key".equals(text)) {
                            key = parser.getText();
                        } else if ("value".equals(text)) {
                            value = parser.getText();
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Throwable throwable) {
            // The error is reported and swallowed, so callers always get a map back.
            ErrorLogger.reportError("KingLogCommons", throwable);
        }
        return map;
    }

    /**
     * Created on first request; synchronized so that racing callers share one instance.
     */
    public synchronized CallNoteDao getAppConfigStore() {
        if (appConfigStore == null) {
            appConfigStore = new CallNoteDao();
        }
        return appConfigStore;
    }

    public synchronized PreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore();
        }
        return preferenceStore;
    }

    public synchronized FirebaseRemoteConfig getRemoteConfig() {
        // The whole setup runs only once; later calls return the same client with whatever values
        // are active at that moment.
        if (remoteConfig == null) {
            HashMap<String, Object> defaults = new HashMap<>();
            // Later putAll and put calls win on duplicate keys, so the second XML file overrides
            // the first and the explicit entries below override both.
            defaults.putAll(readXmlDefaults(R.xml.remote_config_common));
            defaults.putAll(readXmlDefaults(R.xml.remote_config_ad_id));
            defaults.put("IMCallProtectSettings",
                    "{\"jp.naver.line.android\":{\"0\":110000},\"com.facebook.orca\":{\"0\":20002},\"com.whatsapp\":{\"0\":2131755088},\"com.viber.voip\":{\"0\":124791207}}");
            defaults.put("callProtectMissedCallAdSettings",
                    "{\"type\":\"NL\",\"id\":\"ca-app-pub-0000000000000000/0000000000\"}");
            defaults.put("callProtectCallEndAdSettings",
                    "{\"type\":\"NL\",\"id\":\"ca-app-pub-0000000000000000/0000000000\"}");
            defaults.put("newUnlockAdAdmobInterstitialUnitId",
                    "{\"id\":\"ca-app-pub-0000000000000000/0000000000\",\"cache\":false}");

            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .build();
            // The settings are builder defaults; neither this task nor setDefaultsAsync is awaited
            // before the fetch is started.
            remoteConfig.setConfigSettingsAsync(configSettings);

            remoteConfig.setDefaultsAsync(defaults);

            // Fetch and activation complete after this method returns, so early readers see
            // default or previously activated values.
            remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        // Runs on every successful fetch, whether or not new values were
                        // activated.
                        SubscriptionHelper.onPurchaseHandled("remote_config_fetched");
                        Log.d("CommonModule", "Firebase Config params updated: " + updated);
                    } else {
                        Log.d("CommonModule", "Firebase Config Fetch failed ");

                        try {
                            // Rethrows the task's failure only so its message can be logged; the
                            // surrounding catch absorbs it.
                            throw task.getException();
                        } catch (Exception e) {
                            Log.d("CommonModule", "Firebase Config Fetch failed, error is " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        return remoteConfig;
    }

    public synchronized ThaKhoReportDao getAppCacheStore() {
        if (appCacheStore == null) {
            appCacheStore = new ThaKhoReportDao();
        }
        return appCacheStore;
    }

    private RemoteConfigManager() {
    }

}
