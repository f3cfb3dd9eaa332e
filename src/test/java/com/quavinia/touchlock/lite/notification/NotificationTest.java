/*
 * Robolectric tests that drive MainService with intents and read back what the NotificationManager
 * shadow holds under id 5000, the main notification, and 5201, the hints and permission requests.
 * Each test starts with overlay drawing allowed and the shared PreferenceStore at hand. The
 * helpers start the service and drain the main looper, and they replay whatever intent the last
 * step sent to a service. A lock of any length is faked by rewriting the session's private start
 * time. Pending intents are fired with send() or a click, and their target is then popped from the
 * application shadow, so each step must finish before the next intent is queued. The last test
 * calls PermissionNotifier.checkNotification directly.
 */
package com.quavinia.touchlock.lite.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lock.layout.LockScreenLayout;
import com.quavinia.touchlock.lite.pages.BasePageLayout;
import com.quavinia.touchlock.lite.setting.SettingsActivity;
import com.quavinia.touchlock.lite.setting.SettingsUnlockMethodActivity;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The main service's notification with its actions, the unlock hint, YouTube countdown and permission notifications. */
public class NotificationTest extends AppTest {
    Application app;
    NotificationManager manager;
    PreferenceStore prefs;

    @Before
    public void overlayAllowed() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        // The same store the app reads its switches from, so a put here changes what the code
        // under test decides.
        prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        // The lock tests add a LockScreenLayout to the WindowManager, so overlay drawing is
        // granted before any test runs.
        ShadowSettings.setCanDrawOverlays(true);
    }

    MainService startService(Intent intent) {
        // create() and one startCommand with start id 1 run onStartCommand once with the given
        // intent. Idling the main looper then runs the posted work, so notifications exist before
        // the asserts read them.
        MainService service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** A view of the notification's layout, as the shade shows it. */
    View button(Notification notification, int id) {
        // The RemoteViews are inflated into a throwaway FrameLayout parent. This gives real views
        // whose visibility can be checked and whose performClick fires the button's pending
        // intent.
        return notification.contentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    void runSentServiceIntent() {
        // Pops the oldest intent sent to a service and runs it through a fresh MainService. A
        // notification click or an unlock only takes effect once this runs, so it must follow the
        // step that sent the intent.
        startService(shadowOf(app).getNextStartedService());
    }

    static void setAccessibilitySettingsPage() {
        // Makes ACTION_ACCESSIBILITY_SETTINGS resolve to an activity, which the key-button and
        // permission-notification paths need before they will act.
        ResolveInfo page = new ResolveInfo();
        page.activityInfo = new ActivityInfo();
        page.activityInfo.packageName = "com.android.settings";
        page.activityInfo.name = "AccessibilitySettings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), page);
    }

    /** Locks from the main notification, lets the lock last the given time and unlocks by a tap. */
    void lockAndUnlockAfter(long seconds) throws Exception {
        startService(new Intent("ACTION_LOCK_SCREEN_FROM_NOTIFICATION"));
        LockSession session = LockManager.getInstance().getCurrent();
        // Reflection depends on the private field keeping the name lockStartTime.
        Field start = LockSession.class.getDeclaredField("lockStartTime");
        start.setAccessible(true);
        // Moves the start back by seconds times 1000 ms. For example, 61 gives 61000 ms earlier,
        // so the unlock sees a 61-second lock without any waiting.
        start.set(session, System.currentTimeMillis() - seconds * 1000);
        // The unlock sends an intent to the service. runSentServiceIntent runs it, and the
        // one-second idle lets delayed posts, such as the hint, happen.
        LockUtils.unlock("unlock_by_lock_screen_layout_icon");
        runSentServiceIntent();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void theServicesNotificationLocksTheScreenFromItsBodyAndItsButton() throws Exception {
        MainService service = startService(new Intent("ACTION_REFRESH"));
        // ACTION_REFRESH puts the service in the foreground under id 5000, the same id the manager
        // shadow is read with below.
        assertEquals(5000, shadowOf(service).getLastForegroundNotificationId());
        Notification main = shadowOf(manager).getNotification(5000);
        assertEquals("channel_id_main_notification", main.getChannelId());
        assertEquals(app.getString(R.string.notification_content_tap_to_lock), main.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No accessibility service is enabled in this test, so the key-lock button stays GONE. The
        // next test enables one and expects it VISIBLE.
        assertEquals(View.GONE, button(main, R.id.lock_button).getVisibility());

        // The body's pending intent only queues a service intent; nothing locks until
        // runSentServiceIntent replays it.
        main.contentIntent.send();
        runSentServiceIntent();
        assertEquals("lock_by_notification", LockManager.getInstance().getCurrent().getLockSource());
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()
                .stream().anyMatch(view -> view instanceof LockScreenLayout));
        // Ends the first lock so the lock from the button starts from a free state.
        MainService.resetLock();

        button(main, R.id.lock_screen).performClick();
        runSentServiceIntent();
        LockSession session = LockManager.getInstance().getCurrent();
        assertEquals("lock_by_notification_icon", session.getLockSource());
        assertTrue(session.isScopeScreen());
    }

    @Test
    public void theKeyButtonShowsWhereKeysCanBeLockedAndLocksThem() {
        setAccessibilitySettingsPage();
        // The value is a flattened component name: the package, a slash, then the service class.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.quavinia.touchlock.lite.lockwindow.LockWindowAccessibilityService");
        startService(new Intent("ACTION_REFRESH"));
        Notification main = shadowOf(manager).getNotification(5000);
        assertEquals(View.VISIBLE, button(main, R.id.lock_button).getVisibility());
        button(main, R.id.lock_button).performClick();
        runSentServiceIntent();
        LockSession session = LockManager.getInstance().getCurrent();
        assertEquals("lock_by_notification_icon", session.getLockSource());
        assertTrue(session.isScopeSoftKey());
    }

    @Test
    public void theMainNotificationFollowsItsSwitchesAndTheLock() {
        // refreshMainNotification alone does not post; only showMainNotification does.
        NotificationHelper.refreshMainNotification();
        assertNull("not posted before the portal enables it", shadowOf(manager).getNotification(5000));

        // With this switch on, the notification moves to the hidden channel at minimum priority,
        // and the channel itself is created with IMPORTANCE_MIN.
        prefs.putBoolean("hideMainNotificationIcon", true);
        NotificationHelper.showMainNotification(false);
        Notification hidden = shadowOf(manager).getNotification(5000);
        assertEquals("channel_id_main_notification_hidden", hidden.getChannelId());
        assertEquals(Notification.PRIORITY_MIN, hidden.priority);
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel(hidden.getChannelId()).getImportance());

        NotificationHelper.cancelMainNotification();
        // A notification lock is claimed directly, without the service, so that show and refresh
        // are tried while a lock is held.
        LockManager.getInstance().tryClaim(LockSession.notificationLock("lock_scope_screen"));
        NotificationHelper.showMainNotification(false);
        NotificationHelper.refreshMainNotification();
        assertNull("nothing is posted while locked", shadowOf(manager).getNotification(5000));
    }

    @Test
    public void aLongQuickTapLockEndsWithTheUnlockHintThatOpensTheUnlockMethod() throws Exception {
        prefs.putBoolean("forceToShowUnlockGuide", false); // past the first, guided lock
        // A 61-second lock, with the unlock guide already seen, posts the unlock hint under 5201
        // on the general notifications channel.
        lockAndUnlockAfter(61);
        Notification hint = shadowOf(manager).getNotification(5201);
        assertEquals(app.getString(R.string.notification_setting_unlock_title), hint.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("channel_id_notifications", hint.getChannelId());

        hint.contentIntent.send();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Setting up SettingsActivity with the hint's intent is what forwards it to
        // SettingsUnlockMethodActivity.
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        assertEquals(SettingsUnlockMethodActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Cancelled first, so a null below means nothing new was posted rather than the old hint
        // still showing.
        manager.cancel(5201);
        lockAndUnlockAfter(61);
        assertNull("shown once", shadowOf(manager).getNotification(5201));
    }

    @Test
    public void shortLocksInYouTubeEndWithTheCountdownHint() throws Exception {
        // Usage access is allowed and a foreground event one second old is added, so the app sees
        // that package as the one in front when the lock starts.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.google.android.youtube", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        prefs.putBoolean("forceToShowUnlockGuide", false);
        // With the counter preset to 2, one further 2-second lock is enough to post the countdown
        // hint.
        prefs.putLong("lockedTimesLessThanThreeSecondsInYouTube", 2);
        lockAndUnlockAfter(2);
        Notification hint = shadowOf(manager).getNotification(5201);
        assertEquals(app.getString(R.string.notification_setting_youtube_countdown_title), hint.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        hint.contentIntent.send();
        // The tap's target is told where it came from through extra_from.
        assertEquals("from_youtube_countdown_notification", shadowOf(app).getNextStartedActivity().getStringExtra("extra_from"));
    }

    @Test
    public void aMissingAccessibilityServiceIsAskedForOnceByNotification() throws Exception {
        setAccessibilitySettingsPage();
        prefs.putBoolean("forceToShowUnlockGuide", false);
        // The settings page resolves but the app's accessibility service is not enabled, so a
        // short lock ends with the permission request under 5201.
        lockAndUnlockAfter(2);
        Notification permission = shadowOf(manager).getNotification(5201);
        assertEquals(app.getString(R.string.notification_permission_accessibility_title_1), permission.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        permission.contentIntent.send();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("action_grant_permission_start_accessibility", page.getAction());
        // The data Uri marks which permission page to open; MainActivity then shows page 2, the
        // accessibility page.
        assertEquals(Uri.parse("permissionD"), page.getData());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, page).setup().get();
        assertEquals(2, ((BasePageLayout) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0)).getPage());

        manager.cancel(5201);
        prefs.putBoolean("showLockSoftKeyDialog", false); // the lock's one-time key-lock dialog was seen
        lockAndUnlockAfter(2);
        // After the cancel, a second lock posts nothing, so the request is made only once.
        assertNull(shadowOf(manager).getNotification(5201));
    }

    @Test
    public void permissionNotificationsComeInTheirOrder() {
        // Each step marks the letter just returned by incrementing its permissionNotification_
        // counter, and that is what moves the result on. With the same flags the sequence is A,
        // then B, then none.
        assertEquals("none", PermissionNotifier.checkNotification(prefs, null, null, false, false, false, false));
        assertEquals("A", PermissionNotifier.checkNotification(prefs, null, null, true, false, true, false));
        prefs.incrementLong("permissionNotification_A");
        assertEquals("B", PermissionNotifier.checkNotification(prefs, null, null, true, false, true, false));
        prefs.incrementLong("permissionNotification_B");
        assertEquals("none", PermissionNotifier.checkNotification(prefs, null, null, true, false, true, false));
        // Two differing strings with the last flag set give C. When the two strings are equal, the
        // same flags give none.
        assertEquals("C", PermissionNotifier.checkNotification(prefs, "a.b", "c.d", true, false, true, true));
        assertEquals("none", PermissionNotifier.checkNotification(prefs, "a.b", "a.b", true, false, true, true));
        // Setting the second flag switches to another sequence: E, then F once E is counted.
        assertEquals("E", PermissionNotifier.checkNotification(prefs, null, null, true, true, true, false));
        prefs.incrementLong("permissionNotification_E");
        assertEquals("F", PermissionNotifier.checkNotification(prefs, null, null, true, true, true, false));
    }
}
