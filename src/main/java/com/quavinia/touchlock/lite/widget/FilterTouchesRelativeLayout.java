package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Drops touches that reach it through another window (an overlay covering the screen) and tells
 * the callback once per dropped gesture.
 */
public class FilterTouchesRelativeLayout extends RelativeLayout {
    private Callback callback;

    public FilterTouchesRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && callback != null) {
                callback.onTouchDropped();
            }
            return false;
        }
        return super.onFilterTouchEventForSecurity(event);
    }

    public interface Callback {
        void onTouchDropped();
    }
}
