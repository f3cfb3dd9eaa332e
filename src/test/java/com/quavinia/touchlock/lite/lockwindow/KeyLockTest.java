/*
 * Checks key-only locks, where LockWindowAccessibilityService.onKeyEvent decides which key events
 * are held back, together with the overlays MainService shows for soft-key, virtual-key and screen
 * locks. The setup marks the accessibility service enabled, gives the settings intent an activity
 * and connects a real service instance. Each test then starts MainService through AgentActivity or
 * a direct intent and sends KeyEvents straight to onKeyEvent, where true means the key was
 * consumed. Portal switches in MainActivity and preference keys decide which keys are held.
 */
package com.quavinia.touchlock.lite.lockwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.quavinia.touchlock.lite.AgentActivity;
import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.event.IntHolder;
import com.quavinia.touchlock.lite.lock.event.PositionState;
import com.quavinia.touchlock.lite.lock.layout.FingerprintHintBubbleLayout;
import com.quavinia.touchlock.lite.lock.layout.HideSystemBarLayoutCountdown;
import com.quavinia.touchlock.lite.lock.layout.HideSystemBarLayoutLockScreen;
import com.quavinia.touchlock.lite.lock.layout.HideSystemBarLayoutLockVirtualKey;
import com.quavinia.touchlock.lite.lock.layout.LockScreenLayout;
import com.quavinia.touchlock.lite.lock.layout.LockSoftKeyQuickTapHintBubbleLayout;
import com.quavinia.touchlock.lite.lock.layout.LockVirtualKeyQuickTapHintSeaweedLayout;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.widget.PortalSettingItemSwitch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Locking the keys only, with LockWindowAccessibilityService filtering them. */
public class KeyLockTest extends AppTest {
    Application app;
    LockWindowAccessibilityService keys;
    PreferenceStore prefs;

