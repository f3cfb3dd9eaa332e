/*
 * Drives each way a touch lock can start under Robolectric and checks which overlays appear and
 * what lock session is held: the foreground notification, launcher shortcuts, the float ball, the
 * screen-off event and direct service actions. Tests use shared state and helpers from
 * LockHarness: the app, the running service, preferences, delivery of queued service intents, and
 * lookup of overlays by type. The two agent overloads model the shortcut path. One reads the
 * static shortcut XML to build the intent a launcher would send, and the other runs AgentActivity
 * through its whole lifecycle before handing its action on. Time moves only when the main looper
 * is idled, so countdowns finish by idling ten seconds and double taps by idling a short gap
 * between taps.
 */
package com.quavinia.touchlock.lite.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.quavinia.touchlock.lite.AgentActivity;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.floatball.FloatBallManager;
import com.quavinia.touchlock.lite.floatball.FloatBallView;
import com.quavinia.touchlock.lite.lock.layout.CountdownLayout;
import com.quavinia.touchlock.lite.lock.layout.HideSystemBarLayoutCountdown;
import com.quavinia.touchlock.lite.lock.layout.LockScreenLayout;
import com.quavinia.touchlock.lite.lockwindow.LockWindowAccessibilityService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/** Each way of locking the screen's touches, and the countdown some of them show first. */
public class LockTest extends LockHarness {

    /** A shortcut or widget tap: AgentActivity passes its action on 300 ms after it is gone. */
    private void agent(Intent intent) {
        // The activity is taken all the way to destroy before any idling. The 300 ms idle then
        // fires the delayed hand-off, and deliverServiceIntents runs afterwards so the lock it
        // starts is visible to the assertions.
        Robolectric.buildActivity(AgentActivity.class, intent).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        deliverServiceIntents();
    }

    /** A launcher shortcut's intent, as the launcher reads it from the launcher activity's static shortcuts. */
    private void agent(String action) throws Exception {
        // getAttributeValue matches attributes by namespace URI, so android:action and the other
        // attributes are only found with this exact namespace.
        String ns = "http://schemas.android.com/apk/res/android";
        // Without GET_META_DATA, metaData would be null and the getInt below would fail.
        ActivityInfo launcher = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(launcher.metaData.getInt("android.app.shortcuts"));
        // Every tag is scanned, and only an intent element whose action equals the requested one
        // matches. The first match returns, so any later duplicates are ignored. If nothing
        // matches, the AssertionError names the action.
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if ("intent".equals(xml.getName()) && action.equals(xml.getAttributeValue(ns, "action"))) {
                // The target package and class come from the XML itself, so the test also checks
                // that the shortcut points at the right component.
                agent(new Intent(action).setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass")));
                return;
            }
        }
        throw new AssertionError("no shortcut for " + action);
    }

    private static void tap(View view) {
        // Both events share one timestamp and the point (1,1), giving a press with no duration and
        // no movement.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void mainNotificationActionLocksTheScreen() throws Exception {
        // A null intent with start id 1 makes the service post its foreground notification, whose
        // content intent is then sent as if the user tapped it.
        service.onStartCommand(null, 0, 1);
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        deliverServiceIntents();

        overlay(LockScreenLayout.class);
        assertEquals("lock_by_notification", session().getLockSource());
        assertTrue(session().isScopeScreen());
        assertEquals("unlock_method_quick_tap", session().getUnlockMethod());
    }

