/*
 * Checks which page MainActivity shows first, depending on whether overlays may be drawn. Without
 * the permission it opens the guide, page 1, which asks for the permission through a
 * BasicDialogActivity. That dialog's positive button sends the user to the system overlay settings
 * for this package. With the permission granted, MainActivity shows the portal, page 5. shownPage
 * reads the first child of the container, so both tests rely on the current page sitting at index
 * 0.
 */
package com.quavinia.touchlock.lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.pages.BasePageLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** The start: the launcher shows the guide on a first run and the portal once set up. */
public class MainActivityTest extends AppTest {

    /**
     * Returns whatever view sits first in R.id.container, cast to BasePageLayout; a
     * ClassCastException here means something else is placed first.
     */
    static BasePageLayout shownPage(MainActivity activity) {
        return (BasePageLayout) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
    }

    @Test
    public void firstLaunchShowsGuideThenPortalOnceOverlayIsGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, shownPage(activity).getPage());
        assertEquals(activity.getString(R.string.guide_intro), activity.getTitle().toString());

        ShadowSettings.setCanDrawOverlays(true);
        // A new activity is built instead of reusing the first one, because the starting page is
        // chosen during setup.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(5, shownPage(again).getPage());
    }

    /** The guide asks for the overlay permission; once it is granted, coming back shows the portal. */
    @Test
    public void guideAsksForOverlayPermissionAndMovesOnWhenGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar_container);
        assertEquals(activity.getString(R.string.guide_intro),
                ((TextView) ((ViewGroup) toolbar.getChildAt(0)).getChildAt(1)).getText().toString());
        // The guide starts the permission dialog on its own during setup, so it is the next
        // started activity.
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals("action_permission_system_alert_window_marshmallow", dialog.getAction());

        BasicDialogActivity overlay = Robolectric.buildActivity(BasicDialogActivity.class, dialog).setup().get();
        overlay.findViewById(R.id.positive_button).performClick();
        Intent settings = shadowOf(overlay).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming, without recreating the activity, is what moves this same activity
        // on to page 5 and swaps the toolbar title to the app name.
        controller.pause().resume();
        assertEquals(5, shownPage(activity).getPage());
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) ((ViewGroup) toolbar.getChildAt(0)).getChildAt(1)).getText().toString());
    }
}