    @Before
    public void accessibilityServiceOn() {
        app = RuntimeEnvironment.getApplication();
        prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + LockWindowAccessibilityService.class.getName());
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AccessibilitySettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), settings);
        keys = Robolectric.setupService(LockWindowAccessibilityService.class);
        // Called directly, since the test shares the service's package, to run the connect step a
        // bound service would get.
        keys.onServiceConnected();
    }

    /** Runs the service intent the app sent last, as the system delivers it. */
    void runSentServiceIntent() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Builds a fresh MainService for each delivered intent, unlike LockHarness, which reuses
        // one instance; the 3 s idle lets delayed overlay work finish.
        Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    void shortcut() {
        // Destroys right after setup and waits the 300 ms hand-off before delivering the queued
        // start.
        Robolectric.buildActivity(AgentActivity.class, new Intent("ACTION_LOCK_KEY_FROM_SHORTCUT")).setup().destroy();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        runSentServiceIntent();
    }

    View overlay(Class<?> type) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            // Matches the exact class only, not subclasses, and returns null instead of failing,
            // so tests can assert that an overlay is gone.
            if (view.getClass() == type) return view;
        }
        return null;
    }

    boolean key(int action, int code) {
        return keys.onKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void shortcutLocksSoftKeysUntilHomeIsTapped() {
        shortcut();
        LockSession session = LockManager.getInstance().getCurrent();
        assertTrue(session.isScopeSoftKey());
        assertEquals("lock_by_shortcut", session.getLockSource());
        assertNotNull(overlay(LockSoftKeyQuickTapHintBubbleLayout.class));

        // Back is held and volume passes. The first home release is held but starts nothing; only
        // the second home release queues a start whose data is unlock_by_home_key.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse("volume keys stay free", key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertEquals(Uri.parse("unlock_by_home_key"), shadowOf(app).peekNextStartedService().getData());
        // Delivers that unlock start; after it the lock, its hint overlay and the back-key hold
        // are all gone.
        runSentServiceIntent();

        assertNull(LockManager.getInstance().getCurrent());
        assertNull(overlay(LockSoftKeyQuickTapHintBubbleLayout.class));
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void softKeyLockWithThePortalsHomeKeySwitchOffAsksForItInstead() {
        MainActivity portal = Robolectric.buildActivity(MainActivity.class).setup().get();
        PortalSettingItemSwitch homeKeys = portal.findViewById(R.id.lock_settings_container).findViewWithTag(101);
        // The switch found by tag 101 starts checked, and one click on its action turns it off.
        assertTrue(homeKeys.getActionSwitch().isChecked());
        homeKeys.getAction().performClick();
        assertFalse(homeKeys.getActionSwitch().isChecked());

        shortcut();
        // With that switch off, the shortcut holds no lock and starts the settings prompt instead.
        assertNull(LockManager.getInstance().getCurrent());
        assertEquals("action_setting_lock_home_key_disabled", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void withANavigationBarTheShortcutHidesTheVirtualKeys() throws Exception {
        set(TouchLockCommons.class, "sNavBarExists", true);
        MainActivity portal = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((PortalSettingItemSwitch) portal.findViewById(R.id.lock_settings_container).findViewWithTag(102)).getAction().performClick();
        shortcut();
        assertTrue(LockManager.getInstance().getCurrent().isScopeVirtualKey());
        assertNotNull(overlay(LockVirtualKeyQuickTapHintSeaweedLayout.class));
        // The virtual-key bar overlay asks the system to hide the navigation bar.
        assertTrue((overlay(HideSystemBarLayoutLockVirtualKey.class).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertTrue("volume keys locked by the portal's switch", key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void screenLocksHideTheSystemBarsUntilUnlocked() throws Exception {
        set(TouchLockCommons.class, "sNavBarExists", true);
        // A direct countdown action, with no AgentActivity hand-off.
        Robolectric.buildService(MainService.class, new Intent("ACTION_LOCK_SCREEN_COUNTDOWN_FROM_SHORTCUT")).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        View bar = overlay(HideSystemBarLayoutCountdown.class);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Both navigation and status bars must be hidden while the countdown shows.
        assertEquals(hidden, bar.getSystemUiVisibility() & hidden);
        // 15 s outlasts the countdown; its bar layer goes and the lock screen's own bar layer
        // replaces it.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNull("gone with the countdown", overlay(HideSystemBarLayoutCountdown.class));
        assertNotNull(overlay(LockScreenLayout.class));
        bar = overlay(HideSystemBarLayoutLockScreen.class);
        assertEquals(hidden, bar.getSystemUiVisibility() & hidden);
        bar.setSystemUiVisibility(0); // the user pulls the bars back
        ((View.OnSystemUiVisibilityChangeListener) bar).onSystemUiVisibilityChange(0);
        // Within 200 ms the layer has set the hide-navigation flag again.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue((bar.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        // Resetting the lock removes every overlay the service added.
        MainService.resetLock();
        ShadowLooper.idleMainLooper();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().isEmpty());
    }

    @Test
    public void fingerprintKeyLockShowsTheFingerprintHint() {
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware present and one enrolled fingerprint, together with the fingerprint preference,
        // make the shortcut choose fingerprint unlock.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        prefs.setUnlockMethodFingerprint();
        shortcut();
        assertEquals("unlock_method_fingerprint", LockManager.getInstance().getCurrent().getUnlockMethod());
        assertNotNull(overlay(FingerprintHintBubbleLayout.class));
    }

    public static class KeyCounter {
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void onEvent(IntHolder key) {
            codes.add(key.value);
        }
    }

    @Test
    public void duringAScreenLockKeysGoToTheLockScreenAndFollowTheKeySwitches() {
        KeyCounter counter = new KeyCounter();
        EventBus.getDefault().register(counter);
        Robolectric.buildService(MainService.class, new Intent("ACTION_LOCK_SCREEN_FROM_NOTIFICATION")).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(LockManager.getInstance().getCurrent().isScopeScreen());

        // During a screen lock, volume up passes while the back release is held and passed on as
        // an event.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The event is delivered on the worker handler's looper, so that looper is idled before
        // the recorded codes are checked.
        shadowOf(MainApplication.getInstance().getWorkerHandler().getLooper()).idle();
        assertEquals(List.of(KeyEvent.KEYCODE_BACK), counter.codes);

        prefs.putBoolean("lockVolumeKeys", true);
        prefs.putBoolean("toggle_lock_home_key", false);
        // Posted after both preference changes, and only then are keys checked: volume is now held
        // and back passes.
        EventBus.getDefault().post(new PositionState());
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        prefs.putBoolean("toggle_skip_extrnal_controllers", true);
        // Turning on toggle_skip_extrnal_controllers lets volume through again, with no event
        // posted.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    }
}
