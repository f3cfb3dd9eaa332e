package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;

/**
 * A toast drawn as an overlay window, so that it can carry a tappable action. It closes by itself
 * after the toast duration, or when the action is tapped.
 */
public class ClickableToastLayout extends LinearLayout {

    private final Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            TouchLockCommons.removeOverlay(ClickableToastLayout.this, null);
        }
    };

    public ClickableToastLayout(Context context) {
        super(context);
    }

    /**
     * The message and the action each use the toast layout's look.
     */
    public static ClickableToastLayout inflate(LayoutInflater inflater) {
        ClickableToastLayout layout = new ClickableToastLayout(inflater.getContext());
        layout.setOrientation(HORIZONTAL);
        layout.addView(inflater.inflate(R.layout.toast, layout, false));
        layout.addView(inflater.inflate(R.layout.toast, layout, false));
        return layout;
    }

    /**
     * "top" puts the toast at the top centre, like the plain toasts; anything else at the bottom.
     */
    public static WindowManager.LayoutParams createParams(String gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = TouchLockCommons.getOverlayWindowType(false);
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = (TextUtils.equals("top", gravity) ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        params.y = (int) (64 * Resources.getSystem().getDisplayMetrics().density);
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    /**
     * duration is Toast.LENGTH_SHORT or LENGTH_LONG. A null action hides the action text.
     */
    public void show(CharSequence message, CharSequence action, final OnClickListener listener, int duration) {
        ((TextView) getChildAt(0)).setText(message);
        TextView actionView = (TextView) getChildAt(1);
        if (action == null) {
            actionView.setVisibility(GONE);
        } else {
            actionView.setText(action);
            actionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(v);
                    }
                    removeCallbacks(closeTask);
                    closeTask.run();
                }
            });
        }
        postDelayed(closeTask, duration == Toast.LENGTH_LONG ? 3500 : 2000);
    }
}
