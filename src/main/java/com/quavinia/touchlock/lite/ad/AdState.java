/*
 * Pairs a state string with the ad source it applies to, and turns that state into what the caller
 * needs. createWithAdSource fixes the state to unlock_ad_enabled for a given source, while create
 * takes any state with a default source. buildIntent maps each disabled-hint state to an intent
 * action aimed at one of two dialog activities. The predicate methods classify the state for the
 * caller.
 */
package com.quavinia.touchlock.lite.ad;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.dialog.ImageDialogActivity;
import com.quavinia.touchlock.lite.dialog.UnlockDialogActivity;

public class AdState {
    public String state;
    public AdSourceInfo adSourceInfo;

    private AdState() {
    }

    /**
     * The default AdSourceInfo has adSource "none" and empty unit ids.
     */
    public static AdState create(String state) {
        AdState adState = new AdState();
        adState.state = state;
        adState.adSourceInfo = AdSourceInfo.create();
        return adState;
    }

    /**
     * Stores the given source as is. toString and isUnlockAdEnabled dereference it, so it must not
     * be null.
     */
    public static AdState createWithAdSource(AdSourceInfo adSourceInfo) {
        AdState adState = new AdState();
        adState.state = "unlock_ad_enabled";
        adState.adSourceInfo = adSourceInfo;
        return adState;
    }

    /**
     * simpleDialog picks ImageDialogActivity and otherwise UnlockDialogActivity; the action string
     * is the same for both. Any state outside the eight hint cases, including unlock_ad_enabled,
     * yields null, so callers must check the result.
     */
    public Intent buildIntent(Context context, boolean simpleDialog) {
        Intent intent = null;
        // String.valueOf turns a null state into "null", which matches no case, so the switch does
        // not throw a NullPointerException.
        switch (String.valueOf(state)) {
            case "unlock_ad_disabled_hint_dialog_score_purchased":
                intent = simpleDialog ? new Intent("action_unlock_score_purchased", null, context, ImageDialogActivity.class) : new Intent("action_unlock_score_purchased", null, context, UnlockDialogActivity.class);
                break;
            case "unlock_ad_disabled_hint_dialog_score_not_purchased":
                intent = simpleDialog ? new Intent("action_unlock_score_not_purchased", null, context, ImageDialogActivity.class) : new Intent("action_unlock_score_not_purchased", null, context, UnlockDialogActivity.class);
                break;
            case "unlock_ad_disabled_hint_dialog_facebook_share":
                intent = simpleDialog ? new Intent("action_unlock_share_to_facebook", null, context, ImageDialogActivity.class) : new Intent("action_unlock_share_to_facebook", null, context, UnlockDialogActivity.class);
                break;
            case "unlock_ad_disabled_hint_dialog_accessibility_new":
                intent = simpleDialog ? new Intent("action_unlock_accessibility_new", null, context, ImageDialogActivity.class) : new Intent("action_unlock_accessibility_new", null, context, UnlockDialogActivity.class);
                break;
            case "unlock_ad_disabled_hint_dialog_accessibility_replaced":
                intent = simpleDialog ? new Intent("action_unlock_accessibility_replaced", null, context, ImageDialogActivity.class) : new Intent("action_unlock_accessibility_replaced", null, context, UnlockDialogActivity.class);
                break;
            case "unlock_ad_disabled_hint_dialog_accessibility_removed":
                intent = simpleDialog ? new Intent("action_unlock_accessibility_removed", null, context, ImageDialogActivity.class) : new Intent("action_unlock_accessibility_removed", null, context, UnlockDialogActivity.class);
                break;
            case "unlock_ad_disabled_hint_dialog_new_feature_fingerprint":
                intent = simpleDialog ? new Intent("action_unlock_new_feature_unlock_method_fingerprint", null, context, ImageDialogActivity.class) : new Intent("action_unlock_new_feature_unlock_method_fingerprint", null, context, UnlockDialogActivity.class);
                break;
            case "unlock_ad_disabled_hint_dialog_accessibility_fingerprint":
                intent = simpleDialog ? new Intent("action_unlock_accessibility_fingerprint", null, context, ImageDialogActivity.class) : new Intent("action_unlock_accessibility_fingerprint", null, context, UnlockDialogActivity.class);
                break;
        }
        // Launch flags from TouchLockCommons are applied only when a case matched.
        if (intent != null) {
            intent.setFlags(TouchLockCommons.getActivityFlags());
        }
        return intent;
    }

    public boolean isUnlockAdEnabled() {
        // Both parts must hold: the enabled state alone is not enough when AdUtils does not treat
        // the source as an unlock source.
        return TextUtils.equals("unlock_ad_enabled", state) && AdUtils.isUnlockSource(adSourceInfo.adSource);
    }

    public boolean isFloatingWindowError() {
        // The two floating-window failure states, missing permission and failing to add, count as
        // errors. A null state is compared as "null" and gives false.
        switch (String.valueOf(state)) {
            case "unlock_ad_disabled_unlock_by_lock_screen_no_permission_to_add_floating_window":
            case "unlock_ad_disabled_unlock_by_lock_screen_error_to_add_floating_window":
                return true;

            default:
                return false;
        }
    }

    /**
     * True only for the exact consent-status state; null gives false.
     */
    public boolean isConsentNeeded() {
        return TextUtils.equals("unlock_ad_disabled_need_to_set_consent_status", state);
    }

    @Override
    public String toString() {
        // Throws NullPointerException when adSourceInfo is null.
        return "state: " + state + ", adSourceInfo: " + adSourceInfo.toString();
    }
}
