/*
 * Drives SettingsAutoLockActivity through Robolectric to check two things: apps ticked in its list
 * are saved on pause and come back checked, and a lock started while YouTube is in front, with
 * delay lock set to YouTube, opens on a countdown overlay. The helpers fake the system around the
 * app: a launcher entry in the shadow PackageManager, the usage-stats app-op, a foreground usage
 * event, and MainService started by hand with the lock intent. PincodeTest supplies idle, store
 * and overlay, so these tests read the same PreferenceStore reached through RemoteConfigManager.
 */
package com.quavinia.touchlock.lite.setting;

import static com.quavinia.touchlock.lite.setting.PincodeTest.idle;
import static com.quavinia.touchlock.lite.setting.PincodeTest.overlay;
import static com.quavinia.touchlock.lite.setting.PincodeTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.layout.CountdownLayout;
import com.quavinia.touchlock.lite.lock.layout.LockScreenLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/**
 * The apps chosen in SettingsAutoLockActivity are stored; the package in front, read from
 * the usage stats, picks the lock's policy: YouTube gets the countdown when delay lock is YouTube.
 */
public class AutoLockTest extends AppTest {

    /**
     * Used both as the title looked up in the app list and as the package of the fake foreground
     * event.
     */
    static final String YOUTUBE = "com.google.android.youtube";

    /**
     * Items can arrive after setup returns, so this polls up to 100 times, each time sleeping 20
     * ms of real time and then running due main-looper work, about 2 s at most. If the list never
     * fills it is still returned, and the caller's asserts fail. Measuring and laying out in a
     * 1000 by 5000 frame makes RecyclerView bind view holders; without that,
     * findViewHolderForAdapterPosition returns null.
     */
    static RecyclerView appList(ActivityController<SettingsAutoLockActivity> controller) throws InterruptedException {
        RecyclerView list = controller.get().findViewById(R.id.recycle_view);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            idle(0);
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    @Test
    public void appChosenInTheListIsStoredAndShownCheckedFirst() throws Exception {
        // Robolectric's PackageManager knows no YouTube, so a main activity with a MAIN/LAUNCHER
        // filter is added for it to show among the listed apps.
        ComponentName main = new ComponentName(YOUTUBE, YOUTUBE + ".Main");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);

        ActivityController<SettingsAutoLockActivity> controller = Robolectric.buildActivity(SettingsAutoLockActivity.class).setup();
        RecyclerView list = appList(controller);
        SettingsAutoLockAdapter adapter = (SettingsAutoLockAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (YOUTUBE.equals(adapter.getData().get(i).title)) row = i;
        }
        // Row 0 must carry id 1, and the stored set after pause shows that tapping it adds no
        // package; YouTube must sit below it.
        assertEquals(1, adapter.getData().get(0).id);
        assertTrue(row > 0);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The stored set is read only after pause, the point at which the screen must have saved
        // it.
        controller.pause();
        assertEquals(java.util.Collections.singleton(YOUTUBE), store().getAutoLockPackages());

        // A fresh screen must list the stored app at position 1, right after row 0, with its
        // checkbox ticked.
        RecyclerView again = appList(Robolectric.buildActivity(SettingsAutoLockActivity.class).setup());
        assertEquals(YOUTUBE, ((SettingsAutoLockAdapter) again.getAdapter()).getData().get(1).title);
        assertTrue(((CheckBox) again.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void leavingBeforeTheAppListHasLoadedKeepsTheStoredApps() throws Exception {
        store().setAutoLockPackages(java.util.Collections.singleton(YOUTUBE));
        // Only create runs, so the list has not loaded when pause comes; the stored set must
        // survive rather than be replaced by an empty selection. appList then waits for the load
        // that create began.
        ActivityController<SettingsAutoLockActivity> controller = Robolectric.buildActivity(SettingsAutoLockActivity.class).create();
        controller.pause();
        assertEquals(java.util.Collections.singleton(YOUTUBE), store().getAutoLockPackages());
        appList(controller);
    }

    /**
     * Sets the usage-stats app-op for this uid and package to allowed or ignored; SettingsTest
     * calls it too.
     */
    static void usageAccess(boolean granted) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * The foreground event is added one second in the past even when access is refused, so the
     * no-access test shows the app reads nothing rather than finding no event.
     */
    static void youtubeInFront(boolean granted) {
        Context app = RuntimeEnvironment.getApplication();
        usageAccess(granted);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(YOUTUBE, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        store().setDelayLock(app.getString(R.string.preference_value_delay_lock_youtube));
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(MainService.class, new Intent("ACTION_LOCK_SCREEN_IMMEDIATELY_FROM_SHORTCUT")).create().startCommand(0, 1);
        idle(100);
    }

    @Test
    public void lockOverYoutubeStartsWithTheCountdown() {
        youtubeInFront(true);
        assertEquals(YOUTUBE, LockManager.getInstance().getCurrent().getForegroundPackage());
        assertNotNull(overlay(CountdownLayout.class));
        assertNull(overlay(LockScreenLayout.class));
        // Idling 11 s must end the countdown and put the lock screen overlay in its place.
        idle(11000);
        assertNull(overlay(CountdownLayout.class));
        assertNotNull(overlay(LockScreenLayout.class));
    }

    @Test
    public void withoutUsageAccessTheAppInFrontIsUnknownAndTheLockHasNoCountdown() {
        youtubeInFront(false);
        assertNull(LockManager.getInstance().getCurrent().getForegroundPackage());
        assertNull(overlay(CountdownLayout.class));
        assertNotNull(overlay(LockScreenLayout.class));
    }
}
