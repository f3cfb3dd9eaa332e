package com.quavinia.touchlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.dialog.ImageDialogActivity;
import com.quavinia.touchlock.lite.lock.LockManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashMap;
import java.util.Map;

/** The app upgrade prompt driven by the remote "appUpgradeDialog" config. */
public class AppUpgradeTest extends AppTest {
    private final Map<String, Object> remote = new HashMap<>();

    /** The upgrade config as a remote-config fetch would bring it. */
    void upgradeConfig(int minVersion, boolean disableFunctions, String image) {
        remote.put("appUpgradeDialog", "{\"minVersion\":" + minVersion + ",\"disableFunctions\":" + disableFunctions
                + ",\"image\":\"" + image + "\",\"title\":\"Update\",\"titleColor\":\"RED\","
                + "\"negativeBtn\":\"Later\",\"negativeBtnColor\":\"DARK_GRAY\",\"negativeBtnWeight\":\"1\","
                + "\"positiveBtn\":\"Update\",\"positiveBtnColor\":\"GREEN\",\"positiveBtnWeight\":\"1\"}");
        RemoteConfigManager.getInstance().getRemoteConfig().setDefaultsAsync(remote);
    }

    @After
    public void clearRemote() {
        remote.put("appUpgradeDialog", "");
        RemoteConfigManager.getInstance().getRemoteConfig().setDefaultsAsync(remote);
    }

    static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void requiredUpgradeStopsTheLockAndItsDialogOpensThePlayStore() {
        ShadowSettings.setCanDrawOverlays(true);
        upgradeConfig(TouchLockCommons.getVersionNumber() + 1, true, "");
        Robolectric.buildService(MainService.class, new Intent("ACTION_LOCK_SCREEN_FROM_NOTIFICATION"))
                .create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertNull(LockManager.getInstance().getCurrent());
        Intent prompt = nextActivity();
        assertEquals("action_app_upgrade", prompt.getAction());
        assertEquals(BasicDialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        BasicDialogActivity dialog = Robolectric.buildActivity(BasicDialogActivity.class, prompt).setup().get();
        assertTrue(RemoteConfigManager.getInstance().getPreferenceStore()
                .getElapsedSince("timestamp_last_app_upgrade_dialog_display") < 60000L);
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals("market://details?id=" + dialog.getPackageName(), nextActivity().getDataString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void upgradeStateFollowsVersionNetworkAndDisplayPeriod() {
        assertEquals("no_upgrade", new AppUpgradeHelper().getUpgradeState());
        upgradeConfig(TouchLockCommons.getVersionNumber(), false, "");
        assertEquals("no_upgrade", new AppUpgradeHelper().getUpgradeState());

        upgradeConfig(TouchLockCommons.getVersionNumber() + 1, false, "img");
        AppUpgradeHelper helper = new AppUpgradeHelper();
        assertEquals("upgrade", helper.getUpgradeState());
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(helper.showUpgradeIfNeeded(app));
        Intent prompt = nextActivity();
        assertEquals(ImageDialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // shown once within the remote display period (a day by default)
        Robolectric.buildActivity(ImageDialogActivity.class, prompt).setup();
        assertEquals("no_upgrade", helper.getUpgradeState());
        assertFalse(helper.showUpgradeIfNeeded(app));
        assertNull(helper.createUpgradeIntent(app, false));
        RemoteConfigManager.getInstance().getPreferenceStore().putLong("timestamp_last_app_upgrade_dialog_display",
                System.currentTimeMillis() - 86400001L);
        assertEquals("upgrade", helper.getUpgradeState());

        // functions disabled: no period; offline: nothing
        upgradeConfig(TouchLockCommons.getVersionNumber() + 1, true, "");
        assertEquals("upgrade_with_function_disabled", new AppUpgradeHelper().getUpgradeState());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("no_upgrade", new AppUpgradeHelper().getUpgradeState());
    }
}
