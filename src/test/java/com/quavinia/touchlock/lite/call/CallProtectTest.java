/*
 * Checks how CallProtectService reacts to phone-state broadcasts and proximity readings. It covers
 * which settings let a call start the service, when the guard overlay appears and how it is
 * dismissed, and which layout follows the end of a call. Each test sets a PreferenceStore flag,
 * then feeds RINGING or OFFHOOK, proximity readings and finally IDLE. The main looper is run past
 * the delays the ending layouts wait for. phoneState returns the intent the broadcast delivered to
 * the service, or null when none was started, and several asserts check that directly.
 */
package com.quavinia.touchlock.lite.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.layout.CallProtectLayout;
import com.quavinia.touchlock.lite.lock.layout.CallProtectSeaweedCallEndLayout;
import com.quavinia.touchlock.lite.lock.layout.CallProtectSeaweedMissedCallLayout;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class CallProtectTest extends CallHarness {
    static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;
    static final String OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;
    static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;

    /**
     * Read through the singleton on each call, the same store the service reads.
     */
    PreferenceStore prefs() {
        return RemoteConfigManager.getInstance().getPreferenceStore();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneInPocketIsGuardedWhileRingingThenMissedCallShows() throws Exception {
        prefs().setPreventAnswerTheCall(true);
        // With pocket protection on, a ring reaches the service as "action_phone_ring".
        assertEquals("action_phone_ring", phoneState(RINGING, "5551234").getAction());
        // Near for 600 ms while ringing is taken as the phone lying in a pocket, which shows the
        // pocket subtitle.
        proximity(0f, 600);

        CallProtectLayout guard = overlay(CallProtectLayout.class);
        assertEquals(app.getString(R.string.call_protect_layout_subtitle_pocket), text(guard, R.id.subtitle));
        // The extra line carries the caller's number, checked by its tail "1234".
        assertTrue(text(guard, R.id.extra_info_text).contains("1234"));

        assertEquals("action_phone_idle", phoneState(IDLE, null).getAction());
        // Going idle removes the guard at once, while the missed-call layout appears only after
        // the looper has run 1.5 s.
        assertNull(overlay(CallProtectLayout.class));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        CallProtectSeaweedMissedCallLayout missed = overlay(CallProtectSeaweedMissedCallLayout.class);
        // One missed call so far, and it is the first row of the log.
        assertEquals("1", text(missed, R.id.total_missed_calls));
        assertTrue(text(((ViewGroup) missed.findViewById(R.id.call_protect_log)).getChildAt(0), R.id.title).contains("1234"));
        // the first ended call also posts the call protect hint
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5201));
    }

    @Test
    public void pocketAndFaceTouchProtectionFollowTheirSettings() throws Exception {
        // With every protection off, the ring starts no service.
        assertNull("no protection on: the ring starts nothing", phoneState(RINGING, "5551234"));
        phoneState(IDLE, null);

        prefs().setPreventFaceTouching(true);
        phoneState(RINGING, "5551234");
        proximity(0f, 600);
        // Face-touch protection alone does nothing while ringing.
        assertNull("pocket protection is off", overlay(CallProtectLayout.class));

        phoneState(OFFHOOK, "5551234");
        proximity(0f, 600);
        // Once off-hook, the same near reading shows the guard with the face-touch subtitle.
        assertEquals(app.getString(R.string.call_protect_layout_subtitle_face_touching),
                text(overlay(CallProtectLayout.class), R.id.subtitle));
    }

    @Test
    public void nearMustHoldAndGuardShowsAtMostThreeTimesPerCall() throws Exception {
        prefs().setPreventAnswerTheCall(true);
        phoneState(RINGING, "5551234");
        proximity(0f, 300);
        proximity(5f, 1500);
        // Near for 300 ms and then far drops the near spell, so no guard appears.
        assertNull("a near reading cut short by far is ignored", overlay(CallProtectLayout.class));

        // Four rounds of near-then-far, recording in each whether the guard came up.
        boolean[] shown = new boolean[4];
        for (int i = 0; i < 4; i++) {
            proximity(0f, 600);
            // Far after the guard is up does not remove it, unlike the cut-short case above.
            proximity(5f, 1100);
            CallProtectLayout guard = overlay(CallProtectLayout.class);
            shown[i] = guard != null;
            if (guard != null) {
                // far keeps the guard; the volume key pattern up/down removes it
                for (char c : "UDUDDUDUDDD".toCharArray()) {
                    // Each character becomes a volume key release, U for up and D for down, sent
                    // to the guard in order.
                    guard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, c == 'U' ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN));
                }
                ShadowLooper.idleMainLooper();
                assertNull(overlay(CallProtectLayout.class));
            }
        }
        // Three guards and then none: the cap counts guards shown in one call, not near readings.
        assertEquals("[true, true, true, false]", Arrays.toString(shown));
    }

    @Test
    public void everyThirdMissedCallScreenAsksForContactsInstead() throws Exception {
        prefs().setPreventAnswerTheCall(true);
        // Four separate ring-then-idle calls, each closed before the next, so every screen lists
        // only its own call.
        boolean[] prompt = new boolean[4];
        for (int i = 0; i < 4; i++) {
            phoneState(RINGING, "555000" + i);
            phoneState(IDLE, null);
            // 2.6 s covers the delay before the missed-call layout appears.
            ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
            CallProtectSeaweedMissedCallLayout missed = overlay(CallProtectSeaweedMissedCallLayout.class);
            assertEquals("only this call is listed after the last was closed", "1", text(missed, R.id.total_missed_calls));
            // Records whether this screen shows the contacts prompt area.
            prompt[i] = missed.findViewById(R.id.permission_area).getVisibility() == View.VISIBLE;
            missed.findViewById(R.id.close_button).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertNull(overlay(CallProtectSeaweedMissedCallLayout.class));
        }
        // The prompt shows on rounds 0 and 3, that is on the first screen and every third one
        // after it.
        assertEquals("[true, false, false, true]", Arrays.toString(prompt));
    }

    @Test
    public void answeredCallEndsWithCallEndLayoutButUnknownNumberWithNone() throws Exception {
        prefs().setPreventAnswerTheCall(true);
        Field start = CallProtectService.class.getDeclaredField("callStartMillis");
        start.setAccessible(true);
        phoneState(RINGING, "5551234");
        phoneState(OFFHOOK, "5551234");
        // Backdates the start by 3 s once off-hook, so the end of the call sees a call that
        // lasted.
        start.set(service(CallProtectService.class), System.currentTimeMillis() - 3000);
        phoneState(IDLE, null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // An answered ring ends with the call-end layout, not a missed-call one.
        assertNull(overlay(CallProtectSeaweedMissedCallLayout.class));
        overlay(CallProtectSeaweedCallEndLayout.class).findViewById(R.id.close_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(overlay(CallProtectSeaweedCallEndLayout.class));

        // An off-hook state with no number ends with no call-end layout, even with the same 3 s
        // backdate.
        phoneState(OFFHOOK, null);
        start.set(service(CallProtectService.class), System.currentTimeMillis() - 3000);
        phoneState(IDLE, null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(overlay(CallProtectSeaweedCallEndLayout.class));
    }

    @Test
    public void ringingUnlocksTheScreenOnlyWhenSetAndNoGuardShowsOverALock() throws Exception {
        prefs().setPreventAnswerTheCall(true);
        // Locks the screen through MainService first, so the ring arrives over a lock.
        deliver(new Intent("ACTION_LOCK_SCREEN_FROM_NOTIFICATION", null, app, MainService.class));
        assertTrue(LockManager.getInstance().hasCurrent());
        phoneState(RINGING, "5551234");
        proximity(0f, 600);
        // The lock stays, and no guard is shown on top of it.
        assertTrue(LockManager.getInstance().hasCurrent());
        assertNull(overlay(CallProtectLayout.class));
        phoneState(IDLE, null);

        // Sets the unlock-on-call preference by its raw key; with it on, the next ring ends the
        // lock.
        prefs().putBoolean("key_phone_calls_unlocking", true);
        phoneState(RINGING, "5551234");
        assertFalse(LockManager.getInstance().hasCurrent());
    }
}
