/*
 * Runs face-touching protection for the length of one IM call. onStart takes the call and idle
 * actions: a call action records the call, resets the per-call display count on its first
 * notification and starts proximity listening. Any other action clears the call, closes a showing
 * guard, stops listening and stops the service. Meanwhile, onProximityTriggered reads the shared
 * call field and the remote preference to decide whether the overlay may show again. The
 * foreground notification spans onCreate to onDestroy.
 */
package com.quavinia.touchlock.lite.call;

import android.content.Intent;

import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.lock.event.LockedFlag;
import com.quavinia.touchlock.lite.notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Face-touching protection for IM calls. MyNotificationListenerService sends "action_im_call"
 * while a protected IM package shows its call notification and "action_im_idle" once it is
 * removed. In between, a steady near reading shows the call protect overlay.
 */
public class CallProtectIMService extends ProximityService {
    /**
     * The IM call in progress, or null between calls; a proximity reading with no call shows
     * nothing.
     */
    private FaceTouchCall call;

    @Override
    void onProximityTriggered() {
        // As for phone calls, the overlay shows at most 3 times per call.
        if (call != null && RemoteConfigManager.getInstance().getPreferenceStore().isPreventFaceTouchingForIm()
                && getCount(call.type) < 3) {
            // The type is copied because the callback runs after the overlay finishes, by which
            // time an idle action may have set call to null.
            final String typeName = call.type;
            WindowLayoutHelper.showCallProtect(call, new WindowLayoutHelper.Callback() {
                @Override
                public void onFinished() {
                    // The count is raised only when the overlay finishes, and its new value goes
                    // into the label, e.g. "type_face_touching_im_2_" followed by the purchase
                    // status.
                    AnalyticsLogger2.logEvent("call_protect_layout_display_310", typeName + "_im_" + incrementCount(typeName) + "_" + PurchaseManager.getStatusLabel(), "", 1);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started in onCreate so the service is in the foreground before the first onStart is
        // handled.
        NotificationHelper.startForegroundService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listening is stopped here as well, so a service destroyed in the middle of a call leaves
        // no sensor registered.
        stopListening();
        NotificationHelper.stopForegroundService(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if ("action_im_call".equals(intent.getAction())) {
            // A call notification that is posted again during the same call keeps the count.
            if (call == null) {
                // Reached only on the first call action after an idle, so each new call starts
                // again from zero.
                resetCount("type_face_touching");
            }
            // Replaced on every call action, so the overlay uses the newest title and icon. A
            // missing icon id becomes 0, and getIcon then falls back to the app icon.
            call = new FaceTouchCall(intent.getStringExtra("extra_package_name"),
                    intent.getIntExtra("extra_small_icon_res_id", 0), intent.getStringExtra("extra_title"));
            startListening();
            return;
        }
        // "action_im_idle" or any other action ends the call; as for phone calls, LockedFlag(false)
        // closes a guard still showing.
        call = null;
        EventBus.getDefault().post(new LockedFlag(false));
        stopListening();
        // Stopping here leaves call null, so the next call action builds a fresh service and
        // count.
        stopSelf();
    }
}
