/*
 * Walks the pincode through its screens with Robolectric. The unlock-method screen asks for a
 * pincode, SettingsSetupPincodeActivity takes it twice, and SettingsSecurityQuestionActivity saves
 * a question and answer; only then is the code stored, and the lock overlay takes keypad taps.
 * Results are handed between activities with receiveResult, and service intents are read from the
 * shadow application and fed back with startCommand, because Robolectric routes neither. The
 * static helpers are shared with AutoLockTest and SettingsTest, and all read the one
 * PreferenceStore held by RemoteConfigManager.
 */
package com.quavinia.touchlock.lite.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lock.layout.LockScreenLayout;
import com.quavinia.touchlock.lite.lock.layout.UnlockPincodeLayout;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.widget.PreferenceUnlockMethodLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** A pincode set up in settings unlocks the lock; recovery through the security question. */
public class PincodeTest extends AppTest {

    /**
     * Indexed by digit value, so KEYS[3] is keypad_3.
     */
    static final int[] KEYS = {R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4,
            R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9};

    /**
     * Each character c presses KEYS[c - '0']; anything other than '0' to '9' indexes outside the
     * array and throws. Pass a decor view or an overlay so the key ids are found anywhere inside
     * it.
     */
    static void type(View root, String digits) {
        for (char c : digits.toCharArray()) {
            root.findViewById(KEYS[c - '0']).performClick();
        }
    }

    /**
     * Runs main-looper tasks due within ms from now and moves the clock on; idle(0) runs only what
     * is already due. The tests idle after each entry so that posted steps run.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * The store held by the RemoteConfigManager singleton; every test in these files seeds and
     * reads this same instance.
     */
    static PreferenceStore store() {
        return RemoteConfigManager.getInstance().getPreferenceStore();
    }

