/*
 * Builds the PIN lockout view in code: a message line above a "forgot" link. setCountdown starts a
 * one-second CountDownTimer that rewrites the message on each tick and tells the listener
 * onPinReset at the end. The link cancels any running timer and calls onForgotPin. The timer field
 * is shared, so there is never more than one countdown and a cancelled one never resets the PIN.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;

/**
 * The lockout after wrong PIN entries: the seconds left, and a way to the recovery question. The
 * listener hears onPinReset when the time is up.
 */
public class UnlockPincodeCountdownLayout extends LinearLayout {

    private final TextView message;
    private CountdownListener listener;
    /**
     * Null whenever no countdown is running; cancel and onFinish both clear it.
     */
    private CountDownTimer timer;

    public UnlockPincodeCountdownLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        addView(message);
        TextView forgot = new TextView(context);
        forgot.setText(R.string.pincode_forgot);
        forgot.setTextColor(getResources().getColor(R.color.link_color));
        forgot.setPadding(0, 24, 0, 24);
        forgot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first means leaving for the recovery question never leads to a later
                // onPinReset.
                cancel();
                if (listener != null) {
                    listener.onForgotPin();
                }
            }
        });
        addView(forgot);
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    /**
     * Counts durationMs down in whole seconds, replacing any countdown already running.
     */
    public void setCountdown(int durationMs) {
        cancel();
        timer = new CountDownTimer(durationMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                message.setText(getResources().getString(R.string.lock_fingerprint_backup_unlock_authentication_recoverable_error,
                        String.valueOf((millisUntilFinished + 999) / 1000)));
            }

            @Override
            public void onFinish() {
                // Cleared before the listener runs, so a setCountdown made from onPinReset is not
                // cancelled by this timer.
                timer = null;
                if (listener != null) {
                    listener.onPinReset();
                }
            }
        };
        timer.start();
    }

    private void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public interface CountdownListener {
        void onForgotPin();

        void onPinReset();
    }
}
