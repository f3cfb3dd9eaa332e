package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

/**
 * The unlock method choices of SettingsUnlockMethodActivity: quick tap with its tap count and its
 * pincode toggle, fingerprint with its pincode toggle, and the pincode setup. A tap only tells the
 * listener; refresh() shows what the PreferenceStore holds.
 */
public class PreferenceUnlockMethodLayout extends LinearLayout implements View.OnClickListener {

    public interface UnlockMethodListener {
        /** A tap count, from 2 up, was picked. */
        void onQuickTapChanged(int times);

        /** The quick tap method was picked. */
        void onPincodeToggleClick();

        void onPincodeSetupClick();

        /** The pincode toggle of quick tap was tapped. */
        void onQuickTapToggleClick();

        /** The pincode toggle of fingerprint was tapped. */
        void onFingerprintToggleClick();

        /** The fingerprint method was picked. */
        void onFingerprintClick();
    }

    private UnlockMethodListener listener;
    private final RadioButton quickTap;
    private final LinearLayout quickTapTimes;
    private final CheckBox quickTapPincode;
    private final RadioButton fingerprint;
    private final CheckBox fingerprintPincode;
    private final View pincodeSetup;

    public PreferenceUnlockMethodLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        quickTap = addRow(new RadioButton(context), context.getText(R.string.settings_unlock_method_quick_tap), 0);
        quickTapTimes = new LinearLayout(context);
        quickTapTimes.setOrientation(VERTICAL);
        addView(quickTapTimes);
        CharSequence[] descriptions = getResources().getTextArray(R.array.quick_tap_click_times_description);
        for (int i = 0; i < descriptions.length; i++) {
            RadioButton times = new RadioButton(context);
            times.setText(descriptions[i]);
            // The descriptions start at 2 taps.
            times.setTag(i + 2);
            times.setOnClickListener(this);
            times.setPadding(times.getPaddingLeft() + indent(), 0, 0, 0);
            quickTapTimes.addView(times);
        }
        quickTapPincode = addRow(new CheckBox(context), context.getText(R.string.pincode_message_input), indent());
        fingerprint = addRow(new RadioButton(context), context.getText(R.string.settings_unlock_method_fingerprint), 0);
        fingerprintPincode = addRow(new CheckBox(context), context.getText(R.string.pincode_message_input), indent());
        pincodeSetup = addRow(new TextView(context), context.getText(R.string.pincode_message_setup), indent());
    }

    private int indent() {
        return (int) (32 * getResources().getDisplayMetrics().density);
    }

    private <T extends TextView> T addRow(T row, CharSequence text, int indent) {
        row.setText(text);
        row.setPadding(row.getPaddingLeft() + indent, indent() / 4, 0, indent() / 4);
        row.setOnClickListener(this);
        addView(row);
        return row;
    }

    public void setListener(UnlockMethodListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v == quickTap) {
                listener.onPincodeToggleClick();
            } else if (v == quickTapPincode) {
                listener.onQuickTapToggleClick();
            } else if (v == fingerprint) {
                listener.onFingerprintClick();
            } else if (v == fingerprintPincode) {
                listener.onFingerprintToggleClick();
            } else if (v == pincodeSetup) {
                listener.onPincodeSetupClick();
            } else {
                listener.onQuickTapChanged((Integer) v.getTag());
            }
        }
        // A tap checks the button itself; the stored state decides what stays checked.
        refresh();
    }

    public void refresh() {
        PreferenceStore store = RemoteConfigManager.getInstance().getPreferenceStore();
        quickTap.setChecked(store.isUnlockMethodQuickTap());
        int times = store.getUnlockClickTimes();
        for (int i = 0; i < quickTapTimes.getChildCount(); i++) {
            RadioButton button = (RadioButton) quickTapTimes.getChildAt(i);
            button.setChecked(button.getTag().equals(times));
        }
        quickTapPincode.setChecked(store.getBoolean("toggle_pincode_quick_tap"));
        fingerprint.setChecked(store.isUnlockMethodFingerprint());
        fingerprintPincode.setChecked(store.getBoolean("toggle_pincode_fingerprint"));
    }
}
