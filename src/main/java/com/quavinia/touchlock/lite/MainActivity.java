/*
 * Single-activity host that swaps full-screen page views in one container and keeps the toolbar in
 * step with the shown page. Intents, a saved page number or the overlay permission state pick the
 * page through showPage. That page also gets bus events and lifecycle hooks. The resumed flag and
 * page are the shared state: showPage uses resumed to decide which hooks to send, so the ordering
 * in onResume and onPause matters. The activity registers on the default EventBus in onCreate and
 * unregisters in onDestroy.
 */
package com.quavinia.touchlock.lite;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.billing.PurchaseActivity;
import com.quavinia.touchlock.lite.lock.event.LockInfo;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.pages.BasePageLayout;
import com.quavinia.touchlock.lite.pages.CallProtectLayout;
import com.quavinia.touchlock.lite.pages.GuideLayout;
import com.quavinia.touchlock.lite.pages.PermissionAccessibilityLayout;
import com.quavinia.touchlock.lite.pages.PermissionAppUsageStatsLayout;
import com.quavinia.touchlock.lite.pages.PortalLayout;
import com.quavinia.touchlock.lite.pages.event.PageEvent;
import com.quavinia.touchlock.lite.pages.event.PermissionEnabledEvent;
import com.quavinia.touchlock.lite.remote.message.RemoteMessageHandler;
import com.quavinia.touchlock.lite.setting.SettingsActivity;
import com.quavinia.touchlock.lite.setting.SettingsUnlockMethodActivity;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.widget.permission.PhonePermissionHelper;
import com.quavinia.touchlock.lite.widget.toolbar.ToolbarLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher screen. It shows one page of pages/ at a time, chosen by getPage(): the guide
 * while the overlay permission is missing, the portal once it is granted, and the page an action
 * asks for. The shown page gets the intents, the bus events and the lifecycle hooks: onPageShown
 * on resume, onPageStarted on pause (the guide stops its animation there) and onPageStopped when
 * the page goes away, where the pages unregister from the bus.
 */
public class MainActivity extends BaseAppCompatActivity {
    /**
     * Page layouts indexed by getPage(); the debug page (6) is never asked for.
     */
    private static final int[] PAGE_LAYOUTS = {0, R.layout.page_guide, R.layout.page_permission_accessibility,
            R.layout.page_permission_app_usage_stats, R.layout.page_call_protect, R.layout.page_portal};

    /**
     * Holds the toolbar that ToolbarLayout rebuilds for each new page.
     */
    private ViewGroup toolbarContainer;
    /**
     * Holds exactly one page view at a time; showPage removes the old one before adding the next.
     */
    private ViewGroup pageContainer;
    /**
     * The shown page; non-null from the end of onCreate on, since every path through onCreate
     * calls showPage.
     */
    private BasePageLayout page;
    /**
     * True between onResume and onPause; showPage uses it to send show and pause hooks only to a
     * visible page.
     */
    private boolean resumed;
    /**
     * Created in onCreate and handed both result callbacks below, so permission requests it starts
     * come back to it.
     */
    private PhonePermissionHelper permissionHelper;

