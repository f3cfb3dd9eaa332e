/*
 * Hosts the settings screen inside a toolbar layout and keeps the launching intent's extras for
 * other code to read through getters. It stays registered with EventBus for its lifetime. It
 * rebuilds itself with recreate when an EmptySetting or CloseLayoutEvent arrives or a new intent
 * is delivered, so onCreate reads the extras again each time. Permission requests and results go
 * through one PhonePermissionHelper, and a successful result for request code 7500 opens the
 * unlock-method settings screen.
 */
package com.quavinia.touchlock.lite.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.setting.event.EmptySetting;
import com.quavinia.touchlock.lite.widget.permission.PhonePermissionHelper;
import com.quavinia.touchlock.lite.widget.toolbar.DefaultToolbarConfig;
import com.quavinia.touchlock.lite.widget.toolbar.ToolbarLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseAppCompatActivity {
    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations suppresses the exit transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Null when the launching intent has no auto_off extra.
     */
    private int[] autoOffTimes;
    private String from;

    public int[] getAutoOffTimes() {
        return autoOffTimes;
    }

    public String getFrom() {
        return from;
    }

    private PhonePermissionHelper permissionHelper;

    /**
     * Returns whatever the helper's requestPermission reports, and works only after onCreate has
     * created the helper.
     */
    public boolean hasPermission(String permission) {
        return permissionHelper.requestPermission(permission);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper sees each result first; when it reports the result as handled, the code below
        // is skipped.
        if (permissionHelper.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Only a successful result for request code 7500 opens the unlock-method screen; any other
        // result is ignored.
        if (requestCode == 7500 && resultCode == RESULT_OK) {
            TouchLockCommons.startActivitySafely(this, new Intent(this, SettingsUnlockMethodActivity.class));
            return;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SettingHelper.clearHighlights();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ToolbarLayout.attach(this, (ViewGroup) findViewById(R.id.toolbar_container), new DefaultToolbarConfig() {
            @Override
            public CharSequence getTitle() {
                return getText(R.string.menu_settings);
            }
        });
        permissionHelper = new PhonePermissionHelper(this);
        // String.valueOf turns a missing extra into the text "null" instead of a null reference,
        // so the switch below cannot throw a NullPointerException and simply matches no case.
        from = String.valueOf(getIntent().getStringExtra("extra_from"));
        autoOffTimes = getIntent().getIntArrayExtra("auto_off");

        // Paired with unregister in onDestroy; recreate passes through both, so each instance
        // registers once and unregisters once.
        EventBus.getDefault().register(this);

        // Only the two notification sources are logged; any other value, including "null", logs
        // nothing.
        switch (from) {
            case "from_unlock_method_hint_notification":
                AnalyticsLogger2.logEvent("V2_Notification", "click", "settings");
                break;

            case "from_youtube_countdown_notification":
                AnalyticsLogger2.logEvent("V2_YouTubeCountdownNotificaion", "click", "");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptySetting event) {
        recreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes before recreate so the rebuilt activity's onCreate reads the extras of
        // the new intent rather than the old one.
        setIntent(intent);
        recreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results to the helper that issued the requests.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CloseLayoutEvent event) {
        recreate();
    }

}
