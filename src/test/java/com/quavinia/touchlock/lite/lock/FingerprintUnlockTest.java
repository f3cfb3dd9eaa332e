/*
 * Runs the lock screen with fingerprint unlock against Robolectric's fingerprint shadow. A test
 * starts a lock through the service, fires sensor results on the shadow, idles the main looper and
 * delivers the service intents the lock posted. The session and the overlays then show the
 * outcome. The @Before step marks the hardware present with one enrolled finger and chooses
 * fingerprint unlock, so each test starts from a sensor that can succeed unless it changes that.
 */
package com.quavinia.touchlock.lite.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.lock.layout.FingerprintBackupUnlockLayout;
import com.quavinia.touchlock.lite.lock.layout.LockScreenLayout;
import com.quavinia.touchlock.lite.lock.layout.UnlockSeaweedLayout;
import com.quavinia.touchlock.lite.lock.layout.UnlockSummaryLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Unlock by fingerprint, the backup unlock when the sensor fails, quick unlock on screen off. */
public class FingerprintUnlockTest extends LockHarness {
    /**
     * Shadow of the app's FingerprintManager; its calls fire results on the callback the lock
     * registered.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void enrolledSensorAndFingerprintUnlock() {
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        prefs.setUnlockMethodFingerprint();
    }

    @Test
    public void enrolledFingerUnlocksWithTheSummary() {
        startService("ACTION_LOCK_SCREEN_FROM_NOTIFICATION");
        // A new lock session starts listening at once, with status "start".
        assertEquals("start", session().getFingerprintState().status);

        sensor.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        // Delivers the intents the success posted, which end the session and replace the lock
        // layout with the summary.
        deliverServiceIntents();
        assertNull(session());
        assertFalse(overlayTypes().contains(LockScreenLayout.class));
        overlay(UnlockSummaryLayout.class);
        // Each fingerprint unlock adds one to this counter.
        assertEquals(1, prefs.getLong("count_unlock_by_fingerprint"));
    }

    @Test
    public void thirdFailedTryOffersTheBackupUnlockWhichBothIconsHeldUnlock() throws Exception {
        startService("ACTION_LOCK_SCREEN_FROM_NOTIFICATION");
        sensor.authenticationFails();
        sensor.authenticationFails();
        ShadowLooper.idleMainLooper();
        // Two failures are not enough, and the third brings up the backup unlock.
        assertFalse(overlayTypes().contains(FingerprintBackupUnlockLayout.class));
        sensor.authenticationFails();
        ShadowLooper.idleMainLooper();
        FingerprintBackupUnlockLayout backup = overlay(FingerprintBackupUnlockLayout.class);

        long now = SystemClock.uptimeMillis();
        // The same down event goes to both icons, so both are held at once.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        backup.findViewById(R.id.icon_left).dispatchTouchEvent(down);
        backup.findViewById(R.id.icon_right).dispatchTouchEvent(down);
        // The hold is timed by the wall clock, which Robolectric does not move.
        Thread.sleep(600);
        // 600 ms of real time plus this looper run completes the hold.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        deliverServiceIntents();
        assertNull(session());
        overlay(UnlockSummaryLayout.class);
    }

    @Test
    public void lockedOutSensorShowsTheBackupUnlockAndIsRetriedLater() throws Exception {
        startService("ACTION_LOCK_SCREEN_FROM_NOTIFICATION");
        sensor.authenticationFails();
        // Reaches the shadow's private pending callback through the harness helper, so a lockout
        // error can be sent to it directly.
        FingerprintManager.AuthenticationCallback callback =
                (FingerprintManager.AuthenticationCallback) set(ShadowFingerprintManager.class, "pendingCallback", null);
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked out");
        ShadowLooper.idleMainLooper();
        // A lockout puts the session into "disabled_temporarily" and shows the backup layout with
        // the seconds left until the retry.
        assertEquals("disabled_temporarily", session().getFingerprintState().status);
        // The seconds left until the retry, 35 or (on a slow machine) 34.
        String content = ((TextView) overlay(FingerprintBackupUnlockLayout.class).findViewById(R.id.content)).getText().toString();
        assertTrue(content, content.equals(app.getString(R.string.lock_fingerprint_backup_unlock_authentication_recoverable_error, "35"))
                || content.equals(app.getString(R.string.lock_fingerprint_backup_unlock_authentication_recoverable_error, "34")));

        // After 36 s the retry has run: listening restarts and the backup layout is removed.
        ShadowLooper.idleMainLooper(36, TimeUnit.SECONDS);
        assertEquals("start", session().getFingerprintState().status);
        assertFalse(overlayTypes().contains(FingerprintBackupUnlockLayout.class));
    }

    @Test
    public void lockWithoutEnrolledFingerprintsIsRefused() {
        // With no enrolled finger, the lock starts no session and opens the no-fingerprints screen
        // instead.
        sensor.setHasEnrolledFingerprints(false);
        startService("ACTION_LOCK_SCREEN_FROM_NOTIFICATION");
        assertNull(session());
        assertEquals("action_no_enrolled_fingerprints", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void screenOffUnlocksWhenQuickUnlockIsOn() {
        // Sets the screen-off action to unlock, using the preference's own value string.
        prefs.setScreenOffAction(app.getString(R.string.preference_value_screen_off_action_unlock));
        startService("ACTION_LOCK_SCREEN_FROM_NOTIFICATION");
        assertNotNull(session());

        // Screen off while locked ends the session and shows the unlock layout rather than the
        // summary.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        deliverServiceIntents();
        assertNull(session());
        assertFalse(overlayTypes().contains(LockScreenLayout.class));
        overlay(UnlockSeaweedLayout.class);
    }
}
