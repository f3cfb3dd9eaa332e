/*
 * Connects eleven keypad TextViews, the digits 0 to 9 plus one extra key, and passes each pressed
 * key's label text to a KeyListener. init() must be called once after inflation to look up the
 * keys and apply the starting enabled state. setAvailable() can then toggle the keys, changing
 * text colour, background and whether clicks are handled.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.quavinia.touchlock.lite.R;

public class PincodeKeypadLayout extends ConstraintLayout implements View.OnClickListener {

    private boolean isLight;
    private KeyListener listener;
    /**
     * Indexes 0 to 9 match the digit ids, and index 10 holds the keypad_angle_brackets key.
     */
    private TextView[] keyViews = new TextView[11];

    public PincodeKeypadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(boolean enabled, boolean isLight, KeyListener listener) {
        this.isLight = isLight;
        this.listener = listener;

        keyViews[0] = findViewById(R.id.keypad_0);
        keyViews[1] = findViewById(R.id.keypad_1);
        keyViews[2] = findViewById(R.id.keypad_2);
        keyViews[3] = findViewById(R.id.keypad_3);
        keyViews[4] = findViewById(R.id.keypad_4);
        keyViews[5] = findViewById(R.id.keypad_5);
        keyViews[6] = findViewById(R.id.keypad_6);
        keyViews[7] = findViewById(R.id.keypad_7);
        keyViews[8] = findViewById(R.id.keypad_8);
        keyViews[9] = findViewById(R.id.keypad_9);
        keyViews[10] = findViewById(R.id.keypad_angle_brackets);

        setAvailable(enabled);

    }

    @Override
    public void onClick(View v) {
        // The key reported is the visible label text, so the listener gets exactly what the layout
        // shows, including the extra key's text.
        listener.onKeyPressed(((TextView) v).getText().toString());
    }

    /**
     * Disabling removes both the click listener and the background, so disabled keys ignore taps
     * instead of only changing colour. The colour depends on both the theme and the enabled flag.
     */
    public void setAvailable(boolean enabled) {
        int colorId = isLight
                ? (enabled ? R.color.keypad_color_available_light : R.color.keypad_color_unavailable_light)
                : (enabled ? R.color.keypad_color_available_dark : R.color.keypad_color_unavailable_dark);
        int color = ContextCompat.getColor(getContext(), colorId);
        int bgResId = isLight ? R.drawable.keypad_bg_light : R.drawable.keypad_bg_dark;
        for (TextView view : keyViews) {
            view.setTextColor(color);
            view.setOnClickListener(enabled ? this : null);
            if (enabled) {
                view.setBackgroundResource(bgResId);
            } else {
                view.setBackground(null);
            }
        }
    }

    public interface KeyListener {
        void onKeyPressed(String key);
    }
}
