/*
 * Permission page for the accessibility service, built on TrackedPageLayout's click and success
 * tracking. bindViews finds the views, wires their listeners and starts in expanded state. Each
 * onPageShown redraws through updateLayout, which picks the enabled or disabled look from
 * isAccessibilityServiceEnabled and picks volume-key or soft-key images. A button click or any
 * page event calls trackClick. trackClick records whether the service was already on, opens
 * accessibility settings and shows one of two hint overlays; if settings do not open, it reports
 * success directly. trackSuccess acts only when the service was off at click time: it can show a
 * toast and, once enabled, hides the button and posts PermissionEnabledEvent.
 */
package com.quavinia.touchlock.lite.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavinia.touchlock.lite.DeviceUtils;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.lock.event.LockInfo;
import com.quavinia.touchlock.lite.lock.layout.HintLayout;
import com.quavinia.touchlock.lite.lock.layout.HintLayoutController;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.pages.event.PageEvent;
import com.quavinia.touchlock.lite.pages.event.PermissionEnabledEvent;
import com.quavinia.touchlock.lite.setting.PermissionMonitor;
import com.quavinia.touchlock.lite.setting.SettingHelper;
import com.quavinia.touchlock.lite.widget.FilterTouchesRelativeLayout;

import org.greenrobot.eventbus.EventBus;

public class PermissionAccessibilityLayout extends TrackedPageLayout {
    private TextView titleView;
    private TextView subtitleView;
    private TextView settingsView;
    private TextView learnMoreView;
    private FilterTouchesRelativeLayout buttonLayout;
    private TextView buttonView;
    private LinearLayout lockFailedLayout;
    private TextView lockFailedText;
    private TextView descriptionView;
    private ImageView imageView;
    private ScrollView scrollView;
    private LinearLayout mainLayout;
    private LinearLayout imageContainer;
    /**
     * Controls whether the description is visible. bindViews sets it to true and the learn-more
     * link toggles it.
     */
    private boolean expanded;
    /**
     * The permission state recorded at the start of trackClick. trackSuccess does its extra work
     * only when this is false.
     */
    private boolean wasEnabled;

