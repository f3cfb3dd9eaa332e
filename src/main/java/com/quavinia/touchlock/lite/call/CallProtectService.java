/*
 * Runs call protection for one phone call as a small state machine driven by the actions that
 * PhoneStateReceiver sends to onStart. A ring or off-hook moves callState out of "init", resets
 * the matching per-type counter, starts proximity listening and preloads an ad. While the call is
 * active, the base class calls onProximityTriggered after a steady near reading, and this shows a
 * protect overlay for the current phase. At idle the service shows either a missed-call overlay or
 * a call-end overlay after a short delay, counts the hint, stops the sensor and stops itself. An
 * action that fits no allowed transition also resets callState to "init" and stops the service.
 */
package com.quavinia.touchlock.lite.call;

import android.content.Intent;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.ad.AdManager;
import com.quavinia.touchlock.lite.ad.AdRequestTracker;
import com.quavinia.touchlock.lite.ad.CallEndAd;
import com.quavinia.touchlock.lite.ad.MissedCallAd;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.lock.event.LockedFlag;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

public class CallProtectService extends ProximityService {
    /**
     * True only while the call came in by ringing and was not answered; at idle it selects the
     * missed-call path instead of the call-end path.
     */
    private boolean fromRing;
    /**
     * Takes the values "init", "incoming_call_ring", "incoming_call_off_hook",
     * "outgoing_call_off_hook" and briefly "idle".
     */
    private String callState = "init";
    private PhoneContact contact;
    /**
     * Set at off-hook and read at idle to get the call duration; zero means no start was recorded.
     */
    private long callStartMillis;

