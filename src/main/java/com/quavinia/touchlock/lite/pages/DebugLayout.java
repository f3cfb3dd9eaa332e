/*
 * Diagnostic page. Each time it is shown, it requests an ad consent update and fills three views:
 * the stored accessibility service package name as indented JSON, the stored forced-consent toggle
 * on a checkbox, and the stored job log lines in a console. Request log events delivered on the
 * main thread are formatted as JSON and prepended to a log view, so the newest entry appears
 * first.
 */
package com.quavinia.touchlock.lite.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.billing.event.PurchaseEvent;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.tracking.request.RequestLogEvent;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugLayout extends BasePageLayout {
    private CheckBox consentCheckBox;
    private TextView logView;
    private TextView statusView;
    private TextView consoleView;

    public DebugLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPageShown() {
        TouchLockCommons.requestAdConsentUpdate();
        showAccessibilityStatus();
        updateConsentCheckBox();
        showConsole();
    }

    /**
     * Puts each stored job log entry on its own line. optString turns non-string entries into
     * text, and an empty array leaves the console blank.
     */
    private void showConsole() {
        StringBuilder builder = new StringBuilder();
        JSONArray logs = RemoteConfigManager.getInstance().getPreferenceStore().getJobLogs();
        int count = logs.length();
        for (int i = 0; i < count; i++) {
            builder.append(logs.optString(i));
            builder.append("\n");
        }
        consoleView.setText(builder.toString());
    }

    private void showAccessibilityStatus() {
        try {
            PreferenceStore store = RemoteConfigManager.getInstance().getPreferenceStore();
            JSONObject object = new JSONObject();
            // The value stored is the package name string, not a boolean. With org.json, putting a
            // null value removes the key, so a missing name prints as {}.
            object.put("AccessibilityEnabled", store.getAccessibilityServicePackageName());

            // Indents the JSON by 4 spaces. If building the JSON fails, the exception message is
            // shown in its place.
            statusView.setText(object.toString(4));
        } catch (JSONException e) {
            statusView.setText(e.getMessage());
        }
    }

    private void updateConsentCheckBox() {
        PreferenceStore store = RemoteConfigManager.getInstance().getPreferenceStore();
        // The checkbox only mirrors the stored toggle; no listener is attached here, so checking
        // it does not write the toggle back.
        boolean isConsentForced = store.getBoolean("toggle_force_set_consent_status");
        consentCheckBox.setChecked(isConsentForced);
    }

    @Override
    public int getPage() {
        return 6;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PurchaseEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLogEvent event) {
        appendRequestLog(event);
    }

    private void appendRequestLog(RequestLogEvent event) {
        JSONObject object = new JSONObject();
        try {
            // Date.toString formats the current time in the device's default time zone.
            object.put("TIME", new Date().toString());
            object.put("URL", event.url.toString());
            // event.body must be JSON object text. Otherwise new JSONObject throws, and the catch
            // replaces the whole log, including earlier entries, with the error message.
            object.put("BODY", new JSONObject(event.body));
            object.put("SIGNATURE", event.signature);
            object.put("RESPONSE CODE", event.response.code);
            object.put("RESPONSE CONTENT", event.response.content);

            // Each entry gets two leading newlines and goes before the existing text. Example:
            // after A, then B, the view reads "\n\n{B}\n\n{A}".
            logView.setText("\n\n" + object.toString(4) + logView.getText());
        } catch (JSONException e) {
            logView.setText(e.getMessage());
        }
    }

    @Override
    public void onPageStarted() {

    }

    @Override
    public void onPageStopped() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public CharSequence getTitle() {
        return "1.0.20054223 GP RELEASE";
    }

    @Override
    public int getBgColorResId() {
        return R.color.bg_color_black;
    }
}
