/*
 * Base for the unlock-ad decision: each subclass implements getUnlockAd from the lock session and
 * from the preference store and remote config, both taken once from the RemoteConfigManager
 * singleton at construction.
 */
package com.quavinia.touchlock.lite.lock.prompt;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.ad.AdState;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

public abstract class AdDecider {
    LockSession lockState;
    PreferenceStore prefs;
    FirebaseRemoteConfig remoteConfig;

    AdDecider(Context context, LockSession lockState) {
        this.lockState = lockState;
        prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        remoteConfig = RemoteConfigManager.getInstance().getRemoteConfig();
    }

    public abstract AdState getUnlockAd();
}