    /**
     * Asks for the phone permission the call-protect switches need; returns true when it is held,
     * otherwise a grant comes back as a CallProtectClickEvent carrying the key.
     */
    public boolean hasPermission(String permission) {
        return permissionHelper.requestPermission(permission);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbarContainer = findViewById(R.id.toolbar_container);
        pageContainer = findViewById(R.id.container);
        permissionHelper = new PhonePermissionHelper(this);

        // Both records run on every creation, recreations included.
        PreferenceStore store = RemoteConfigManager.getInstance().getPreferenceStore();
        store.recordFirstLaunchTime();
        store.recordInstalledVersionCode();

        // Registered before any page is shown, so events posted while a page sets up are already
        // received here.
        EventBus.getDefault().register(this);
        // A recreated activity keeps its page and does not run the intent's action again.
        if (savedInstanceState != null) {
            // The portal (5) is the fallback when no page number was saved.
            showPage(savedInstanceState.getInt("page", 5));
        } else {
            handleIntent(getIntent());
            // handleIntent always leaves a page set; only a fresh start on the guide opens the
            // overlay permission dialog.
            if (page.getPage() == 1) {
                TouchLockCommons.showOverlayPermissionDialog(this);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the action handled here.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A null action becomes the string "null", which matches no case and takes the default
        // branch.
        switch (String.valueOf(intent.getAction())) {
            case "action_grant_permission_start_accessibility":
            case "action_grant_permission_end_accessibility":
                showPage(2);
                break;
            case "action_grant_permission_start_app_usage":
            case "action_grant_permission_end_app_usage":
                showPage(3);
                break;
            case "action_settings_new_feature_call_protect":
                showPage(4);
                break;
            case "action_page_portal":
            case "action_grant_permission_end_page_portal":
                showPage(5);
                break;
            case "action_page_purchase":
                showPage(5);
                // The portal is put under the purchase screen, so closing that screen lands on it.
                TouchLockCommons.startActivitySafely(this, new Intent(this, PurchaseActivity.class));
                break;
            case "action_new_locale":
                // The task was cleared to rebuild every screen in the new locale, so the settings
                // screen the locale was picked on opens again over the portal.
                showPage(5);
                TouchLockCommons.startActivitySafely(this, new Intent(this, SettingsActivity.class).putExtra("extra_from", "from_new_locale"));
                break;
            default:
                // A plain launch keeps the shown page, or picks one from the overlay permission.
                if (page == null) {
                    // For example, without the overlay permission a first launch shows page 1, the
                    // guide; with it, page 5.
                    showPage(TouchLockCommons.canDrawOverlays() ? 5 : 1);
                }
                // A push that arrived while the app was in the background opens the launcher with
                // its data as extras.
                RemoteMessageHandler.getInstance().handleBundle(this, intent.getExtras());
                break;
        }
        // page is set here on every branch, so the shown page always sees the intent, after any
        // page switch.
        page.onNewIntent(intent);
    }

    /**
     * Switches to the page with the given number, a valid index into PAGE_LAYOUTS. Asking for the
     * page already shown does nothing.
     */
    private void showPage(int number) {
        if (page != null) {
            if (page.getPage() == number) {
                return;
            }
            // A resumed old page gets its pause hook before its stop hook, so each page sees the
            // same order as on a real pause.
            if (resumed) {
                page.onPageStarted();
            }
            page.onPageStopped();
            pageContainer.removeView(page);
        }
        // Inflated without attaching so the page is cast first, then added by hand below.
        page = (BasePageLayout) getLayoutInflater().inflate(PAGE_LAYOUTS[number], pageContainer, false);
        pageContainer.addView(page);
        // Each page type has its own setup call, made after the view is in the container.
        switch (number) {
            case 1:
                ((GuideLayout) page).setupViews();
                break;
            case 2:
                ((PermissionAccessibilityLayout) page).bindViews();
                break;
            case 3:
                ((PermissionAppUsageStatsLayout) page).bindViews();
                break;
            case 4:
                ((CallProtectLayout) page).initViews();
                break;
            case 5:
                ((PortalLayout) page).setupViews();
                // Opening the portal also refreshes the main notification.
                NotificationHelper.showMainNotification(false);
                break;
        }
        // The toolbar is rebuilt from the new page, so its title and actions follow the page.
        ToolbarLayout.attach(this, toolbarContainer, page);
        // While paused, onPageShown is left to onResume, so a page gets it once per visible
        // stretch.
        if (resumed) {
            page.onPageShown();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The guide gives way to the portal once the overlay permission is granted.
        if (page.getPage() == 1 && TouchLockCommons.canDrawOverlays()) {
            showPage(5);
        }
        // Set only after the guide check: showPage then sends no hooks, and the single onPageShown
        // below reaches whichever page is shown.
        resumed = true;
        page.onPageShown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the hook, so a showPage call made during the pause treats the activity as
        // not visible.
        resumed = false;
        page.onPageStarted();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered before the page's stop hook, so no further bus events reach a stopped page
        // through this activity.
        EventBus.getDefault().unregister(this);
        page.onPageStopped();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to show the same page after recreation.
        outState.putInt("page", page.getPage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper claims the results of its own requests first; anything it does not claim
        // falls through to the checks below.
        if (permissionHelper.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // 4 is the PIN check the portal's unlock-method row asks for before the unlock method
        // screen opens.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            TouchLockCommons.startActivitySafely(this, new Intent(this, SettingsUnlockMethodActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grants and denials all go to the helper; nothing else here asks for runtime permissions.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The end of a permission watch (PermissionMonitor) goes to the shown page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockInfo info) {
        // Runs on the main thread, as every handler here does, since pages touch views.
        page.onNavigation(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PageEvent event) {
        // Page events pass straight to whichever page is shown at delivery time.
        page.onPageEvent(event);
    }

    /**
     * A permission page found its permission granted: the setup is done, so the portal shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PermissionEnabledEvent event) {
        // If the portal is already shown, showPage returns without doing anything.
        showPage(5);
    }
}
