/*
 * Adds one-shot analytics to permission pages: display, click and success are each logged at most
 * once per instance. bindViews sets the page category and label, and a start intent from a
 * notification overwrites them. The clicked flag links the calls: trackClick sets it and
 * trackSuccess clears it.
 */
package com.quavinia.touchlock.lite.pages;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;

abstract class TrackedPageLayout extends BasePageLayout {
    private String actionLabel;
    private String category;
    private boolean clicked;
    private boolean firstClick = true;
    private boolean firstSuccess = true;
    private boolean firstView = true;
    protected String source;
    abstract String getGAAction();

    abstract boolean isPermissionGranted();

    public TrackedPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // String.valueOf turns a null action into the text "null", which matches no case, so the
        // switch never receives null.
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case "action_grant_permission_end_app_usage":
            case "action_grant_permission_end_accessibility":
                trackSuccess(true);
                break;
            case "action_grant_permission_start_app_usage":
            case "action_grant_permission_start_accessibility":
                // The permission flow was started from a notification.
                this.category = "V2_Notification";
                // The intent's data string replaces the label from getGAAction.
                this.actionLabel = intent.getDataString();
                this.source = "notification";
                trackClick(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageShown() {
        // Skipped while a click is waiting for its result. firstView is cleared only when the
        // event is actually sent.
        if (this.firstView && !this.clicked) {
            this.firstView = false;
            AnalyticsLogger2.logEvent("V2_Page", this.actionLabel, "display");
        }
    }

    @Override
    public CharSequence getTitle() {
        return getContext().getText(R.string.guide_intro);
    }

    public void bindViews() {
        this.category = "V2_Page";
        this.actionLabel = getGAAction();
        this.source = "page";
    }

    void trackSuccess(boolean fromNotification) {
        this.clicked = false;
        // Logging needs the permission granted at call time and a non-empty category and label. If
        // any check fails, firstSuccess stays true, so a later call can still log.
        if (this.firstSuccess && isPermissionGranted() && !TextUtils.isEmpty(this.category) && !TextUtils.isEmpty(this.actionLabel)) {
            this.firstSuccess = false;
            AnalyticsLogger2.logEvent(this.category, this.actionLabel, "success");
        }
    }

    void trackClick(boolean fromNotification) {
        this.clicked = true;
        // An empty category or label, as before bindViews runs, leaves firstClick set, so that
        // click does not use up the one-time log.
        if (this.firstClick && !TextUtils.isEmpty(this.category) && !TextUtils.isEmpty(this.actionLabel)) {
            this.firstClick = false;
            AnalyticsLogger2.logEvent(this.category, this.actionLabel, "click");
        }
    }

    @Override
    public int getBgColorResId() {
        return R.color.primary_color_blue;
    }

    @Override
    public void onPageStopped() {
    }

    @Override
    public void onPageStarted() {
    }
}
