/*
 * Walks the user through choosing a four-digit pincode in three steps: a first entry, a confirming
 * entry, then the security-question screen. Only after that screen returns RESULT_OK is the
 * pincode stored and this screen finished with RESULT_OK. The enteringFirst flag selects which
 * buffer keypad presses edit, and the dot layout's shake callbacks send a mismatched confirmation
 * back to the first entry. The phase and the first pincode are saved with the instance state, so a
 * recreated screen resumes the confirming entry.
 */
package com.quavinia.touchlock.lite.setting;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.lock.layout.PincodeDotLayout;
import com.quavinia.touchlock.lite.lock.layout.PincodeKeypadLayout;
import com.quavinia.touchlock.lite.widget.toolbar.DefaultToolbarConfig;
import com.quavinia.touchlock.lite.widget.toolbar.ToolbarLayout;

public class SettingsSetupPincodeActivity extends BaseAppCompatActivity implements PincodeKeypadLayout.KeyListener, PincodeDotLayout.ShakeListener {
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Digits of the confirming entry, cleared each time the confirm phase starts.
     */
    private String confirmPincode;
    private String firstPincode;
    /**
     * True while the first entry is being typed, false during confirmation.
     */
    private boolean enteringFirst;
    private String deleteKey;
    private PincodeDotLayout dotLayout;
    private PincodeKeypadLayout keypadLayout;
    private TextView messageView;

    /**
     * Starts the confirm phase but keeps firstPincode, and re-enables the keypad that locked after
     * the fourth digit.
     */
    private void resetConfirm() {
        enteringFirst = false;
        confirmPincode = "";
        messageView.setText(getString(R.string.pincode_message_confirm));
        messageView.setTextColor(Color.parseColor("#6CB3F0"));
        dotLayout.setFilledCount(confirmPincode.length());
        keypadLayout.setAvailable(true);
    }

    /**
     * Returns to the first phase and discards the first entry; confirmPincode is cleared later, by
     * resetConfirm.
     */
    private void resetSetup() {
        enteringFirst = true;
        firstPincode = "";
        messageView.setText(getString(R.string.pincode_message_setup));
        messageView.setTextColor(Color.parseColor("#6CB3F0"));
        dotLayout.setFilledCount(firstPincode.length());
        keypadLayout.setAvailable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_setup_pincode);
        keypadLayout = findViewById(R.id.keypad_layout);
        keypadLayout.init(true, false, this);
        dotLayout = findViewById(R.id.dot_layout);
        dotLayout.setup(false, this);
        messageView = findViewById(R.id.message);
        deleteKey = getString(R.string.keypad_angle_brackets);
        ToolbarLayout.attach(this, (ViewGroup) findViewById(R.id.toolbar_container), new DefaultToolbarConfig() {
            @Override
            public CharSequence getTitle() {
                return getText(R.string.settings_unlock_method);
            }
        });
        // resetSetup runs first so the restored values below overwrite its defaults, not the other
        // way round.
        resetSetup();
        // A missing flag defaults to true, so a fresh start, or a save made during the first
        // phase, begins again from an empty first entry. Digits typed in either phase are not
        // restored; only a completed first pincode is.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("enteringFirst", true)) {
            firstPincode = savedInstanceState.getString("firstPincode", "");
            resetConfirm();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("enteringFirst", enteringFirst);
        outState.putString("firstPincode", firstPincode);
    }

    @Override
    public void onKeyPressed(String key) {
        if (enteringFirst) {
            if (TextUtils.equals(deleteKey, key)) {
                if (firstPincode.length() > 0) {
                    firstPincode = firstPincode.substring(0, firstPincode.length() - 1);
                }
            } else {
                firstPincode = firstPincode + key;
            }
            dotLayout.setFilledCount(firstPincode.length());
            // At four digits the keypad locks, and 200 ms later the confirm phase begins with an
            // empty dot row.
            if (firstPincode.length() == 4) {
                keypadLayout.setAvailable(false);
                dotLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetConfirm();
                    }
                }, 200);
            }
        } else {
            if (TextUtils.equals(deleteKey, key)) {
                if (confirmPincode.length() > 0) {
                    confirmPincode = confirmPincode.substring(0, confirmPincode.length() - 1);
                }
            } else {
                confirmPincode = confirmPincode + key;
            }
            dotLayout.setFilledCount(confirmPincode.length());
            if (confirmPincode.length() == 4) {
                keypadLayout.setAvailable(false);
                // A match opens the security-question screen with request code 9000; the pincode
                // is not saved yet.
                if (TextUtils.equals(firstPincode, confirmPincode)) {
                    dotLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SettingsSetupPincodeActivity.this, SettingsSecurityQuestionActivity.class);
                            TouchLockCommons.startActivityForResultSafely(SettingsSetupPincodeActivity.this, intent, 9000);
                        }
                    }, 200);
                } else {
                    // The keypad stays locked. onShakeEnd later restarts from the first entry
                    // instead of retrying the confirmation.
                    dotLayout.setValid(false);
                }
            }
        }
    }

    @Override
    public void onShakeEnd() {
        // The reset runs one second after the shake ends, so the error message stays visible for
        // that long.
        messageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetSetup();
            }
        }, 1000);
    }

    @Override
    public void onShakeStart() {
        messageView.setText(R.string.pincode_message_error);
        messageView.setTextColor(Color.parseColor("#FF7679"));
        TouchLockCommons.vibrateIfEnabled(300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as backing out of the question screen, discards
        // both entries and restarts setup.
        if (requestCode == 9000) {
            if (resultCode == RESULT_OK) {
                // firstPincode equals the confirmed entry here, because the question screen opens
                // only after the two entries match.
                RemoteConfigManager.getInstance().getPreferenceStore().setPincode(firstPincode);
                setResult(RESULT_OK);
                finish();
            } else {
                resetSetup();
            }
        }
    }
}