    /**
     * Returns the first view of the class among those the window manager holds, or null; the tests
     * read null as meaning that overlay has been removed.
     */
    static <T extends View> T overlay(Class<T> type) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) return type.cast(view);
        }
        return null;
    }

    /**
     * Seeds what the setup screens would store: code 1234, question 1, answer Rex, and the
     * quick-tap pincode toggle on.
     */
    static void storeProfile() {
        store().setPincode("1234");
        store().setSecurityQuestionIndex(1);
        store().setSecurityAnswer("Rex");
        store().putBoolean("toggle_pincode_quick_tap", true);
    }

    /**
     * Pops started-service intents until one has ACTION_UNLOCK, dropping the others along the way;
     * returns null once the queue is empty.
     */
    static Intent nextUnlock() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !"ACTION_UNLOCK".equals(intent.getAction()));
        return intent;
    }

    @Test
    public void pincodeSetUpInSettingsUnlocksTheLockAndRefusesAWrongCode() {
        // The pincode toggle of quick tap asks to create a pincode first.
        SettingsUnlockMethodActivity methods = Robolectric.buildActivity(SettingsUnlockMethodActivity.class).setup().get();
        // Child 2 of the method layout is the toggle named in the comment above; the dialog it
        // starts is answered OK by hand.
        PreferenceUnlockMethodLayout layout = methods.findViewById(R.id.preference_unlock_method_layout);
        layout.getChildAt(2).performClick();
        ShadowActivity shadowMethods = shadowOf(methods);
        ShadowActivity.IntentForResult dialog = shadowMethods.getNextStartedActivityForResult();
        assertEquals("action_setup_pincode", dialog.intent.getAction());
        shadowMethods.receiveResult(dialog.intent, Activity.RESULT_OK, null);

        // After that OK, the methods screen starts the setup screen for a result, and the setup
        // screen is built from that intent.
        ShadowActivity.IntentForResult setupIntent = shadowMethods.getNextStartedActivityForResult();
        SettingsSetupPincodeActivity setup = Robolectric.buildActivity(SettingsSetupPincodeActivity.class, setupIntent.intent).setup().get();
        View keys = setup.getWindow().getDecorView();
        // A confirmation that differs starts the setup over from the first entry.
        type(keys, "1234");
        // The pause between entries lets the screen switch from the first entry to its
        // confirmation.
        idle(200);
        type(keys, "4321");
        idle(1500);
        // A mismatch must start no question screen and must put the setup message back.
        assertNull(shadowOf(setup).getNextStartedActivityForResult());
        assertEquals(setup.getString(R.string.pincode_message_setup), ((TextView) setup.findViewById(R.id.message)).getText().toString());
        type(keys, "1234");
        idle(200);
        type(keys, "1234");
        idle(200);
        ShadowActivity.IntentForResult questionIntent = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(SettingsSecurityQuestionActivity.class.getName(), questionIntent.intent.getComponent().getClassName());
        // The code is held by the setup screen and is not stored until the question is saved.
        assertEquals("", store().getPincode());

        SettingsSecurityQuestionActivity question = Robolectric.buildActivity(SettingsSecurityQuestionActivity.class, questionIntent.intent).setup().get();
        ((Spinner) question.findViewById(R.id.questions)).setSelection(2);
        // The spinner was set to position 2, yet question index 1 is asserted later, one less than
        // the position. Idling here delivers the selection before the answer is typed.
        idle(0);
        ((EditText) question.findViewById(R.id.answer)).setText("Rex");
        question.findViewById(R.id.btn).performClick();
        // The question screen's OK is handed to setup, and setup's OK to the methods screen, by
        // hand.
        assertEquals(Activity.RESULT_OK, shadowOf(question).getResultCode());

        shadowOf(setup).receiveResult(questionIntent.intent, Activity.RESULT_OK, null);
        assertTrue(setup.isFinishing());
        shadowMethods.receiveResult(setupIntent.intent, Activity.RESULT_OK, null);

        assertEquals("1234", store().getPincode());
        assertEquals(1, store().getSecurityQuestionIndex());
        assertTrue(store().getBoolean("toggle_pincode_quick_tap"));

        ShadowSettings.setCanDrawOverlays(true);
        // The service gets the shortcut's lock intent with start id 1; the same controller takes
        // start id 2 for the unlock later.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class,
                new Intent("ACTION_LOCK_SCREEN_IMMEDIATELY_FROM_SHORTCUT")).create().startCommand(0, 1);
        idle(1000);
        LockScreenLayout lock = overlay(LockScreenLayout.class);
        assertNotNull(lock);
        View icon = lock.findViewById(R.id.quick_tap_container);
        // Taps as many times as the stored click count, so the test holds whatever that setting
        // is.
        for (int i = 0; i < store().getUnlockClickTimes(); i++) icon.performClick();
        idle(0);
        UnlockPincodeLayout pincode = overlay(UnlockPincodeLayout.class);
        assertNotNull(pincode);

        type(pincode, "0000");
        idle(500);
        assertNotNull(LockManager.getInstance().getCurrent());
        assertNotNull(overlay(UnlockPincodeLayout.class));

        type(pincode, "1234");
        idle(0);
        assertNull(overlay(UnlockPincodeLayout.class));
        // The right code removes the overlay and asks MainService to unlock through an
        // ACTION_UNLOCK intent, which the test delivers itself. LockManager drops the current lock
        // only after that intent is handled.
        Intent unlock = nextUnlock();
        assertNotNull(unlock);
        service.withIntent(unlock).startCommand(0, 2);
        idle(1000);
        assertNull(LockManager.getInstance().getCurrent());
    }

    @Test
    public void threeWrongCodesStartTheCountdownAndTheSecurityAnswerUnlocks() {
        storeProfile();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(MainService.class, new Intent("ACTION_LOCK_SCREEN_IMMEDIATELY_FROM_SHORTCUT")).create().startCommand(0, 1);
        idle(1000);
        // Calls the unlock path with the icon's source tag; the call must succeed and, with the
        // toggle on, put up the pincode overlay.
        assertTrue(LockUtils.unlock("unlock_by_lock_screen_layout_icon"));
        UnlockPincodeLayout pincode = overlay(UnlockPincodeLayout.class);
        // Three wrong codes, 500 ms apart, must show the countdown and leave the lock with time
        // remaining.
        for (int i = 0; i < 3; i++) {
            type(pincode, "4321");
            idle(500);
        }
        ViewGroup countdown = pincode.findViewById(R.id.incorrect_pincode_countdown);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(LockManager.getInstance().getCurrent().getRemainingTimeout() > 0);

        // The countdown's second child opens the recovery panel.
        countdown.getChildAt(1).performClick();
        View recovery = pincode.findViewById(R.id.recovery);
        assertEquals(View.VISIBLE, recovery.getVisibility());
        EditText answer = recovery.findViewById(R.id.answer);
        // The answer check is case-sensitive: rex is refused and the overlay stays, while Rex
        // removes the overlay and starts an unlock.
        answer.setText("rex");
        recovery.findViewById(R.id.btn).performClick();
        assertNotNull(overlay(UnlockPincodeLayout.class));
        answer.setText("Rex");
        recovery.findViewById(R.id.btn).performClick();
        assertNull(overlay(UnlockPincodeLayout.class));
        assertNotNull(nextUnlock());
    }

    @Test
    public void settingsAskTheCodeOrTheSecurityAnswerBeforeTheUnlockMethodScreen() {
        storeProfile();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsTest.click(SettingsTest.frag(settings), R.string.preference_key_unlock_method_setting);
        ShadowActivity.IntentForResult check = shadowOf(settings).getNextStartedActivityForResult();
        // 7500 is the request code the settings screen must use for the code check.
        assertEquals(7500, check.requestCode);

        SettingsCheckPincodeActivity activity = Robolectric.buildActivity(SettingsCheckPincodeActivity.class, check.intent).setup().get();
        // A wrong code keeps the check open; the recovery button then brings up the answer field.
        type(activity.getWindow().getDecorView(), "9999");
        idle(500);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.recovery_btn).performClick();
        ((EditText) activity.findViewById(R.id.answer)).setText("Rex");
        activity.findViewById(R.id.btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // Settings opens the unlock-method screen only after the check's OK is passed back.
        shadowOf(settings).receiveResult(check.intent, Activity.RESULT_OK, null);
        assertEquals(SettingsUnlockMethodActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCodeConfirmedBeforeTheSetupScreenIsRecreatedIsStoredWhenTheQuestionIsSaved() {
        ActivityController<SettingsSetupPincodeActivity> controller =
                Robolectric.buildActivity(SettingsSetupPincodeActivity.class).setup();
        type(controller.get().getWindow().getDecorView(), "1234");
        idle(200);
        type(controller.get().getWindow().getDecorView(), "1234");
        idle(200);
        Intent question = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        // The activity is replaced after the question screen was started, so the new instance gets
        // the result. It must still hold the confirmed code in order to store it.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(question, Activity.RESULT_OK, null);
        assertEquals("1234", store().getPincode());
    }
}
