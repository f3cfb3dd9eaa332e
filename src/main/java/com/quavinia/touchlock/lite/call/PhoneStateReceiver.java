/*
 * Turns ACTION_PHONE_STATE_CHANGED broadcasts into start commands for CallProtectService. Ringing
 * may first unlock the current lock, then sends "action_phone_ring" with the incoming number.
 * Off-hook sends "action_phone_off_hook". Both are sent only when extra protection is enabled.
 * Idle sends "action_phone_idle" every time, and the service ignores it unless a call is active.
 */
package com.quavinia.touchlock.lite.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockUtils;

public class PhoneStateReceiver extends BroadcastReceiver {
    private void notifyIdle(Context context){
        // Sent without checking the protection setting; a service with no active call just resets
        // and stops itself.
        ContextCompat.startForegroundService(context, new Intent("action_phone_idle", null, context, CallProtectService.class));
    }

    private void handleOffHook(Context context, Intent intent) {
        // 判断是否启动了 callProtect
        if (TouchLockCommons.isExtraProtectionEnabled()) {
            Intent srv = new Intent("action_phone_off_hook", null, context, CallProtectService.class);
            // The incoming-number extra may be absent, and PhoneContact.fromNumber then treats the
            // number as empty.
            srv.putExtra("extra_number", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            ContextCompat.startForegroundService(context, srv);
        }
    }

    private void handleRinging(Context context, Intent intent) {
        // The unlock happens before the service is started, and only when a lock is current and
        // the phone-calls preference is on.
        if (LockManager.getInstance().hasCurrent()) {
            // 自动解锁
            if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("key_phone_calls_unlocking")) {
                LockUtils.unlock("unlock_by_phone_calls");
            }
        }
        if (TouchLockCommons.isExtraProtectionEnabled()) {
            Intent srv = new Intent("action_phone_ring", null, context, CallProtectService.class);
            srv.putExtra("extra_number", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            ContextCompat.startForegroundService(context, srv);
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                    // States other than ringing, off-hook and idle are ignored.
                    String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (TextUtils.equals(TelephonyManager.EXTRA_STATE_RINGING, extra)) {
                        handleRinging(context, intent);
                    } else if (TextUtils.equals(TelephonyManager.EXTRA_STATE_OFFHOOK, extra)) {
                        handleOffHook(context, intent);
                    } else if (TextUtils.equals(TelephonyManager.EXTRA_STATE_IDLE, extra)) {
                        notifyIdle(context);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
