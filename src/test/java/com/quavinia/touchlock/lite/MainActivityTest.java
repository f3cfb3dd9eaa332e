package com.quavinia.touchlock.lite;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.quavinia.touchlock.lite.pages.BasePageLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

/** Job 1, the start: the launcher shows the guide on a first run and the portal once set up. */
public class MainActivityTest extends AppTest {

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
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(5, shownPage(again).getPage());
    }
}
