/*
 * Chooses how a lock behaves, namely confirmation, tap-to-unlock, full lock, timeout and a
 * one-time countdown hint, from the session's lock source and foreground package. forLock builds a
 * base policy, lets the source and then the package replace it, and finally uses up a persisted
 * once-only flag on the first level-2 policy.
 */
package com.quavinia.touchlock.lite.lock;

import android.text.TextUtils;

import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;

public class LockPolicy {

    public boolean fullLock;
    public boolean requiresConfirm;
    public boolean tapToUnlock;
    public boolean showCountdown;
    public int timeoutSeconds;
    public int level;
    public String targetPackage;

    /**
     * Levels 1 to 4 set the four flags and the timeout; any other level keeps the Java defaults of
     * false and 0 while still storing the level.
     */
    LockPolicy(int level) {
        this.level = level;
        switch (level) {
            case 1: {
                requiresConfirm = false;
                fullLock = false;
                tapToUnlock = false;
                timeoutSeconds = 0;
                break;
            }
            case 2: {
                requiresConfirm = true;
                fullLock = false;
                tapToUnlock = false;
                timeoutSeconds = 10;
                break;
            }
            case 3: {
                requiresConfirm = true;
                fullLock = false;
                tapToUnlock = true;
                timeoutSeconds = 10;
                break;
            }
            case 4: {
                requiresConfirm = false;
                fullLock = true;
                tapToUnlock = false;
                timeoutSeconds = -1;
                break;
            }
        }
    }

    static LockPolicy forLock(LockSession session) {
        // Base level is 2 when the delay-all preference is on, otherwise 1; a null source matches
        // no case below and keeps it.
        LockPolicy policy =
                RemoteConfigManager.getInstance().getPreferenceStore().isDelayLockAll() ?
                        new LockPolicy(2) : new LockPolicy(1);
        switch (String.valueOf(session.getLockSource())) {
            case "lock_by_accessibility_service": {
                policy = new LockPolicy(2);
                // Accessibility locks use level 2 but stretch the timeout from 10 to 20 seconds.
                policy.timeoutSeconds = 20;
                break;
            }
            case "lock_by_shortcut":{
                policy = new LockPolicy(session.isForcedOn() ? 2 : 1);
                break;
            }
        }
        // A matching package replaces the policy wholesale, so an accessibility lock's 20-second
        // timeout drops back to 10 when the package maps to level 2 or 3.
        String packageName = session.getForegroundPackage();
        if (!TextUtils.isEmpty(packageName) && !TouchLockCommons.shouldUseLegacyUsageDetect()) {
            switch (packageName) {
                case "com.quavinia.queen":
                case "com.quavinia.castle":
                case "com.amazon.avod.thirdpartyclient":
                case "com.netflix.mediaclient":
                case "com.disney.datg.videoplatforms.android.watchdc": {
                    policy = new LockPolicy(3);
                    break;
                }
                case "org.pbskids.video":
                case "com.google.android.apps.youtube.kids": {
                    policy = new LockPolicy(2);
                    break;
                }
                // When the delay preference is off this package leaves the source-based policy
                // unchanged.
                case "com.google.android.youtube": {
                    if (RemoteConfigManager.getInstance().getPreferenceStore().isDelayLockYoutube()) {
                        policy = new LockPolicy(2);
                    }
                    break;
                }
                case "com.hbo.hbonow":
                case "com.HBO": {
                    policy = new LockPolicy(4);
                    policy.targetPackage = packageName;
                    break;
                }
            }
        }
        // The stored flag defaults to true and is written false on first use, so only the first
        // level-2 policy ever built gets showCountdown; later calls, including repeated
        // getLockPolicy calls for the same session, get false.
        if (2 == policy.level) {
            if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("showCountdownGuide", true)) {
                RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("showCountdownGuide", false);
                policy.showCountdown = true;
            }
        }
        return policy;
    }

}