    private void showCallProtectHint() {
        if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_show_hint_call_protect_notification", true)) {
            // The count lives in the preference store rather than in this service, so it carries
            // across calls even though the service stops after each one.
            long count = RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("count_phone_state_idle");
            // Each ended call counts. The hint shows when the idle count is 1 and again at 3.
            // After the third showing the toggle is cleared, so the hint never appears again.
            if (count == 1) {
                NotificationHelper.showCallProtectHint();
            } else if (count == 3) {
                NotificationHelper.showCallProtectHint();
                RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("toggle_show_hint_call_protect_notification", false);
            }
        }
    }

    @Override
    void onProximityTriggered() {
        // The type picks both the per-call counter and the overlay kind: ringing checks for a
        // pocket, off-hook checks for face touching; any other state leaves type null and nothing
        // is shown.
        String type = null;
        boolean shouldCheck = false;
        switch (callState) {
            case "incoming_call_ring":
                shouldCheck = RemoteConfigManager.getInstance().getPreferenceStore().isPreventAnswerTheCall();
                type = "type_pocket";
                break;
            case "incoming_call_off_hook":
            case "outgoing_call_off_hook":
                shouldCheck = RemoteConfigManager.getInstance().getPreferenceStore().isPreventFaceTouching();
                type = "type_face_touching";
                break;
        }
        // At most three overlays per type per call, because the counter is reset at each ring or
        // off-hook transition. The counter rises only in onFinished, so an overlay still on screen
        // does not count yet.
        if (null != type && shouldCheck && getCount(type) < 3) {
            // Final copy so the anonymous callback can use the type.
            final String typeName = type;
            WindowLayoutHelper.showCallProtect(new CallTypeEntry(type, contact), new WindowLayoutHelper.Callback() {
                @Override
                public void onFinished() {
                    // The label joins type, the new count and purchase status, for example
                    // "type_pocket_2_" followed by the status label.
                    AnalyticsLogger2.logEvent("call_protect_layout_display_310", typeName + "_" + incrementCount(typeName) + "_" + PurchaseManager.getStatusLabel(), "", 1);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.startMonitorForeground(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationHelper.stopLegacyForeground(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        String action = intent.getAction();
        // String.valueOf turns a null action into "null", which matches no case and reaches the
        // reset at the end instead of throwing.
        switch (String.valueOf(action)) {
            case "action_phone_ring":
                // A ring counts only from "init"; repeated ring broadcasts while already active
                // return without changing state or stopping.
                if ("init".equals(callState)) {
                    callState = "incoming_call_ring";
                    // 设置个人信息
                    contact = PhoneContact.fromNumber(intent.getStringExtra("extra_number"));
                    fromRing = true;
                    resetCount("type_pocket");
                    EventBus.getDefault().post(new LockedFlag(false));
                    startListening();
                    // A native ad is preloaded when the ad is large or small native; otherwise a
                    // banner is loaded; nothing is loaded if it is neither.
                    if (AdManager.isCallProtectAllowed(true)) {
                        MissedCallAd missedCallAd = AdManager.getInstance().createMissedCallAd();
                        if (missedCallAd.isNativeLarge() || missedCallAd.isNativeSmall()) {
                            missedCallAd.preloadNative(new AdRequestTracker("call_protect_missed_call_ad", "admob_native_advanced", missedCallAd.getAdUnitId()));
                        } else if (missedCallAd.isBanner()) {
                            missedCallAd.load(new AdRequestTracker("call_protect_missed_call_ad", "admob_banner", missedCallAd.getAdUnitId()));
                        }
                    }
                    AnalyticsLogger2.logEvent("call_protect_phone_status", action, "", 1);
                }
                return;
            case "action_phone_off_hook":
                // Off-hook from "init" is an outgoing call; from ringing it is an answered
                // incoming call. LockedFlag is posted only for the outgoing case, because the ring
                // already posted it. In any other state the intent is ignored.
                if ("init".equals(callState)) {
                    callState = "outgoing_call_off_hook";
                    resetCount("type_face_touching");
                    EventBus.getDefault().post(new LockedFlag(false));
                } else if ("incoming_call_ring".equals(callState)) {
                    callState = "incoming_call_off_hook";
                    resetCount("type_face_touching");
                } else {
                    return;
                }
                // Clearing this sends an answered incoming call through the call-end path at idle,
                // not the missed-call path.
                fromRing = false;
                // The contact is looked up again from this intent's number. If that extra is
                // absent, the number becomes empty and the call-end overlay is skipped later.
                contact = PhoneContact.fromNumber(intent.getStringExtra("extra_number"));
                startListening();
                callStartMillis = System.currentTimeMillis();
                if (AdManager.isCallProtectAllowed(true)) {
                    CallEndAd callEndAd = AdManager.getInstance().createCallEndAd();
                    if (callEndAd.isNativeLarge() || callEndAd.isNativeSmall()) {
                        callEndAd.preloadNative(new AdRequestTracker("call_protect_note_ad", "admob_native_advanced", callEndAd.getAdUnitId()));
                    } else if (callEndAd.isBanner()) {
                        callEndAd.load(new AdRequestTracker("call_protect_note_ad", "admob_banner", callEndAd.getAdUnitId()));
                    }
                }
                AnalyticsLogger2.logEvent("call_protect_phone_status", action, "", 1);
                return;
            case "action_phone_idle":
                // Idle acts only from an active state; from "init" or "idle" it breaks out to the
                // reset at the end.
                switch (callState) {
                    case "incoming_call_ring":
                    case "incoming_call_off_hook":
                    case "outgoing_call_off_hook":
                        callState = "idle";
                        EventBus.getDefault().post(new LockedFlag(false));
                        if (fromRing) {
                            // 显示 missed call
                            if (1 == PurchaseManager.getMonthlyStatus()
                                    && RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_hide_missed_call_layout", false)) {
                                RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("count_hidden_missed_call");
                            } else {
                                RemoteConfigManager.getInstance().getPreferenceStore().addCallProtectLog(contact.getNumber());
                                MainApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        WindowLayoutHelper.showMissedCallSeaweed("phone_call");
                                    }
                                }, 1500L);
                            }
                        } else if (1 != PurchaseManager.getMonthlyStatus()
                                || !RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_hide_call_note", false)) {
                            final String number = contact.getNumber();
                            long duration = 0;
                            // Example: start at 10,000 ms and idle at 70,000 ms gives a duration
                            // of 60,000 ms. Without a recorded start, the duration stays 0 and no
                            // overlay is posted.
                            if (callStartMillis > 0) {
                                duration = System.currentTimeMillis() - callStartMillis;
                            }
                            // Cleared now so a later call can't reuse this start time.
                            callStartMillis = 0;
                            if (!TextUtils.isEmpty(number) && duration > 0) {
                                final long capturedDuration = duration;
                                MainApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        WindowLayoutHelper.showCallEndSeaweed(number, capturedDuration, 1);
                                    }
                                }, 1000);
                            }
                        }
                        // Cleanup for an active call, ending in an early return so the shared
                        // reset below is not run again.
                        showCallProtectHint();
                        stopListening();
                        AnalyticsLogger2.logEvent("call_protect_phone_status", action, "", 1);
                        callState = "init";
                        stopSelf();
                        return;
                }
                break;
        }
        // Reached for unknown actions and for idle while no call is active.
        callState = "init";
        stopSelf();
    }
}