    @Test
    public void aNotificationLockClosesTheShadeButItsUnlockLeavesItAlone() {
        startService("ACTION_LOCK_SCREEN_FROM_NOTIFICATION");
        // The lock's first broadcast closes the shade. The list is then cleared so the loop below
        // sees only broadcasts sent by the unlock.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
        shadowOf(app).clearBroadcastIntents();
        LockUtils.unlock("unlock_by_lock_screen_layout_icon");
        deliverServiceIntents();
        assertNull(session());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(sent.getAction()));
        }
    }

    @Test
    public void screenShortcutCountsDownThenLocks() throws Exception {
        agent("ACTION_LOCK_SCREEN_FROM_SHORTCUT");
        overlay(CountdownLayout.class);
        // During the countdown the session already exists with its source, but the lock layout is
        // not shown yet.
        assertFalse(overlayTypes().contains(LockScreenLayout.class));
        assertEquals("lock_by_shortcut", session().getLockSource());

        // Ten seconds of idling is enough for the countdown to end, after which neither countdown
        // layout may remain.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        overlay(LockScreenLayout.class);
        assertFalse(overlayTypes().contains(CountdownLayout.class));
        assertFalse(overlayTypes().contains(HideSystemBarLayoutCountdown.class));
    }

    @Test
    public void immediateShortcutSkipsTheCountdownEvenWithDelayLockOn() throws Exception {
        // Even with delay lock set to apply to every lock, the immediate shortcut must go straight
        // to the lock layout.
        prefs.setDelayLock(app.getString(R.string.preference_value_delay_lock_all));
        agent("ACTION_LOCK_SCREEN_IMMEDIATELY_FROM_SHORTCUT");
        overlay(LockScreenLayout.class);
        assertFalse(overlayTypes().contains(CountdownLayout.class));
    }

    @Test
    public void keyShortcutLocksTheSoftKeysThroughAccessibility() throws Exception {
        // A resolvable accessibility settings activity is faked and this app's service is marked
        // enabled, so the key shortcut finds accessibility ready.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AccessibilitySettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), settings);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + LockWindowAccessibilityService.class.getName());
        agent("ACTION_LOCK_KEY_FROM_SHORTCUT");
        // The key lock covers only the soft keys and does not show the full-screen lock layout.
        assertTrue(session().isScopeSoftKey());
        assertFalse(overlayTypes().contains(LockScreenLayout.class));
    }

    @Test
    public void floatBallTapLocksAfterTheCountdownAndHidesTheBall() {
        // The float ball preference is switched on before showBall.
        prefs.putBoolean("toggle_float_ball_widget", true);
        FloatBallManager.getInstance(app).showBall();
        overlay(FloatBallView.class).performClick();
        // The ball click starts AgentActivity, and that started intent is fed through agent as the
        // system would launch it.
        agent(shadowOf(app).getNextStartedActivity());
        overlay(CountdownLayout.class);

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        overlay(LockScreenLayout.class);
        assertFalse(overlayTypes().contains(FloatBallView.class));
    }

    @Test
    public void draggingTheFloatBallSidewaysDoesNotLockButATapDoes() {
        prefs.putBoolean("toggle_float_ball_widget", true);
        FloatBallManager.getInstance(app).showBall();
        View ball = overlay(FloatBallView.class);
        // The layout gives the ball a 100 by 100 size so the touch coordinates fall inside it.
        ball.layout(0, 0, 100, 100);
        long now = SystemClock.uptimeMillis();
        // The drag moves 10 px sideways, from (20,20) to (30,20), over 100 ms, and must start no
        // activity.
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 30, 20, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 30, 20, 0));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity also removes the intent it returns, so the later check sees only
        // what the tap started.
        assertNull(shadowOf(app).getNextStartedActivity());
        tap(ball);
        ShadowLooper.idleMainLooper();
        assertEquals(AgentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOffLocksWhenQuickLockIsOnAndTheDisplayStaysOff() throws Exception {
        prefs.setScreenOffAction(app.getString(R.string.preference_value_screen_off_action_lock));
        // The screen receiver listens while the accessibility service is connected.
        LockWindowAccessibilityService accessibility = Robolectric.buildService(LockWindowAccessibilityService.class).create().get();
        // onServiceConnected is not public, so it is invoked by reflection to put the service into
        // its connected state.
        Method connected = LockWindowAccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(accessibility);

        // The first screen-off arrives while the display still reports its default state, which is
        // not off, so no lock may follow.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        deliverServiceIntents();
        assertNull("the display came on again before the lock", session());

        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        ((ShadowDisplay) Shadow.extract(display)).setState(Display.STATE_OFF);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        deliverServiceIntents();
        assertEquals("lock_by_screen_off_event", session().getLockSource());
        overlay(LockScreenLayout.class);
    }

    @Test
    public void lockWithoutOverlayPermissionAsksForIt() {
        // With the overlay permission denied, no session starts, no overlay is added, and the next
        // started activity carries the permission request action.
        ShadowSettings.setCanDrawOverlays(false);
        startService("ACTION_LOCK_SCREEN_FROM_NOTIFICATION");
        assertNull(session());
        assertTrue(overlays().isEmpty());
        assertEquals("action_permission_system_alert_window_marshmallow", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aSecondLockRequestLeavesTheHeldLockAlone() {
        startService("ACTION_LOCK_SCREEN_FROM_NOTIFICATION");
        // The held session and the overlay count are kept, so a second request from quick settings
        // can be shown to change neither.
        LockSession held = session();
        int shown = overlays().size();
        startService("ACTION_LOCK_SCREEN_FROM_QUICK_SETTINGS");
        assertSame(held, session());
        assertEquals(shown, overlays().size());
    }

    @Test
    public void oneTapOnTheCountdownLocksAtOnce() {
        startService("ACTION_LOCK_SCREEN_COUNTDOWN_FROM_SHORTCUT");
        tap(overlay(CountdownLayout.class));
        // After a lone tap and 500 ms of idling, the lock shows at once. Compare the next test,
        // where a second tap 100 ms later cancels instead.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        overlay(LockScreenLayout.class);
        assertFalse(overlayTypes().contains(CountdownLayout.class));
    }

    @Test
    public void quickTapsOnTheCountdownCancelTheLock() {
        startService("ACTION_LOCK_SCREEN_COUNTDOWN_FROM_SHORTCUT");
        CountdownLayout countdown = overlay(CountdownLayout.class);
        tap(countdown);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        tap(countdown);
        ShadowLooper.idleMainLooper();
        assertNull(session());
        // The message lists any overlay types left behind, so a failure shows which one remained.
        assertTrue("no overlay stays: " + overlayTypes(), overlays().isEmpty());
    }
}
