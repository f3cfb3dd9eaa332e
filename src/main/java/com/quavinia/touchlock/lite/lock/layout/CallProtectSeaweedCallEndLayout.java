/*
 * Shows a bottom-anchored, slide-up panel after a call ends. It displays the caller's number, the
 * call length and any saved note, with an optional ad. create() inflates the panel and fills it
 * through bindData(). onDisplayed() must run once the window is added: it registers for EventBus
 * events and home-key presses and slides the panel in. Each close path ends in closeLayout(): back
 * key, home key, close button, call-log icon, note edit, LockedFlag and CloseCallEndLayoutEvent.
 * closeLayout() runs once, slides the panel out, undoes both registrations and reports the ad if
 * one was shown.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.ad.AdManager;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.call.CallInfo;
import com.quavinia.touchlock.lite.call.PhoneContact;
import com.quavinia.touchlock.lite.lock.CallProtectSeaweedNoteEditorActivity;
import com.quavinia.touchlock.lite.lock.event.CloseCallEndLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.LockedFlag;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Slide up overlay on call end indicating call duration.
 */
public class CallProtectSeaweedCallEndLayout extends FrameLayout implements View.OnClickListener,
        AdBannerPresenter.AdHost {

    private String number;
    /**
     * How many times this panel has been shown, as given by the caller; it goes into the analytics
     * label and the editor intent.
     */
    private int displayTimes;
    private long duration;
    private View rootView;

    private boolean dismissed;
    private TouchLockCommons.HomeKeyReceiver closeCallback;

    /**
     * True only when an ad was actually placed; it drives ad container visibility and the ad
     * report on close.
     */
    private boolean hasAd;

    public CallProtectSeaweedCallEndLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Synchronized and guarded by dismissed, so the many close paths tear down only once. Each
     * close is reported to AdManager only when an ad was shown.
     */
    private synchronized void closeLayout() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        AdBannerPresenter.slideOutAndRemove(this, rootView);
        EventBus.getDefault().unregister(this);
        TouchLockCommons.unregisterHomeKeyReceiver(getContext(), closeCallback);
        if (hasAd) {
            AdManager.getInstance().reportCallEndAd();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if (KeyEvent.ACTION_UP == action) {
            // Only the release of the back key closes the panel; every event still goes on to
            // super.
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                closeLayout();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The only path that calls bindData; the constructor binds nothing.
     */
    public static CallProtectSeaweedCallEndLayout create(LayoutInflater inflater, String number,
            long duration, int displayTimes) {
        CallProtectSeaweedCallEndLayout callEndInfo = (CallProtectSeaweedCallEndLayout)
                inflater.inflate(R.layout.layout_call_protect_seaweed_call_end, null);
        callEndInfo.bindData(number, duration, displayTimes);
        return callEndInfo;
    }

    private void bindData(String number, long duration, int displayTimes) {
        this.number = number;
        this.duration = duration;
        this.displayTimes = displayTimes;

        rootView = findViewById(R.id.root_container);

        PhoneContact contact = PhoneContact.fromNumber(number);
        String numberText = contact.getDisplayNumber();
        String extraText = getResources().getString(R.string.call_protect_note_title, numberText);
        SpannableString spannableString = new SpannableString(extraText);
        // The 16dp size covers everything except the trailing number and the one character before
        // it. This relies on the formatted title ending with the number. For example, a
        // 25-character title ending in a 12-character number sizes its first 12 characters.
        spannableString.setSpan(new AbsoluteSizeSpan((int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()))),
                0, extraText.length() - numberText.length() - 1, 0);

        TextView titleView = findViewById(R.id.title);
        titleView.setText(spannableString);

        // Under an hour the format is mm:ss, otherwise h:mm:ss. For example, 3,725,000 ms is 3725
        // s, which gives 1 hour, (3725 - 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, or
        // "1:02:05". 125,000 ms gives "02:05".
        long seconds = duration / 1000;
        TextView timeView = findViewById(R.id.time);
        long hours = TimeUnit.HOURS.toSeconds(1);
        if (seconds / hours > 0) {
            int hour = (int) (seconds / hours);
            long minutes = seconds - TimeUnit.HOURS.toSeconds(hour);
            minutes = minutes / 60;
            seconds = seconds % 60;
            timeView.setText(String.format(Locale.ENGLISH, "%d:%02d:%02d", hour, minutes, seconds));
        } else {
            long minutes = seconds / 60;
            seconds = seconds % 60;
            timeView.setText(String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds));
        }

        View iconContainer = findViewById(R.id.icon_container);
        iconContainer.setOnClickListener(this);
        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        TextView noteText = findViewById(R.id.note);
        CallInfo callInfo = RemoteConfigManager.getInstance().getAppConfigStore()
                .findNote(this.number);
        noteText.setText(callInfo != null ? callInfo.title : null);
        View noteContainer = findViewById(R.id.note_container);
        noteContainer.setOnClickListener(this);
        View editButton = findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this);

        // Created here but registered only in onDisplayed; closeLayout unregisters it.
        closeCallback = new TouchLockCommons.HomeKeyReceiver() {
            @Override
            public void onHomeKey() {
                closeLayout();
            }
        };

        ViewGroup adContainer = findViewById(R.id.ad_area);
        // An ad is tried only when AdManager allows it. Any Throwable from showAd counts as no ad,
        // so an ad failure never stops the panel from showing.
        if (AdManager.isCallProtectAllowed(false)) {
            AdBannerPresenter presenter = new AdBannerPresenter(this);
            try {
                hasAd = presenter.showAd(adContainer, "call_protect_note_ad");
            } catch (Throwable t) {
                hasAd = false;
            }
        }
        if (hasAd) {
            adContainer.setVisibility(View.VISIBLE);
        } else {
            // With no ad, the area is hidden and emptied, so no partly built ad view is left
            // behind.
            adContainer.setVisibility(View.GONE);
            adContainer.removeAllViews();
        }
    }

    /**
     * Full width and content height, anchored to the bottom. FLAG_NOT_TOUCH_MODAL lets touches
     * outside the panel reach the windows behind it.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = TouchLockCommons.getOverlayWindowType(false);
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    /**
     * Call once, after the window is added; closeLayout undoes both registrations. The slide-in is
     * posted so that it runs after the current main-thread work.
     */
    public void onDisplayed() {
        EventBus.getDefault().register(this);
        TouchLockCommons.registerHomeKeyReceiver(getContext(), closeCallback);
        post(new Runnable() {
            @Override
            public void run() {
                AdBannerPresenter.slideIn(rootView);
            }
        });
        // The label joins the show count, ad state and purchase status, for example "3_ad_"
        // followed by the status label.
        AnalyticsLogger2.logEvent("call_end_layout_display", String.valueOf(displayTimes)
                        + "_" + (hasAd ? "ad" : "no_ad") + "_" + PurchaseManager.getStatusLabel() ,
                "", 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_container:
                TouchLockCommons.openCallLog();
                closeLayout();
                break;
            case R.id.close_button:
                closeLayout();
                break;
            case R.id.btn_edit:
            case R.id.note_container:
                // NEW_TASK is needed to start an activity from this non-activity context.
                // CLEAR_TASK clears the task the editor lands in. The number, duration and show
                // count go with it as extras.
                Intent intent = new Intent(getContext(), CallProtectSeaweedNoteEditorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("number", number);
                intent.putExtra("duration", duration);
                intent.putExtra("displayTimes", displayTimes);
                TouchLockCommons.startActivitySafely(getContext(), intent);
                closeLayout();
                break;
        }
    }

    /**
     * Both events close the panel; the LockedFlag value is not read.
     */
    @Subscribe
    public void onEvent(LockedFlag locked) {
        closeLayout();
    }

    @Subscribe
    public void onEvent(CloseCallEndLayoutEvent event) {
        closeLayout();
    }
}
