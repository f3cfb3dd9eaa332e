/*
 * Full-screen overlay layout that reports a finger lifted outside its own bounds to a subclass,
 * but only while refreshEnabled last found a navigation bar. getParams supplies matching window
 * parameters for adding such a view through WindowManager. Subclasses implement onOutsideTouch,
 * and they must call refreshEnabled before any outside touch is reported.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.quavinia.touchlock.lite.TouchLockCommons;

abstract class TouchDismissLayout extends RelativeLayout {
    private boolean dismissEnabled;

    public TouchDismissLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The comparisons are strict, so a point lying exactly on an edge counts as inside.
     */
    private boolean isOutside(float x, float y) {
        float left = getX();
        float right = left + getWidth();
        float top = getY();
        float bottom = top + getHeight();

        return (x < left || x > right || y < top || y > bottom);
    }

    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.type = TouchLockCommons.getOverlayWindowType(true);
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    /**
     * Until this runs, dismissEnabled stays false and no outside touch is ever reported.
     */
    void refreshEnabled() {
        dismissEnabled = TouchLockCommons.hasNavigationBar();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!dismissEnabled) {
            return super.dispatchTouchEvent(event);
        }
        int action = event.getAction();
        // Only ACTION_UP triggers the callback, and the event is still dispatched to the children
        // either way.
        if (MotionEvent.ACTION_UP == action
                && isOutside(event.getX(), event.getY())) {
            onOutsideTouch();
        }
        return super.dispatchTouchEvent(event);
    }

    abstract void onOutsideTouch();
}
