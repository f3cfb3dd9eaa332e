/*
 * Checks the rules under locking without running the service. LockPolicy.forLock picks a level,
 * timeout and flags from a LockSession's source, the foreground package and the delay-lock
 * preference. LockController counts a run of taps against a pause timed on the main looper.
 * Sessions come from LockSession's factories and the preference store is set directly, so each
 * assertion shows one input changing the result.
 */
package com.quavinia.touchlock.lite.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rules the lock jobs rest on: which policy (countdown) a lock gets, and runs of quick taps. */
public class LockRulesTest extends AppTest {

    /**
     * forLock reads the foreground package from the session, so it is set first; null stands for
     * no app in front.
     */
    private static LockPolicy policy(LockSession session, String foregroundPackage) {
        session.setForegroundPackage(foregroundPackage);
        return LockPolicy.forLock(session);
    }

    /**
     * Takes a string resource id and stores that string as the preference value.
     */
    private static void delayLock(int value) {
        RemoteConfigManager.getInstance().getPreferenceStore().setDelayLock(RuntimeEnvironment.getApplication().getString(value));
    }

    @Test
    public void policyFollowsTheDelayPreferenceThenTheSourceThenTheForegroundApp() {
        // With no delay preference: a screen-scope notification lock and a flag-false shortcut get
        // level 1, a flag-true shortcut gets 2, and an accessibility lock gets 2 with a 20 second
        // timeout.
        assertEquals(1, policy(LockSession.notificationLock("lock_scope_screen"), null).level);
        assertEquals(1, policy(LockSession.shortcutLockWithFlag(false), null).level);
        assertEquals(2, policy(LockSession.shortcutLockWithFlag(true), null).level);
        LockPolicy accessibility = policy(LockSession.accessibilityLock(), null);
        assertEquals(2, accessibility.level);
        assertEquals(20, accessibility.timeoutSeconds);
        // The foreground app's policy replaces the source's one whole.
        LockPolicy netflix = policy(LockSession.accessibilityLock(), "com.netflix.mediaclient");
        // The foreground package gives 10 seconds, not the accessibility source's 20, and adds tap
        // to unlock.
        assertEquals(3, netflix.level);
        assertEquals(10, netflix.timeoutSeconds);
        assertTrue(netflix.tapToUnlock);
        LockPolicy hbo = policy(LockSession.notificationLock("lock_scope_screen"), "com.HBO");
        assertEquals(4, hbo.level);
        assertEquals("com.HBO", hbo.targetPackage);
        // A package without its own policy leaves the source's level 1 in place.
        assertEquals(1, policy(LockSession.notificationLock("lock_scope_screen"), "com.google.android.youtube").level);

        delayLock(R.string.preference_value_delay_lock_youtube);
        // A delay aimed at one package lifts only locks with that package in front to 2; the same
        // lock with no app in front stays at 1.
        assertEquals(2, policy(LockSession.notificationLock("lock_scope_screen"), "com.google.android.youtube").level);
        assertEquals(1, policy(LockSession.notificationLock("lock_scope_screen"), null).level);

        delayLock(R.string.preference_value_delay_lock_all);
        assertEquals(2, policy(LockSession.notificationLock("lock_scope_screen"), null).level);
        // Delay for all lifts the notification lock to 2, but the flag-false shortcut stays at 1,
        // so the preference does not reach every source.
        assertEquals(1, policy(LockSession.shortcutLockWithFlag(false), null).level);
    }

    @Test
    public void countdownHintComesWithTheFirstLevelTwoPolicyOnly() {
        assertFalse(policy(LockSession.shortcutLockWithFlag(false), null).showCountdown);
        assertTrue(policy(LockSession.shortcutLockWithFlag(true), null).showCountdown);
        // Identical inputs give a different showCountdown the second time, so forLock keeps state
        // between calls.
        assertFalse(policy(LockSession.shortcutLockWithFlag(true), null).showCountdown);
    }

    @Test
    public void tapRunCompletesAtTheSetCountAndRestartsAfterAPause() {
        PreferenceStore prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        // Built before the preference is set, so this is the default run length of 2.
        assertEquals(2, new LockController().getMaxCount());
        prefs.setUnlockClickTimes(3);
        LockController taps = new LockController();
        assertFalse(taps.recordTap());
        assertFalse(taps.recordTap());
        // A 501 ms gap drops the two taps, so the next tap opens a new run at 1.
        ShadowLooper.idleMainLooper(501, TimeUnit.MILLISECONDS);
        assertFalse(taps.hasRecentTaps());
        assertFalse("the pause started a new run", taps.recordTap());
        // Exactly 500 ms still keeps the run: taps 2 and 3 follow, and the third completes it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(taps.recordTap());
        assertTrue(taps.recordTap());
        // The fourth tap counts as 1 of a new run.
        assertFalse("a completed run starts over", taps.recordTap());
    }

    @Test
    public void listenerHearsACompletedRunOrThePauseAfterAnUnfinishedOne() {
        LockController taps = new LockController(2, 500);
        final List<Boolean> heard = new ArrayList<>();
        LockController.ControllerListener listener = new LockController.ControllerListener() {
            @Override
            public void onStateChanged(boolean allowed) {
                heard.add(allowed);
            }
        };
        taps.addListener(listener);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        taps.addListener(listener);
        taps.addListener(listener);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Across 1.5 s of idling the same listener, added three times, is heard twice in total:
        // one false, then one true.
        assertEquals("[false, true]", heard.toString());
    }
}
