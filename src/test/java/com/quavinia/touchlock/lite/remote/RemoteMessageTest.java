/*
 * Tests that feed push data through RemoteMessageService and RemoteMessageHandler, and commands
 * through AgentActivity. What comes out is read as the next started activity or a notification in
 * the manager shadow. Remote-config values are set as defaults through remote(), and every key
 * touched is written over again after each test. Message ids must be ten digits and newer than the
 * last one handled, and a handled id is spent. Notifications are polled for, and a topic
 * subscription is detected from the FirebaseMessaging log tag.
 */
package com.quavinia.touchlock.lite.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.quavinia.touchlock.lite.AgentActivity;
import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.dialog.ImageDialogActivity;
import com.quavinia.touchlock.lite.remote.message.RemoteMessageHandler;
import com.quavinia.touchlock.lite.remote.message.RemoteMessageService;
import com.quavinia.touchlock.lite.setting.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashMap;
import java.util.Map;

/** Remote messages, the remote commands of AgentActivity and the messages' rules. */
public class RemoteMessageTest extends AppTest {
    /**
     * A dialog config template whose %s is the image. It is filled with "img" for the image dialog
     * and left blank for the basic link dialog.
     */
    static final String DIALOG = "{\"title\":\"T\",\"titleColor\":\"BLUE\",\"image\":\"%s\","
            + "\"positiveBtn\":\"Go\",\"positiveBtnColor\":\"GREEN\",\"positiveBtnWeight\":\"1\"}";
    private final Map<String, Object> remote = new HashMap<>();

    /** Sets a value as a remote-config fetch would; it is emptied again after the test. */
    protected void remote(String key, String value) {
        remote.put(key, value);
        // The whole map is passed each time, so earlier keys from the same test keep their values.
        RemoteConfigManager.getInstance().getRemoteConfig().setDefaultsAsync(remote);
    }

    @After
    public void clearRemote() {
        // Keys are written over rather than removed, so the next setDefaultsAsync replaces what
        // this test set.
        for (String key : remote.keySet()) remote.put(key, "");
        RemoteConfigManager.getInstance().getRemoteConfig().setDefaultsAsync(remote);
    }

    static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Pairs are read as key then value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    static Intent nextStarted() {
        // Robolectric returns null when no start is queued, which several asserts rely on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent runAgent(Intent intent) {
        // Only create() is run. AgentActivity acts and finishes within it, so the intent it
        // started is already queued.
        AgentActivity agent = Robolectric.buildActivity(AgentActivity.class, intent).create().get();
        assertTrue(agent.isFinishing());
        return nextStarted();
    }

    static Notification awaitNotification(int id) throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 times at 50 ms, about five seconds, and returns null if nothing is
        // posted under the id.
        for (int i = 0; i < 100; i++) {
            Notification n = shadowOf(manager).getNotification(id);
            if (n != null) return n;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void pushShowsNotificationWhoseTapOpensSettingsOnce() throws Exception {
        RemoteMessageService service = Robolectric.setupService(RemoteMessageService.class);
        // on_going and high_priority are accepted as "true" and "TRUE" alike, which gives the
        // ongoing flag and PRIORITY_MAX. The notification is posted under the message id.
        Map<String, String> push = data("id", "1700000001", "action", "touchlock://launch/settings",
                "title", "New", "subtitle", "Look", "on_going", "true", "high_priority", "TRUE");
        service.onMessageReceived(new RemoteMessage(push));

        Notification n = awaitNotification(1700000001);
        assertNotNull(n);
        assertEquals("New", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.PRIORITY_MAX, n.priority);
        // The content intent is not sent; its saved intent is run through AgentActivity directly.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("ACTION_REMOTE_MESSAGE_COMMAND", tap.getAction());
        Intent started = runAgent(tap);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("from_push_notification", started.getStringExtra("extra_from"));
        // the id is now spent
        assertFalse(RemoteMessageHandler.getInstance().handleRemoteMessage(service, new RemoteMessage(push)));
    }

    @Test
    public void pushDataInTheLaunchIntentIsHandledByMainActivity() {
        ShadowSettings.setCanDrawOverlays(true);
        // Push data delivered as launch extras, as when a tap opens the app from the tray.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("id", "1700000002")
                .putExtra("action", "touchlock://launch/settings");
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent started;
        do {
            // Other starts are skipped until AgentActivity's. If none comes, started is null and
            // the action check fails with an exception.
            started = nextStarted();
        } while (started != null && !AgentActivity.class.getName().equals(started.getComponent().getClassName()));
        assertEquals("ACTION_REMOTE_MESSAGE_COMMAND", started.getAction());
        assertEquals(SettingsActivity.class.getName(), runAgent(started).getComponent().getClassName());
    }

    @Test
    public void agentCommandsOpenTheirPages() {
        // Each case is a launch command, the activity it should open and the action it should
        // carry. mainpage carries no action.
        Object[][] cases = {
                {"touchlock://launch/mainpage", MainActivity.class, null},
                {"touchlock://launch/purchase", MainActivity.class, "action_page_purchase"},
                {"touchlock://launch/portal", MainActivity.class, "action_page_portal"}};
        for (Object[] c : cases) {
            Intent started = runAgent(new Intent("ACTION_REMOTE_MESSAGE_COMMAND", Uri.parse((String) c[0])));
            assertEquals(((Class<?>) c[1]).getName(), started.getComponent().getClassName());
            assertEquals(c[2], started.getAction());
        }
        Uri link = Uri.parse("https://example.com/news");
        // The system-browser command becomes an ACTION_VIEW on the same Uri; the custom-tab
        // command keeps the Uri as its data.
        Intent browser = runAgent(new Intent("ACTION_REMOTE_MESSAGE_OPEN_LINK_SYSTEM_BROWSER", link));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getData());
        Intent tab = runAgent(new Intent("ACTION_REMOTE_MESSAGE_OPEN_LINK_CUSTOM_TABS", link));
        assertEquals(link, tab.getData());
    }

