/*
 * Asks the user to re-enter the stored four-digit pincode and finishes with RESULT_OK when the
 * entry matches or when the security-question recovery panel reports a confirmed answer. Keypad
 * presses build the entered string and update the dot row; at four digits the keypad locks and the
 * entry is compared. On a mismatch the dots are marked invalid, and the dot layout's shake
 * callbacks show the error, vibrate and then clear the entry. The recovery button swaps the
 * pincode views for the recovery panel, and the panel's close button swaps them back.
 */
package com.quavinia.touchlock.lite.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.lock.layout.PincodeDotLayout;
import com.quavinia.touchlock.lite.lock.layout.PincodeKeypadLayout;
import com.quavinia.touchlock.lite.lock.layout.PincodeRecoveryLayout;
import com.quavinia.touchlock.lite.widget.toolbar.DefaultToolbarConfig;
import com.quavinia.touchlock.lite.widget.toolbar.ToolbarLayout;

public class SettingsCheckPincodeActivity extends BaseAppCompatActivity implements PincodeKeypadLayout.KeyListener, PincodeDotLayout.ShakeListener, View.OnClickListener, PincodeRecoveryLayout.RecoveryListener {
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Read once in onCreate, so a pincode changed elsewhere while this screen is open is not seen.
     */
    private String correctPincode;
    /**
     * Keypad label that deletes the last digit instead of being appended.
     */
    private String deleteKey;
    private String enteredPincode = "";
    private PincodeDotLayout dotLayout;
    private PincodeKeypadLayout keypadLayout;
    private PincodeRecoveryLayout recoveryLayout;
    private TextView messageView;
    private View recoveryButton;
    private View recoveryCloseButton;

    /**
     * Clears the entry and restores the pincode views. This is the only place the keypad is made
     * available again after a four-digit attempt.
     */
    private void resetInput() {
        enteredPincode = "";
        keypadLayout.setVisibility(View.VISIBLE);
        dotLayout.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        recoveryButton.setVisibility(View.VISIBLE);
        recoveryLayout.setVisibility(View.INVISIBLE);
        recoveryCloseButton.setVisibility(View.INVISIBLE);
        dotLayout.setFilledCount(enteredPincode.length());
        keypadLayout.setAvailable(true);
    }

    private void showRecovery() {
        keypadLayout.setVisibility(View.INVISIBLE);
        dotLayout.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.INVISIBLE);
        recoveryButton.setVisibility(View.INVISIBLE);
        recoveryLayout.setVisibility(View.VISIBLE);
        recoveryCloseButton.setVisibility(View.VISIBLE);
        // Clearing the answer means a reopened panel never shows an earlier attempt.
        recoveryLayout.clearAnswer();
        AnalyticsLogger2.logEvent("pincode_security_question_display", "settings", "");
    }

    private void showErrorMessage() {
        messageView.setText(R.string.pincode_message_error);
        messageView.setTextColor(Color.parseColor("#FF7679"));
    }

    private void showInputMessage() {
        messageView.setText(R.string.pincode_message_input);
        messageView.setTextColor(Color.parseColor("#6CB3F0"));
    }

    @Override
    public void onClick(View v) {
        // Closing recovery also restores the prompt text and colour, because an error message may
        // have been showing before the panel opened.
        if (v.getId() == R.id.recovery_close_btn) {
            showInputMessage();
            resetInput();
        } else if (v.getId() == R.id.recovery_btn) {
            showRecovery();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_check_pincode);
        ToolbarLayout.attach(this, (ViewGroup) findViewById(R.id.toolbar_container), new DefaultToolbarConfig() {
            @Override
            public CharSequence getTitle() {
                return getText(R.string.settings_unlock_method);
            }
        });
        keypadLayout = findViewById(R.id.keypad_layout);
        keypadLayout.init(true, false, this);
        dotLayout = findViewById(R.id.dot_layout);
        dotLayout.setup(false, this);
        messageView = findViewById(R.id.message);
        recoveryLayout = findViewById(R.id.recovery);
        recoveryLayout.init(false, this);
        recoveryCloseButton = findViewById(R.id.recovery_close_btn);
        recoveryCloseButton.setOnClickListener(this);
        recoveryButton = findViewById(R.id.recovery_btn);
        recoveryButton.setOnClickListener(this);
        deleteKey = getString(R.string.keypad_angle_brackets);
        correctPincode = RemoteConfigManager.getInstance().getPreferenceStore().getPincode();
        // showInputMessage sets the prompt, and resetInput then sets every view's visibility for
        // the starting state.
        showInputMessage();
        resetInput();
    }

    @Override
    public void onKeyPressed(String key) {
        // Any key press restores the input prompt, replacing an error message left from the
        // previous attempt.
        showInputMessage();

        if (TextUtils.equals(deleteKey, key)) {
            // Delete does nothing on an empty entry; otherwise it drops the last digit, so "27"
            // becomes "2".
            if (enteredPincode.length() > 0) {
                enteredPincode = enteredPincode.substring(0, enteredPincode.length() - 1);
            }
        } else {
            enteredPincode = enteredPincode + key;
        }
        dotLayout.setFilledCount(enteredPincode.length());
        if (enteredPincode.length() == 4) {
            keypadLayout.setAvailable(false);
            // If the store returns null, TextUtils.equals never matches a four-digit entry, and
            // only recovery can finish the screen.
            if (TextUtils.equals(enteredPincode, correctPincode)) {
                // Finishing is posted on the dot layout 150 ms later, so the filled fourth dot is
                // shown before the screen closes.
                dotLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 150);
            } else {
                // The keypad stays locked here; input resumes only when onShakeEnd calls
                // resetInput.
                dotLayout.setValid(false);
            }
        }
    }

    @Override
    public void onRecoveryConfirmed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onShakeEnd() {
        resetInput();
    }

    @Override
    public void onShakeStart() {
        showErrorMessage();
        TouchLockCommons.vibrateIfEnabled(300);
    }
}
