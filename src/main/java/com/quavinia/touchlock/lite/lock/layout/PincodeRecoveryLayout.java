/*
 * Shows the stored security question and checks a typed answer against the stored security answer,
 * both read from RemoteConfigManager's preference store during init(). A click on the confirm
 * button clears the field and calls the RecoveryListener only on an exact match; a wrong answer is
 * not reported. init() must run before any click or clearAnswer(), because it looks up the views
 * and attaches the click handler.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;

public class PincodeRecoveryLayout extends ConstraintLayout implements View.OnClickListener {
    private RecoveryListener listener;
    private String expectedAnswer;
    private EditText answerField;
    private TextView confirmButton;

    public PincodeRecoveryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // The field is cleared on every click before the comparison, so a wrong answer leaves it
        // empty.
        String answer = answerField.getText().toString();
        answerField.setText("");
        if (v.getId() == R.id.btn) {
            // TextUtils.equals is case-sensitive and treats two nulls as equal, so "Blue" does not
            // match "blue".
            if (TextUtils.equals(expectedAnswer, answer)) {
                listener.onRecoveryConfirmed();
            }
        }
    }

    public void init(boolean isLight, RecoveryListener listener) {
        this.listener = listener;
        ((TextView) findViewById(R.id.description)).setTextColor(Color.parseColor(isLight ? "#FFFFFF" : "#333333"));
        TextView questionView = findViewById(R.id.question);
        questionView.setText(RemoteConfigManager.getInstance().getPreferenceStore().getSecurityQuestion());
        questionView.setTextColor(Color.parseColor(isLight ? "#00FFFF" : "#009789"));

        answerField = findViewById(R.id.answer);
        answerField.setTextColor(Color.parseColor(isLight ? "#00FFFF" : "#009789"));

        confirmButton = findViewById(R.id.btn);
        confirmButton.setOnClickListener(this);
        confirmButton.setTextColor(Color.parseColor(isLight ? "#FFFFFF" : "#898989"));
        confirmButton.setBackgroundResource(isLight ? R.drawable.btn_bg_forget_pincode_light : R.drawable.btn_bg_forget_pincode_dark);

        expectedAnswer = RemoteConfigManager.getInstance().getPreferenceStore().getSecurityAnswer();
    }

    /**
     * Empties the field and moves focus to it for a fresh attempt.
     */
    public void clearAnswer() {
        answerField.setText("");
        answerField.requestFocus();
    }

    public interface RecoveryListener {
        void onRecoveryConfirmed();
    }
}
