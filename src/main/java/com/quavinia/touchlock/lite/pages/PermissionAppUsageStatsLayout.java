/*
 * Page that asks the user to grant usage-access permission and shows whether it has been granted.
 * bindViews wires the buttons, and onPageShown and the learn-more toggle both redraw through
 * updateViews, which reads the live permission state each time. The request button runs
 * trackClick, which shows a hint overlay; once the hint is removed, it starts a permission watcher
 * and opens the system usage-access settings. When matching navigation info arrives, onNavigation
 * enables the key and restarts MainActivity with an action that TrackedPageLayout.onNewIntent maps
 * to trackSuccess(true).
 */
package com.quavinia.touchlock.lite.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.lock.event.LockInfo;
import com.quavinia.touchlock.lite.lock.layout.HintLayout;
import com.quavinia.touchlock.lite.lock.layout.HintLayoutController;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.pages.event.PermissionEnabledEvent;
import com.quavinia.touchlock.lite.setting.PermissionMonitor;
import com.quavinia.touchlock.lite.setting.SettingHelper;

import org.greenrobot.eventbus.EventBus;

public class PermissionAppUsageStatsLayout extends TrackedPageLayout {
    private RelativeLayout buttonLayout;
    private ImageView image;
    private LinearLayout imageContainer;
    private TextView description;
    private TextView learnMore;
    private LinearLayout mainLayout;
    private ScrollView scrollView;
    private TextView settings;
    private TextView subtitle;
    private TextView title;
    /**
     * Whether the description is shown; it starts false and flips on each learn-more tap.
     */
    private boolean expanded;
    public PermissionAppUsageStatsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds every view from two inputs, the current permission state and expanded, so calling
     * it again is harmless. When granted, the request button is hidden and the settings link is
     * shown; when not granted it is the reverse, with wording chosen by API level.
     */
    private void updateViews() {
        if (isPermissionGranted()) {
            this.title.setText(R.string.page_permission_app_usage_stats_enabled_title);
            this.title.setTextColor(Color.parseColor("#FFFFFF"));
            this.subtitle.setText(R.string.common_function_enabled);
            this.subtitle.setTextColor(Color.parseColor("#FFF100"));
            this.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            this.settings.setVisibility(View.VISIBLE);
            this.image.setImageResource(R.drawable.puzzle_locked);
            this.buttonLayout.setVisibility(View.INVISIBLE);
        } else {
            this.title.setText(R.string.page_permission_app_usage_stats_disabled_title);
            this.title.setTextColor(Color.parseColor("#FFF100"));
            // From API 26 the subtitle is a format string that takes the app name as its argument.
            if (Build.VERSION.SDK_INT >= 26) {
                this.subtitle.setText(getContext().getString(R.string.page_permission_app_usage_stats_disabled_subtitle_26, new Object[]{getContext().getString(R.string.app_name)}));
            } else {
                this.subtitle.setText(R.string.page_permission_app_usage_stats_disabled_subtitle);
            }
            this.subtitle.setTextColor(Color.parseColor("#FFFFFF"));
            this.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            this.settings.setVisibility(View.GONE);
            this.image.setImageResource(R.drawable.puzzle_unlock);
            this.buttonLayout.setVisibility(View.VISIBLE);
        }
        if (this.expanded) {
            this.learnMore.setText(R.string.page_permission_accessibility_collapse);
            this.description.setVisibility(View.VISIBLE);
        } else {
            this.learnMore.setText(R.string.page_permission_accessibility_expand);
            this.description.setVisibility(View.GONE);
        }
        // Posted so it runs after the pending layout pass, when the scroll view and main layout
        // report heights that already include the text and visibility changes above.
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = PermissionAppUsageStatsLayout.this.imageContainer.getLayoutParams();
                if (PermissionAppUsageStatsLayout.this.expanded) {
                    // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the container shrinks back to
                    // its image and the view scrolls down to the description that is now visible.
                    lp.height = -2;
                    PermissionAppUsageStatsLayout.this.imageContainer.setLayoutParams(lp);
                    PermissionAppUsageStatsLayout.this.imageContainer.invalidate();
                    PermissionAppUsageStatsLayout.this.scrollView.fullScroll(View.FOCUS_DOWN);
                    return;
                }
                // Stretch the image container so the content fills the whole scroll view.
                int scrollViewHeight = PermissionAppUsageStatsLayout.this.scrollView.getHeight();
                int mainLayoutHeight = PermissionAppUsageStatsLayout.this.mainLayout.getHeight();
                // Grows the container by exactly the unused space. With a 1200 px scroll view, a
                // 900 px main layout and a 400 px container, the new height is 300 + 400 = 700 px.
                // Nothing changes when the content already fills the scroll view.
                if (scrollViewHeight > mainLayoutHeight) {
                    lp.height = (scrollViewHeight - mainLayoutHeight) + PermissionAppUsageStatsLayout.this.imageContainer.getHeight();
                    PermissionAppUsageStatsLayout.this.imageContainer.setLayoutParams(lp);
                    PermissionAppUsageStatsLayout.this.imageContainer.invalidate();
                }
                // In the collapsed state the view always ends scrolled to the top.
                PermissionAppUsageStatsLayout.this.scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }

    @Override
    public void onNavigation(LockInfo info) {
        super.onNavigation(info);
        // Acts only on hidden info with the app_usage key and the page_app_usage label, the same
        // strings trackClick passes to PermissionMonitor.startWatcher.
        if (info.hidden && TextUtils.equals(info.key, "app_usage")) {
            if (TextUtils.equals(info.label, "page_app_usage")) {
                SettingHelper.enableForKey(info.key);
                Activity activity = getMainActivity();
                activity.finish();
                // setFlags replaces any flags the intent already had with
                // FLAG_ACTIVITY_CLEAR_TASK.
                TouchLockCommons.startActivitySafely(activity, new Intent(activity, MainActivity.class).setAction("action_grant_permission_end_app_usage").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
        updateViews();
    }

    @Override
    boolean isPermissionGranted() {
        return TouchLockCommons.hasUsageStatsPermission();
    }

    @Override
    public void bindViews() {
        super.bindViews();
        this.title = findViewById(R.id.title);
        this.subtitle = findViewById(R.id.subtitle);
        this.settings = findViewById(R.id.settings);
        this.learnMore = findViewById(R.id.learn_more);
        this.buttonLayout = findViewById(R.id.button_layout);
        this.image = findViewById(R.id.image);
        this.scrollView = findViewById(R.id.scroll_view);
        this.mainLayout = findViewById(R.id.main_layout);
        this.imageContainer = findViewById(R.id.image_container);
        this.description = findViewById(R.id.description);
        // The settings link is visible only when the permission is granted, and it opens
        // usage-access settings directly, with no hint and no analytics.
        this.settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TouchLockCommons.openUsageAccessSettings(PermissionAppUsageStatsLayout.this.getMainActivity());
            }
        });
        this.buttonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionAppUsageStatsLayout.this.trackClick(false);
            }
        });
        this.learnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionAppUsageStatsLayout permissionAppUsageStatsLayout = PermissionAppUsageStatsLayout.this;
                boolean toggled = !PermissionAppUsageStatsLayout.this.expanded;
                permissionAppUsageStatsLayout.expanded = toggled;
                PermissionAppUsageStatsLayout.this.updateViews();
            }
        });
        // The description is built once, at bind time: it uses the API 26 variant on newer devices
        // and formats the app name into the text.
        this.description.setText(getContext().getString(Build.VERSION.SDK_INT >= 26 ? R.string.permission_app_usage_stats_description_26 : R.string.permission_app_usage_stats_description, new Object[]{getContext().getString(R.string.app_name)}));
    }

    /**
     * Runs the superclass analytics first, then reads the permission again. The toast appears only
     * for flows that came from a notification. PermissionEnabledEvent is posted on the default
     * EventBus on every call that finds the permission granted, even after the one-time success
     * log has fired.
     */
    @Override
    void trackSuccess(boolean fromNotification) {
        super.trackSuccess(fromNotification);
        boolean granted = isPermissionGranted();
        if (fromNotification) {
            NotificationHelper.showPermissionToast(granted ? "permission_app_usage_enabled" : "permission_app_usage_disabled");
        }
        if (granted) {
            EventBus.getDefault().post(new PermissionEnabledEvent());
        }
    }

    /**
     * The hint is shown without an anchor view. The follow-up work sits in unregisterAndRemove, so
     * the watcher and the settings screen start only after the hint is taken down.
     */
    @Override
    void trackClick(boolean fromNotification) {
        super.trackClick(fromNotification);
        WindowLayoutHelper.showHintWithSdkCheck(null, new HintLayoutController() {
            @Override
            public void unregisterAndRemove(HintLayout hintLayout) {
                super.unregisterAndRemove(hintLayout);
                PermissionMonitor.startWatcher("page_app_usage", "app_usage", PermissionAppUsageStatsLayout.this.source);
                // If the settings screen cannot be opened, the result is checked at once through
                // trackSuccess(false), which logs success only if the permission is already
                // granted.
                if (!TouchLockCommons.openUsageAccessSettings(PermissionAppUsageStatsLayout.this.getMainActivity())) {
                    PermissionAppUsageStatsLayout.this.trackSuccess(false);
                }
            }
        });
    }

    @Override
    String getGAAction() {
        return "btnAppUsageStats180";
    }

    @Override
    public int getPage() {
        return 3;
    }
}