    @Test
    public void myVideosShowsNoticeOrTheConfiguredDialog() {
        // With no myVideosDialogs config, the command shows the notice dialog.
        Intent notice = runAgent(new Intent("ACTION_PROCESS_NOTIFICATION_MY_VIDEOS"));
        assertEquals("action_my_videos_dialog_notice", notice.getAction());

        // A config under queen_not_installed turns the same command into an image dialog with the
        // store action.
        remote("myVideosDialogs", "{\"queen_not_installed\":" + String.format(DIALOG, "img") + "}");
        Intent play = runAgent(new Intent("ACTION_PROCESS_NOTIFICATION_MY_VIDEOS"));
        assertEquals(ImageDialogActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("action_my_videos_dialog_google_play", play.getAction());
        ImageDialogActivity dialog = Robolectric.buildActivity(ImageDialogActivity.class, play).setup().get();
        dialog.findViewById(com.quavinia.touchlock.lite.R.id.positive_button).performClick();
        // The positive button opens the store page the test asserts, then the dialog finishes.
        assertEquals("market://details?id=com.quavinia.castle", nextStarted().getDataString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void notificationRemoteMessageOpensLinkDirectlyOnce() {
        // viewer "system" sends the link to the system browser directly, with no icon shown first.
        remote("notificationRemoteMessage", "{\"id\":\"1700000002\",\"action\":\"https://example.com/a?lang=\","
                + "\"title\":\"T\",\"viewer\":\"system\"}");
        Intent open = runAgent(new Intent("ACTION_PROCESS_NOTIFICATION_REMOTE_MESSAGE"));
        assertEquals("ACTION_REMOTE_MESSAGE_OPEN_LINK_SYSTEM_BROWSER", open.getAction());
        // The lang parameter, blank in the config, is given a value on the way.
        assertTrue(open.getData().getQueryParameter("lang").length() > 0);
        assertEquals(-1L, RemoteConfigManager.getInstance().getPreferenceStore()
                .getLong("lastNotificationRemoteMessageIconDisplay"));
        // The same config run again starts nothing, because its id is spent.
        assertNull(runAgent(new Intent("ACTION_PROCESS_NOTIFICATION_REMOTE_MESSAGE")));
    }

    @Test
    public void messagesFailingTheRulesAreRefused() {
        RemoteMessageHandler handler = RemoteMessageHandler.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        // ids must be ten digits and newer than the last one
        assertFalse(handler.handleChecked(app, data("id", "17", "action", "touchlock://launch/portal")));
        assertTrue(handler.handleChecked(app, data("id", "1700000005", "action", "touchlock://launch/portal")));
        // Pops the portal start so that the null check further down sees only what the refused
        // messages would start.
        nextStarted();
        assertFalse(handler.handleChecked(app, data("id", "1700000004", "action", "touchlock://launch/portal")));
        // conditions, unknown schemes and a broken link dialog
        assertFalse(handler.handleWithoutCheck(app, data("id", "1", "action", "touchlock://launch/portal",
                "conditions", "{\"lock\":3}")));
        assertFalse(handler.handleWithoutCheck(app, data("id", "1", "action", "market://x")));
        assertFalse(handler.handleWithoutCheck(app, data("id", "1", "action", "https://e.com", "link_dialog", "{}")));
        assertNull(nextStarted());
        // a link with a dialog config opens the dialog instead of the browser
        assertTrue(handler.handleWithoutCheck(app, data("id", "1", "action", "https://e.com",
                "link_dialog", String.format(DIALOG, ""))));
        Intent dialog = nextStarted();
        assertEquals(BasicDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("action_remote_messaging_link", dialog.getAction());
        // a push without subtitle shows nothing
        assertFalse(handler.handleRemoteMessage(app, new RemoteMessage(data("id", "1700000009",
                "action", "touchlock://launch/portal", "title", "T"))));
    }

    @Test
    public void lockingPokemonGoSubscribesToItsTopic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode("android:get_usage_stats", android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // A foreground event one second old makes that package the one in front when the lock
        // starts.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                "com.nianticlabs.pokemongo", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        ShadowLog.clear();
        // Started without the local helper, so the looper is idled in the loop below instead.
        Robolectric.buildService(MainService.class,
                new Intent("ACTION_LOCK_SCREEN_IMMEDIATELY_FROM_SHORTCUT")).create().startCommand(0, 1);
        // Polls up to 100 times, idling the looper for 100 ms and sleeping 20 ms each round, until
        // the subscription shows in the log.
        for (int i = 0; i < 100 && !subscribed("pokemon"); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(subscribed("pokemon"));
    }

    static boolean subscribed(String topic) {
        // Matches the exact message "subscribe " plus the topic under the FirebaseMessaging tag.
        // ShadowLog.clear() beforehand keeps earlier tests' lines out.
        return ShadowLog.getLogsForTag("FirebaseMessaging").stream().anyMatch(i -> i.msg.equals("subscribe " + topic));
    }
}
