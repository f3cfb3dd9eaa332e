/*
 * Robolectric tests of MainActivity's permission pages and of the portal switch that depends on a
 * permission. Setup makes the accessibility and usage-access settings screens resolvable and sets
 * usage access back to its default. grantThroughHint taps the floating HintLayout and applies the
 * grant. It then waits for PermissionMonitor's watcher thread, and skips started intents until
 * MainActivity restarts itself with an end action. Pages are identified by
 * BasePageLayout.getPage(): 2 is accessibility, 3 is usage access and 5 is the portal.
 */
package com.quavinia.touchlock.lite.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.lock.layout.HintLayout;
import com.quavinia.touchlock.lite.lockwindow.LockWindowAccessibilityService;
import com.quavinia.touchlock.lite.setting.PermissionMonitor;
import com.quavinia.touchlock.lite.setting.SettingHelper;
import com.quavinia.touchlock.lite.widget.PortalSettingItemSwitch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A permission notification opens its page, the page's hint leads to the system settings
 * while PermissionMonitor watches, and the grant restarts MainActivity with
 * action_grant_permission_end_*, which moves on to the portal.
 */
public class PagesTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        // MODE_DEFAULT means usage access is not granted, so every test starts without it.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        for (String action : new String[]{Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_USAGE_ACCESS_SETTINGS}) {
            // Implicit activity intents only match filters that carry CATEGORY_DEFAULT. Both
            // settings screens therefore get a component and a filter with that category, so
            // startActivity on their actions resolves.
            ComponentName settings = new ComponentName("com.android.settings", action);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        }
    }

    private void usageAccess(int mode) {
        // Uses the same op as AppOpsManager.OPSTR_GET_USAGE_STATS, given as its string.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode("android:get_usage_stats", android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private static BasePageLayout shown(MainActivity activity) {
        // The container's first child is the page currently shown.
        return (BasePageLayout) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
    }

    /** Taps the shown hint, grants while PermissionMonitor watches, and returns MainActivity's restart. */
    private Intent grantThroughHint(MainActivity activity, Runnable grant) throws Exception {
        // Keeps the last HintLayout among the window views. If none was added, the click below
        // throws a NullPointerException.
        HintLayout hint = null;
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (view instanceof HintLayout) hint = (HintLayout) view;
        }
        hint.findViewById(R.id.btn).performClick();
        // The grant is applied after the tap, while the monitor started by the tap is watching.
        grant.run();
        ((Thread) set(PermissionMonitor.class, "watcher", null)).join();
        // After the join, idling runs whatever the monitor posted, which finishes the activity and
        // starts the next one.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        Intent next;
        // Other starts come first, such as the settings screen, so intents are popped until one
        // names MainActivity. Implicit intents have no component and are compared as null.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (!MainActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        return next;
    }

    /** Starts MainActivity as the permission notification does, then grants through the page's hint. */
    private Intent grantFromNotification(String startAction, int page, Runnable grant) throws Exception {
        // An explicit intent with the start action, as the permission notification sends it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(startAction, null, app, MainActivity.class)).setup().get();
        assertEquals(page, shown(activity).getPage());
        return grantThroughHint(activity, grant);
    }

    private void enableAccessibility() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + LockWindowAccessibilityService.class.getName());
    }

    @Test
    public void grantingAccessibilityFromItsPageMovesOnToThePortal() throws Exception {
        Intent end = grantFromNotification("action_grant_permission_start_accessibility", 2, this::enableAccessibility);
        assertEquals("action_grant_permission_end_accessibility", end.getAction());
        // Opening MainActivity with the end action after a real grant leaves the permission page
        // and shows the portal.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, end).setup().get();
        assertEquals(5, shown(next).getPage());
    }

    @Test
    public void grantingUsageAccessFromItsPageMovesOnToThePortal() throws Exception {
        Intent end = grantFromNotification("action_grant_permission_start_app_usage", 3, () -> usageAccess(AppOpsManager.MODE_ALLOWED));
        assertEquals("action_grant_permission_end_app_usage", end.getAction());
        MainActivity next = Robolectric.buildActivity(MainActivity.class, end).setup().get();
        assertEquals(5, shown(next).getPage());
    }

    /** A portal switch that needs accessibility asks through the dialog and is on once granted. */
    @Test
    public void portalSwitchNeedingAccessibilityIsOnAfterTheGrant() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((PortalSettingItemSwitch) shown(activity).findViewWithTag(102)).getAction().performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals("action_permission_accessibility", ask.getAction());
        BasicDialogActivity dialog = Robolectric.buildActivity(BasicDialogActivity.class, ask).setup().get();
        // The dialog's positive button sends the user to the settings and shows the hint that
        // grantThroughHint taps.
        dialog.findViewById(R.id.positive_button).performClick();

        Intent end = grantThroughHint(activity, this::enableAccessibility);
        // Because the request started on the portal, the end action names the portal page, and the
        // feature is already on when the activity comes back.
        assertEquals("action_grant_permission_end_page_portal", end.getAction());
        assertTrue(SettingHelper.isFeatureEnabled(102));
        assertEquals(5, shown(Robolectric.buildActivity(MainActivity.class, end).setup().get()).getPage());
    }

    /** A tap on "enable" that an overlay covers is explained by a dialog; "I got it" goes on to the settings. */
    @Test
    public void obscuredTapOnEnableExplainsThenOpensTheSettings() {
        // The end action without a grant stays on page 2, which is where the enable button is.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent("action_grant_permission_end_accessibility", null, app, MainActivity.class)).setup().get();
        MotionEvent.PointerProperties[] pointer = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // A one-pointer ACTION_DOWN with FLAG_WINDOW_IS_OBSCURED set stands for a tap seen through
        // another window.
        activity.findViewById(R.id.button_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                1, pointer, coords, 0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED));
        Intent explain = shadowOf(activity).getNextStartedActivity();
        assertEquals("action_touch_event_dropped", explain.getAction());

        Robolectric.buildActivity(BasicDialogActivity.class, explain).setup().get().findViewById(R.id.positive_button).performClick();
        // The dialog's positive button starts the accessibility settings screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** The end action without the grant keeps each page on its "disabled" state. */
    @Test
    public void endActionWithoutTheGrantStaysOnThePage() {
        // No grant was made, so the page stays on accessibility and shows its disabled title.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent("action_grant_permission_end_accessibility", null, app, MainActivity.class)).setup().get();
        assertEquals(2, shown(activity).getPage());
        assertEquals(app.getString(R.string.page_permission_accessibility_disabled_title),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // The same holds for usage access, which setUp left at MODE_DEFAULT.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent("action_grant_permission_end_app_usage", null, app, MainActivity.class)).setup().get();
        assertEquals(3, shown(activity).getPage());
        assertEquals(app.getString(R.string.page_permission_app_usage_stats_disabled_title),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }
}
