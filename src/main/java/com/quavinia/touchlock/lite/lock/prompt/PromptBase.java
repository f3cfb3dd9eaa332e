/*
 * Shared state for the lock prompt handlers: the context, lock session, launching intent and
 * upgrade helper as passed in, plus the preference store taken from the RemoteConfigManager
 * singleton at construction.
 */
package com.quavinia.touchlock.lite.lock.prompt;

import android.content.Context;
import android.content.Intent;

import com.quavinia.touchlock.lite.AppUpgradeHelper;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

abstract class PromptBase {
    Context context;
    LockSession lockState;
    PreferenceStore prefs;
    AppUpgradeHelper app;
    Intent intent;

    PromptBase(Context context,
               LockSession lockState,
               Intent intent,
               AppUpgradeHelper app) {
        this.context = context;
        this.lockState = lockState;
        this.prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        RemoteConfigManager.getInstance().getRemoteConfig();
        this.app = app;
        this.intent = intent;
    }
}