    public PermissionAccessibilityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNavigation(LockInfo info) {
        super.onNavigation(info);

        // Reacts only to a hidden navigation whose key is accessibility and whose label is
        // page_accessibility. TextUtils.equals accepts null for either value.
        if (info.hidden && TextUtils.equals(info.key, "accessibility")
                && TextUtils.equals(info.label, "page_accessibility")) {
            SettingHelper.enableForKey(info.key);
            Activity activity = getMainActivity();
            // Requires a MainActivity host. The activity is finished and then used only as the
            // Context for a fresh MainActivity launch with CLEAR_TASK, which restarts the task
            // under the end-of-grant action.
            activity.finish();
            TouchLockCommons.startActivitySafely(activity, new Intent(activity, MainActivity.class)
                    .setAction("action_grant_permission_end_accessibility")
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    @Override
    public void onPageEvent(PageEvent event) {
        super.onPageEvent(event);

        // Every page event is treated as a button click, without a toast.
        trackClick(false);
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
        updateLayout();
    }

    private void updateLayout() {
        // The non-short-circuit | evaluates both operands. Volume-key images and texts are used on
        // Android O (API 26) and later or when virtual keyboard lock is on; soft-key ones are used
        // otherwise.
        boolean useVolumeKeys = TouchLockCommons.isVirtualKeyboardLockEnabled()
                | Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (isPermissionGranted()) {
            titleView.setText(R.string.page_permission_accessibility_enabled_title);
            titleView.setTextColor(Color.parseColor("#FFFFFF"));
            subtitleView.setText(R.string.common_function_enabled);
            subtitleView.setTextColor(Color.parseColor("#FFF100"));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            settingsView.setVisibility(VISIBLE);
            imageView.setImageResource(useVolumeKeys ? R.drawable.volume_key_locked : R.drawable.softkey_locked);
            buttonView.setTextColor(0xffffdcf4);
            buttonView.setText(R.string.page_permission_btn_lock_failed);
            buttonView.setTypeface(null, Typeface.BOLD);
            buttonLayout.setBackgroundResource(R.drawable.btn_purchase_helper);
            buttonLayout.setVisibility(VISIBLE);
            lockFailedText.setText(useVolumeKeys ? R.string.page_permission_accessibility_failed_lock_virtual_keys : R.string.page_permission_accessibility_failed_lock_soft_keys);

            lockFailedLayout.setVisibility(VISIBLE);
        } else {
            titleView.setText(R.string.page_permission_accessibility_disabled_title);
            titleView.setTextColor(Color.parseColor("#FFF100"));

            subtitleView.setText(getContext().getString(R.string.page_permission_accessibility_disabled_subtitle, getContext().getString(R.string.app_name)));
            subtitleView.setTextColor(Color.parseColor("#FFFFFF"));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            settingsView.setVisibility(GONE);

            imageView.setImageResource(useVolumeKeys ? R.drawable.volume_key_unlocked : R.drawable.softkey_unlocked);
            buttonView.setTextColor(0xfffff100);
            buttonView.setText(R.string.common_btn_enable_now);
            buttonView.setTypeface(null, Typeface.NORMAL);
            buttonLayout.setBackgroundResource(R.drawable.btn_bg_blue);

            // The button is made visible in both branches, which undoes the INVISIBLE that
            // trackSuccess sets once the service is enabled.
            buttonLayout.setVisibility(VISIBLE);

            lockFailedLayout.setVisibility(GONE);
        }

        // Runs in both permission states, so the learn-more toggle works whether or not the
        // service is on.
        if (expanded) {
            learnMoreView.setText(R.string.page_permission_accessibility_collapse);
            descriptionView.setVisibility(VISIBLE);
        } else {
            learnMoreView.setText(R.string.page_permission_accessibility_expand);
            descriptionView.setVisibility(GONE);
        }

        // Expanded: let the image wrap and scroll to the description; collapsed: fill the scroll view.
        post(new Runnable() {
            @Override
            public void run() {
                if (expanded) {
                    // When expanded, the container goes back to WRAP_CONTENT, undoing any stretch
                    // from a collapsed pass, and the view scrolls to the bottom so the description
                    // comes into view.
                    ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageContainer.setLayoutParams(params);
                    imageContainer.invalidate();
                    scrollView.fullScroll(FOCUS_DOWN);
                } else {
                    // When collapsed, the container stretches to fill the leftover space. Example:
                    // a scroll view of 1000, content of 800 and a container of 200 give a height
                    // of 400.
                    int viewHeight = scrollView.getHeight();
                    int contentHeight = mainLayout.getHeight();
                    if (viewHeight > contentHeight) {
                        ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
                        params.height = viewHeight - contentHeight + imageContainer.getHeight();
                        imageContainer.setLayoutParams(params);
                        imageContainer.invalidate();
                    }
                    scrollView.fullScroll(FOCUS_UP);
                }
            }
        });
    }

    @Override
    boolean isPermissionGranted() {
        return TouchLockCommons.isAccessibilityServiceEnabled();
    }

    @Override
    public void bindViews() {
        super.bindViews();
        // Starts expanded, so the first updateLayout shows the description and the collapse text.
        expanded = true;

        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        settingsView = findViewById(R.id.settings);

        learnMoreView = findViewById(R.id.learn_more);

        buttonLayout = findViewById(R.id.button_layout);
        buttonView = findViewById(R.id.button);

        lockFailedLayout = findViewById(R.id.lock_failed);
        lockFailedText = findViewById(R.id.lock_failed_text);

        descriptionView = findViewById(R.id.description);

        imageView = findViewById(R.id.image);

        scrollView = findViewById(R.id.scroll_view);
        mainLayout = findViewById(R.id.main_layout);
        imageContainer = findViewById(R.id.image_container);

        // When FilterTouchesRelativeLayout reports a dropped touch, this opens BasicDialogActivity
        // with the action action_touch_event_dropped.
        buttonLayout.setCallback(new FilterTouchesRelativeLayout.Callback() {
            @Override
            public void onTouchDropped() {
                TouchLockCommons.startActivitySafely(getContext(), new Intent("action_touch_event_dropped", null, getContext(), BasicDialogActivity.class));
            }
        });
        buttonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(false);
            }
        });

        learnMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state and redraws the whole page, which also reruns the height
                // adjustment.
                expanded = !expanded;
                updateLayout();
            }
        });

        settingsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value is ignored here, unlike in trackClick.
                TouchLockCommons.openAccessibilitySettings(getMainActivity());
            }
        });
    }

    @Override
    void trackSuccess(boolean useToast) {
        super.trackSuccess(useToast);

        // A click made while the service was already enabled leads to no toast and no event.
        if (!wasEnabled) {
            boolean enabled = isPermissionGranted();
            if (useToast) {
                NotificationHelper.showPermissionToast(
                        enabled ? "permission_accessibility_enabled"
                                : "permission_accessibility_disabled");
            }

            if (enabled) {
                // INVISIBLE keeps the button's space; the next updateLayout makes it visible
                // again.
                buttonLayout.setVisibility(INVISIBLE);
                EventBus.getDefault().post(new PermissionEnabledEvent());
            }
        }
    }

    @Override
    void trackClick(boolean useToast) {
        super.trackClick(useToast);

        // Recorded before settings open, so trackSuccess can tell whether the service has changed
        // from off.
        wasEnabled = isPermissionGranted();
        // When settings do not open, no hint is shown and success is reported at once, without a
        // toast.
        if (TouchLockCommons.openAccessibilitySettings(getMainActivity())) {
            if (wasEnabled) {
                // Already enabled: showHintPage is used. When that page is removed, Samsung
                // devices also get the second accessibility hint page.
                WindowLayoutHelper.showHintPage("page_accessibility", new HintLayoutController() {
                    @Override
                    public void register(HintLayout layout) {
                        super.register(layout);

                        AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_1_display", "");
                    }

                    @Override
                    public void unregisterAndRemove(HintLayout layout) {
                        super.unregisterAndRemove(layout);

                        if (DeviceUtils.isSamsung()) {
                            // source is inherited from the superclass and passed through to the
                            // next hint page.
                            WindowLayoutHelper.showAccessibilityHintPage2("page_accessibility", PermissionAccessibilityLayout.this.source);
                        }
                    }

                    @Override
                    public void onHidingEnded(HintLayout layout) {
                        super.onHidingEnded(layout);
                        AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_1_lock", "");
                    }
                });
            } else {
                // Not yet enabled: showHint is used. When it is removed, Samsung devices get hint
                // page 1; other devices start a PermissionMonitor watcher for the accessibility
                // key and open settings again.
                WindowLayoutHelper.showHint("page_accessibility", new HintLayoutController() {
                    @Override
                    public void register(HintLayout layout) {
                        super.register(layout);
                        AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_1_display", "");
                    }

                    @Override
                    public void unregisterAndRemove(HintLayout layout) {
                        super.unregisterAndRemove(layout);
                        if (DeviceUtils.isSamsung()) {
                            WindowLayoutHelper.showAccessibilityHintPage1("page_accessibility", PermissionAccessibilityLayout.this.source);
                        } else {
                            PermissionMonitor.startWatcher("page_accessibility", "accessibility", PermissionAccessibilityLayout.this.source);
                            TouchLockCommons.openAccessibilitySettings(getMainActivity());
                        }
                    }

                    @Override
                    public void onHidingEnded(HintLayout layout) {
                        super.onHidingEnded(layout);

                        // Both controllers log the same display and lock events, so the analytics
                        // do not show which hint path ran.
                        AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_1_lock", "");
                    }
                });
            }
        } else {
            trackSuccess(false);
        }
    }

    @Override
    String getGAAction() {
        return "btnAccessibility180";
    }

    @Override
    public int getPage() {
        return 2;
    }
}
