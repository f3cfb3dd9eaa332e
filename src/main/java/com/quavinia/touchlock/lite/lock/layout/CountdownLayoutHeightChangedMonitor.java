/*
 * Detects changes in the usable screen height through a separate overlay window that spans the
 * full height at the top-right edge. The first global layout after inflate() stores the height as
 * a baseline, and every later layout whose height differs from that baseline calls the
 * HeightListener. The baseline is never updated, so the listener can fire on several layouts, and
 * callers that need a single notification must guard it themselves.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;

public class CountdownLayoutHeightChangedMonitor extends RelativeLayout {

    private int lastHeight;
    private HeightListener listener;
    /**
     * Set by inflate(), so the first layout seen after the listener is attached records the
     * baseline instead of reporting.
     */
    private boolean skipFirstLayout;

    public interface HeightListener {
        void onHeightChanged();
    }

    public CountdownLayoutHeightChangedMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static CountdownLayoutHeightChangedMonitor inflate(LayoutInflater inflater) {
        CountdownLayoutHeightChangedMonitor view = (CountdownLayoutHeightChangedMonitor) inflater.inflate(R.layout.layout_countdown_full_screen_monitor, null);
        view.markFirstLayout();
        return view;
    }

    /**
     * A MATCH_PARENT height makes the window's height follow what the system allows, and that
     * height is what the monitor compares. FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL leave keys
     * and touches to the other windows.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.type = TouchLockCommons.getOverlayWindowType(true);
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    private void markFirstLayout() {
        skipFirstLayout = true;
    }

    public void removeFromWindow() {
        TouchLockCommons.removeOverlay(this, null);
    }

    /**
     * Each call adds another global layout observer, so call this once.
     */
    public void setHeightListener(HeightListener listener) {
        this.listener = listener;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = getHeight();
                // the first layout only records the initial height
                if (skipFirstLayout) {
                    skipFirstLayout = false;
                    lastHeight = height;
                } else if (lastHeight != height) {
                    CountdownLayoutHeightChangedMonitor.this.listener.onHeightChanged();
                }
            }
        });
    }
}
