/*
 * Sends MainReceiver system broadcasts through the application and checks their effect on two
 * things: the main notification, looked up by id 5000, and the stored enabled flag. broadcast
 * idles the main looper so the receiver runs, waits for threads whose class name starts with the
 * given prefix, then idles again. Preferences come from the shared PreferenceStore, so a test
 * writes auto start or the enabled flag before broadcasting. The last test reaches the receiver
 * only through the custom tab's share PendingIntent.
 */
package com.quavinia.touchlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsIntent;

import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** MainReceiver, as the system sends it boot completed and package replaced. */
public class MainReceiverTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = RemoteConfigManager.getInstance().getPreferenceStore();

    /** Sends the broadcast to the manifest's receivers and waits for the threads the receiver starts. */
    public static void broadcast(Context app, Intent intent, String threadClassPrefix) throws InterruptedException {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        // getAllStackTraces lists live threads only, so a thread that already ended is not joined.
        // The prefix matches MainReceiver's own class and any class whose name begins with it,
        // such as its nested ones.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(threadClassPrefix)) thread.join();
        }
        // The second idle runs whatever the joined threads posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private boolean mainNotificationShown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5000) != null;
    }

    @Test
    public void bootShowsTheMainNotificationWhenAutoStartIsOn() throws Exception {
        // No preference is written first, so this test relies on auto start being on by default.
        broadcast(app, new Intent(Intent.ACTION_BOOT_COMPLETED), MainReceiver.class.getName());
        assertTrue(mainNotificationShown());
        assertTrue(NotificationHelper.isMainNotificationEnabled());
    }

    @Test
    public void bootCancelsTheMainNotificationWhenAutoStartIsOff() throws Exception {
        // The notification is posted first so that the broadcast has something to cancel.
        NotificationHelper.showMainNotification(false);
        prefs.putBoolean("autoStartOnBootUp", false);
        broadcast(app, new Intent(Intent.ACTION_BOOT_COMPLETED), MainReceiver.class.getName());
        assertFalse(mainNotificationShown());
        assertFalse(NotificationHelper.isMainNotificationEnabled());
    }

    /** After an update the main notification comes back only if it was on before. */
    @Test
    public void packageReplacedRepostsAnEnabledMainNotification() throws Exception {
        broadcast(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED), MainReceiver.class.getName());
        // With the enabled flag unset, the update broadcast posts nothing.
        assertFalse(mainNotificationShown());

        prefs.putBoolean("mainNotificationEnabled", true);
        broadcast(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED), MainReceiver.class.getName());
        assertTrue(mainNotificationShown());
        // A count of one shows that the repost added no second notification.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** The guide's tutorial link opens a custom tab whose share button goes through the receiver. */
    @Test
    public void customTabShareButtonOpensTheChooserWithTheLink() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.web_guide).performClick();
        Intent tab;
        // Skips the other activities the guide started during setup, such as the overlay dialog,
        // until the custom tab's VIEW intent turns up.
        do {
            tab = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(tab.getAction()));
        assertEquals(RemoteConfigManager.getInstance().getRemoteConfig().getString("webUserTutorial"), tab.getDataString());

        // The share button's PendingIntent is taken from the custom tab's action button bundle;
        // send fires it as a tap on that button would.
        PendingIntent share = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE).getParcelable(CustomTabsIntent.KEY_PENDING_INTENT);
        share.send();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_TEXT must be
        // the tutorial link.
        assertEquals(tab.getDataString(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
