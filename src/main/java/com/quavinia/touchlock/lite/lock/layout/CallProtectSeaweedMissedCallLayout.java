/*
 * Shows a bottom-of-screen overlay that summarizes the stored missed-call log. The panel shows the
 * total number of entries and up to three distinct numbers, newest first, each with its repeat
 * count, plus a "..." tag when more numbers exist. create() inflates the view and builds
 * everything in setup(). show() then registers for lock and position events and the home key, logs
 * display analytics and slides the panel in. Tapping a number, the icon or the close button, or
 * pressing Back or Home, ends the panel through dismiss(true), which also clears the log; lock or
 * position events and the contacts-permission request end it with dismiss(false) and keep the log.
 * When the panel is opened from a phone call, a delayed prompt for the contacts permission may
 * replace the banner ad.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.AttributeSet;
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
import com.quavinia.touchlock.lite.call.PhoneContact;
import com.quavinia.touchlock.lite.lock.CallProtectPermissionReadContactsActivity;
import com.quavinia.touchlock.lite.lock.event.LockedFlag;
import com.quavinia.touchlock.lite.lock.event.PositionState;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

import pub.devrel.easypermissions.EasyPermissions;

public class CallProtectSeaweedMissedCallLayout extends FrameLayout implements AdBannerPresenter.AdHost, CallProtectSeaweedPermissionReadContacts.ContactsPermissionCallback {

    /**
     * Tags in display order: up to three real entries, then at most one placeholder. Tag click
     * positions index straight into this list.
     */
    private List<MissedCallEntry> items;
    /**
     * True only when the banner actually loaded in setup(). dismiss() reports the ad on that
     * basis, and show() puts it in the analytics label.
     */
    private boolean adShown;
    /**
     * Guards dismiss() so the slide-out, the unregistration and the log clearing happen once, even
     * when several close triggers fire.
     */
    private boolean dismissed;
    private View rootContainer;
    private TouchLockCommons.HomeKeyReceiver closeListener;
    private CallProtectSeaweedPermissionReadContacts permissionArea;
    private boolean showContactsPrompt;
    private String totalText;

    public CallProtectSeaweedMissedCallLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Synchronized with the dismissed flag, so a tag click racing with a lock event or the home
     * key still tears down once. The first caller's closed value decides whether the log is
     * cleared.
     */
    private synchronized void dismiss(boolean closed) {
        if (dismissed) {
            return;
        } else {
            dismissed = true;
        }

        AdBannerPresenter.slideOutAndRemove(this, rootContainer);

        EventBus.getDefault().unregister(this);
        TouchLockCommons.unregisterHomeKeyReceiver(getContext(), closeListener);

        if (adShown) {
            AdManager.getInstance().reportMissedCallAd();
        }

        // Only a user-driven close (closed true) clears the missed-call log. Lock or position
        // events and leaving for the permission screen keep it.
        if (closed) {
            RemoteConfigManager.getInstance().getPreferenceStore().clearCallProtectLog();
        }
    }

    /**
     * Full-width, content-high window at the bottom of the screen. FLAG_NOT_TOUCH_MODAL lets
     * touches outside the panel reach the windows behind it. Leaving out FLAG_NOT_FOCUSABLE lets
     * the window take key focus, which dispatchKeyEvent needs in order to see Back.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.type = TouchLockCommons.getOverlayWindowType(false);

        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;

        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    /**
     * One tag: a number with how many times it appears in the log, or, when built with no
     * arguments, the "..." placeholder for numbers beyond the first three.
     */
    static class MissedCallEntry {

        MissedCallEntry() {
            isPlaceholder = true;
        }

        MissedCallEntry(String number, int count) {
            this.number = number;
            this.count = count;
        }

        public String number;
        public int count;
        public boolean isPlaceholder;

        /**
         * A placeholder or an empty number has nothing to dial, so both open the call log instead
         * of the dialer.
         */
        void dial() {
            if (TextUtils.isEmpty(number) || isPlaceholder) {
                TouchLockCommons.openCallLog();
            } else {
                TouchLockCommons.openDialer(number);
            }
        }
    }

    /**
     * Must be followed by show(). setup() alone builds the views but registers no listeners for
     * events or the home key.
     */
    public static CallProtectSeaweedMissedCallLayout create(LayoutInflater inflater, String source) {
        CallProtectSeaweedMissedCallLayout view = (CallProtectSeaweedMissedCallLayout) inflater.inflate(R.layout.layout_call_protect_seaweed_missed_call, null);
        view.setup(source);
        return view;
    }

    private void setup(String source) {
        rootContainer = findViewById(R.id.root_container);

        // One entry per missed call, with the newest last, so repeated strings count calls from
        // the same number.
        JSONArray log = RemoteConfigManager.getInstance().getPreferenceStore().getCallProtectLog();

        // Counts calls per number. For example, a log of A, B, A, C, D gives A=2, B=1, C=1, D=1.
        Map<String, Integer> calls = new HashMap<>();
        for (int i = 0; i < log.length(); i++) {
            String number = log.optString(i);
            if (calls.containsKey(number)) {
                calls.put(number, calls.get(number) + 1);
            } else {
                calls.put(number, 1);
            }
        }

        // Taken before the loop below, because that loop removes keys from calls. With the
        // example's four distinct numbers this is true.
        boolean hasMore = calls.keySet().size() > 3;
        items = new ArrayList<>();
        // newest first, at most three distinct numbers
        for (int i = log.length() - 1; i >= 0; i--) {
            if (items.size() >= 3) {
                break;
            }

            String number = log.optString(i);
            if (calls.containsKey(number)) {
                // remove() both hands over the count and stops a repeated number from being added
                // twice. In the example the walk adds D, C and B, each with count 1, then stops at
                // three, so A is not shown.
                items.add(new MissedCallEntry(number, calls.remove(number)));
            }
        }
        // The placeholder goes last, so when present it is always the fourth tag.
        if (hasMore) {
            items.add(new MissedCallEntry());
        }


        // The total counts every log entry, not distinct numbers: 5 in the example.
        totalText = String.valueOf(log.length());
        ((TextView) findViewById(R.id.total_missed_calls)).setText(totalText);

        TagFlowLayout mFlowLayout = findViewById(R.id.call_protect_log);
        TagAdapter<MissedCallEntry> mLogsAdapter = new TagAdapter<MissedCallEntry>(items) {

            @Override
            public View getView(FlowLayout parent, int position, MissedCallEntry entry) {
                String number = entry.number;

                // Labels are "..." for the placeholder, the unknown-number string for an empty
                // number, and otherwise the formatted number, with " (n)" appended when n > 1,
                // such as " (2)" for a number called twice.
                if (entry.isPlaceholder) {
                    number = "...";
                } else {
                    if (TextUtils.isEmpty(number)) {
                        number = getContext().getString(R.string.call_protect_unknown_number);
                    } else {
                        number = PhoneContact.fromNumber(number).getDisplayNumber();
                    }

                    number = number + (entry.count > 1 ? (" (" + entry.count + ")") : "");
                }

                View v = LayoutInflater.from(getContext()).inflate(R.layout.call_protect_log_tag_view, null);
                ((TextView) v.findViewById(R.id.title)).setText(number);
                return v;
            }
        };
        mFlowLayout.setAdapter(mLogsAdapter);

        mFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Any tag, including the placeholder, dials or opens the call log and then clears
                // the log through dismiss(true).
                MissedCallEntry item = items.get(position);
                item.dial();

                dismiss(true);
                AnalyticsLogger2.logEvent("missed_call_numbers", "click", "", 1L);
                return true;
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });

        findViewById(R.id.icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TouchLockCommons.openCallLog();
                dismiss(true);
                AnalyticsLogger2.logEvent("missed_call_icon", "click", "", 1L);
            }
        });

        // Pressing Home counts as a user close and clears the log. The receiver is registered only
        // in show().
        closeListener = new TouchLockCommons.HomeKeyReceiver() {
            @Override
            public void onHomeKey() {
                dismiss(true);
            }
        };

        // Defaults to showing an ad; only the phone-call contacts prompt below turns it off.
        boolean showAd = true;


        // This applies only when opened from a phone call. Each such screen is counted; the counter
        // holds the earlier ones, so 0 (the first screen) also passes the modulo test. Each prompt
        // shown is counted too, and the prompt stops once its own counter exceeds 3.
        if (TextUtils.equals("phone_call", source)) {
            long counter = RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("count_call_protect_seaweed_missed_call") - 1;
            // every third missed call screen asks for the contacts permission instead of showing an ad
            if (!EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_CONTACTS) && (counter % 3 == 0)
                    && RemoteConfigManager.getInstance().getPreferenceStore().getLongOrZero("count_call_protect_seaweed_missed_call_permission_read_contacts") <= 3) {
                // A screen that gets the prompt makes no ad request at all. The prompt counter is
                // bumped only when the prompt is chosen.
                showAd = false;
                showContactsPrompt = true;
                RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("count_call_protect_seaweed_missed_call_permission_read_contacts");
            }
        }


        // The callback is set on every screen, but show() makes the area visible only when
        // showContactsPrompt is set.
        permissionArea = findViewById(R.id.permission_area);
        permissionArea.setCallback(this);

        ViewGroup adArea = findViewById(R.id.ad_area);

        // When ads are not allowed or the prompt was chosen, the ad area keeps its layout-defined
        // visibility and adShown stays false.
        if (AdManager.isCallProtectAllowed(false) && showAd) {
            AdBannerPresenter presenter = new AdBannerPresenter(this);
            // Any Throwable while loading the banner counts as no ad, so the panel still shows.
            try {
                adShown = presenter.showAd((ViewGroup) adArea, "call_protect_missed_call_ad");
            } catch (Throwable t) {
                adShown = false;
            }

            if (adShown) {
                adArea.setVisibility(VISIBLE);
            } else {
                // Hidden and emptied when nothing loaded, so no blank banner space is left in the
                // panel.
                adArea.setVisibility(GONE);
                adArea.removeAllViews();
            }
        }
    }

    @Override
    public void onRequestPermission() {
        Intent intent = new Intent(getContext(), CallProtectPermissionReadContactsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("source", "call_protect_missed_call");
        TouchLockCommons.startActivitySafely(getContext(), intent);

        dismiss(false);
    }

    @Override
    public void onDismissPermission() {
        permissionArea.setVisibility(GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.ACTION_UP == event.getAction()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    dismiss(true);
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Pairs with dismiss(), which undoes the EventBus and home-key registration made here.
     */
    public void show() {
        EventBus.getDefault().register(this);
        TouchLockCommons.registerHomeKeyReceiver(getContext(), closeListener);

        // Logs two display events: the log size, and a label such as ad_<status>_no_read_contacts
        // built from adShown, the purchase status and whether the prompt is shown.
        AnalyticsLogger2.logEvent("missed_call_numbers", totalText, "", 1L);
        AnalyticsLogger2.logEvent("missed_call_layout_display", (adShown ? "ad" : "no_ad") + "_" + PurchaseManager.getStatusLabel() + "_" + (showContactsPrompt ? "read_contacts" : "no_read_contacts"), "", 1L);

        // Posted, so the slide-in runs in a later pass of the UI loop rather than inside show().
        post(new Runnable() {
            @Override
            public void run() {
                AdBannerPresenter.slideIn(rootContainer);
            }
        });

        if (showContactsPrompt) {
            // The prompt appears one second after the panel, not with it.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    permissionArea.setVisibility(VISIBLE);
                }
            }, 1000);
        }
    }

    @Subscribe
    public void onEvent(LockedFlag event) {
        dismiss(false);
    }

    @Subscribe
    public void onEvent(PositionState event) {
        dismiss(false);
    }
}
