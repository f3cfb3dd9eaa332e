/*
 * Checks SettingsActivity's rows against PreferenceStore: each toggle flips its stored boolean,
 * and the screen-off action updates both value and summary. Delay lock on YouTube waits for usage
 * access, the unlock-method screen stores tap count and method, and a language choice restarts
 * through MainActivity. Rows are tapped by click through PreferenceScreen.onItemClick, so the
 * platform's own click path runs. Permissions, fingerprints and the system settings screen are
 * faked with Robolectric shadows, and frag and click are shared with PincodeTest.
 */
package com.quavinia.touchlock.lite.setting;

import static com.quavinia.touchlock.lite.setting.PincodeTest.idle;
import static com.quavinia.touchlock.lite.setting.PincodeTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.lock.layout.HintLayout;
import com.quavinia.touchlock.lite.widget.PreferenceUnlockMethodLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Locale;

/** The settings screen shows and stores each value; the unlock method; delay lock; language. */
public class SettingsTest extends AppTest {

    /**
     * SettingsFrag is a platform fragment, so it is looked up through getFragmentManager.
     */
    static SettingsFrag frag(SettingsActivity activity) {
        return (SettingsFrag) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /** Taps a row the way SettingsFrag.clickPreferenceItem does. */
    static Preference click(SettingsFrag frag, int key) {
        Preference pref = frag.findPreference(frag.getString(key));
        PreferenceScreen screen = frag.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref) screen.onItemClick(null, null, i, 0);
        }
        return pref;
    }

    @Test
    public void eachPreferenceShowsItsStoredValueAndStoresAChange() {
        // Parallel arrays: keys[i] is the row and stored[i] is the name it writes. All start true,
        // so one tap must leave both the box and the stored value false.
        int[] keys = {R.string.preference_key_show_unlock_hint, R.string.preference_key_vibrator,
                R.string.preference_key_keep_screen_on, R.string.preference_key_show_touch_effect,
                R.string.preference_key_hide_notification_icon, R.string.preference_key_auto_start};
        String[] stored = {"showUnlockGuide", "toggle_vibrator", "keepScreenOn", "showTouchEffect",
                "hideMainNotificationIcon", "autoStartOnBootUp"};
        for (String name : stored) store().putBoolean(name, true);
        SettingsFrag frag = frag(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) click(frag, keys[i]);
            assertFalse(stored[i], box.isChecked());
            assertFalse(stored[i], store().getBoolean(stored[i]));
        }
        Preference screenOff = frag.findPreference(frag.getString(R.string.preference_key_screen_off_action));
        // The change listener is called directly and must accept "unlock", which must then show
        // entry 1 of screen_off_action_entries as the summary.
        assertTrue(screenOff.getOnPreferenceChangeListener().onPreferenceChange(screenOff, "unlock"));
        assertEquals("unlock", store().getScreenOffAction());
        assertEquals(frag.getResources().getStringArray(R.array.screen_off_action_entries)[1], screenOff.getSummary());
        // A new screen must read the stored values back, all unchecked.
        frag = frag(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        for (int key : keys) assertFalse(((CheckBoxPreference) frag.findPreference(frag.getString(key))).isChecked());
    }

    @Test
    public void delayLockOnYoutubeIsAppliedOnceUsageAccessIsGranted() throws Exception {
        // Registers a settings activity for ACTION_USAGE_ACCESS_SETTINGS with the default
        // category, so an intent for that action finds an activity under Robolectric.
        ComponentName usageSettings = new ComponentName("com.android.settings", "com.android.settings.UsageAccess");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(usageSettings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(usageSettings, filter);
        AutoLockTest.usageAccess(false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference delay = frag(activity).findPreference(activity.getString(R.string.preference_key_delay_lock));
        String youtube = activity.getString(R.string.preference_value_delay_lock_youtube);

        // With access refused, the change is rejected and the permission dialog is started
        // instead.
        assertFalse(delay.getOnPreferenceChangeListener().onPreferenceChange(delay, youtube));
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals("action_permission_app_usage", ask.getAction());
        // Overlays are allowed before the dialog's positive button, which must put up a HintLayout
        // overlay.
        ShadowSettings.setCanDrawOverlays(true);
        BasicDialogActivity dialog = Robolectric.buildActivity(BasicDialogActivity.class, ask).setup().get();
        dialog.findViewById(R.id.positive_button).performClick();
        idle(5000);
        HintLayout hint = PincodeTest.overlay(HintLayout.class);
        hint.findViewById(R.id.btn).performClick();
        idle(5000);
        AutoLockTest.usageAccess(true);
        // Access is granted only after the hint is dismissed; the poll allows 250 rounds of 20 ms,
        // about 5 s, for the YouTube value to be stored.
        for (int i = 0; i < 250 && !youtube.equals(store().getDelayLock()); i++) { Thread.sleep(20); idle(0); }
        assertEquals(youtube, store().getDelayLock());
        // A new screen must show entry 0 of delay_lock_entries for the YouTube value.
        SettingsFrag again = frag(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertEquals(activity.getResources().getStringArray(R.array.delay_lock_entries)[0],
                again.findPreference(activity.getString(R.string.preference_key_delay_lock)).getSummary());
    }

    @Test
    public void unlockMethodScreenStoresTapCountAndMethod() {
        SettingsUnlockMethodActivity activity = Robolectric.buildActivity(SettingsUnlockMethodActivity.class).setup().get();
        PreferenceUnlockMethodLayout layout = activity.findViewById(R.id.preference_unlock_method_layout);
        // Child 1 of the layout is a group whose child 1 is the three-taps button.
        RadioButton threeTaps = (RadioButton) ((android.view.ViewGroup) layout.getChildAt(1)).getChildAt(1);
        threeTaps.performClick();
        assertEquals(3, store().getUnlockClickTimes());
        assertTrue(threeTaps.isChecked());

        // No enrolled finger: a dialog instead of the change.
        layout.getChildAt(3).performClick();
        // Robolectric reports no fingerprint hardware by default, so this tap shows a dialog and
        // the method stays quick tap.
        assertEquals("action_no_enrolled_fingerprints", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(store().isUnlockMethodQuickTap());
        assertFalse(((RadioButton) layout.getChildAt(3)).isChecked());

        FingerprintManager fingerprints = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager shadowFingerprints = Shadow.extract(fingerprints);
        // Detected hardware plus one enrolled fingerprint let the same tap switch the method.
        shadowFingerprints.setIsHardwareDetected(true);
        shadowFingerprints.setDefaultFingerprints(1);
        layout.getChildAt(3).performClick();
        assertTrue(store().isUnlockMethodFingerprint());
        assertTrue(((RadioButton) layout.getChildAt(3)).isChecked());

        layout.getChildAt(0).performClick();
        assertTrue(store().isUnlockMethodQuickTap());
        // Going back to quick tap must leave child 4 unchecked, and the settings summary must
        // begin with the quick-tap label.
        assertFalse(((CheckBox) layout.getChildAt(4)).isChecked());
        SettingsFrag frag = frag(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertTrue(frag.findPreference(frag.getString(R.string.preference_key_unlock_method_setting)).getSummary().toString()
                .startsWith(frag.getString(R.string.settings_unlock_method_quick_tap)));
    }

    @Test
    public void languageChoiceRestartsMainActivityInThatLocale() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(frag(activity), R.string.preference_key_custom_locale);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] locales = activity.getResources().getStringArray(R.array.custom_locales);
        // The dialog position for de is its index in custom_locales; if de were absent, indexOf
        // gives -1 and the asserts fail.
        int de = java.util.Arrays.asList(locales).indexOf("de");
        dialog.getListView().performItemClick(null, de, de);
        assertEquals(new Locale("de"), store().getCustomLocale());
        // Choosing a language stores it, finishes settings and starts an action_new_locale intent.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("action_new_locale", restart.getAction());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // MainActivity built from that intent must run in German and forward to settings, tagged
        // from_new_locale.
        assertEquals("de", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("from_new_locale", settings.getStringExtra("extra_from"));
    }
}
