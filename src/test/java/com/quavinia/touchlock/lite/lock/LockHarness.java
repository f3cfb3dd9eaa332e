/*
 * Gives lock tests a started MainService with the overlay permission granted, plus helpers that
 * read what the service put on the screen. The setup runs before each test. deliverServiceIntents
 * drains the service starts the app queued and feeds them to that same service instance, idling
 * the main looper after each one so that posted work runs. The overlay helpers read the views that
 * Robolectric's window manager shadow holds, and session() reads LockManager's current lock, so
 * tests can assert on both.
 */
package com.quavinia.touchlock.lite.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The running MainService with the overlay permission granted, and the overlays on the screen. */
abstract class LockHarness extends AppTest {
    Application app;
    PreferenceStore prefs;
    MainService service;

    @Before
    public void serviceWithOverlayPermission() {
        app = RuntimeEnvironment.getApplication();
        prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        // Granted before the service is built, so create() and every later command already see the
        // permission.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(MainService.class).create().get();
    }

    /** Runs the service intents the app started since, as the system would. */
    void deliverServiceIntents() {
        // Drains Robolectric's queue of started services until it is empty; a delivered command
        // that starts another service adds to the same queue, and this loop picks that start up
        // too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    void startService(String action) {
        service.onStartCommand(new Intent(action, null, app, MainService.class), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    List<View> overlays() {
        // These are the views added through the window manager and not yet removed, so a removed
        // overlay drops out of the list.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    List<Class<?>> overlayTypes() {
        List<Class<?>> types = new ArrayList<>();
        for (View view : overlays()) types.add(view.getClass());
        return types;
    }

    <T extends View> T overlay(Class<T> type) {
        // isInstance also matches subclasses; the first match wins, and a miss fails with the
        // shown classes so the test output tells what was on screen instead.
        for (View view : overlays()) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError(type.getSimpleName() + " not shown: " + overlayTypes());
    }

    LockSession session() {
        // Null when no lock is held, which tests assert directly.
        return LockManager.getInstance().getCurrent();
    }
}
