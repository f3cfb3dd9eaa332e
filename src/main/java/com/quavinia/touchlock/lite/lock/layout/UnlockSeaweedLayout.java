/*
 * Bottom-anchored, full-width overlay that shows a message about why the lock ended. It removes
 * itself on the first finished touch or on a PositionState event. inflate builds it and binds the
 * message view, registerEvents subscribes it to the EventBus, and showMessageFor fills in the
 * text. dismiss unregisters and removes the overlay once.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.event.PositionState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UnlockSeaweedLayout extends RelativeLayout {

    private TextView messageView;
    private boolean dismissed;

    public UnlockSeaweedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static UnlockSeaweedLayout inflate(LayoutInflater inflater) {
        // Must be created through this method so that bindViews runs; otherwise messageView stays
        // null when showMessageFor uses it.
        UnlockSeaweedLayout layout = (UnlockSeaweedLayout) inflater.inflate(R.layout.layout_unlock_seaweed, null);
        layout.bindViews();
        return layout;
    }

    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = TouchLockCommons.getOverlayWindowType(false);
        // FLAG_NOT_TOUCH_MODAL and FLAG_NOT_FOCUSABLE let touches outside the strip, and key
        // input, reach the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    private void bindViews() {
        messageView = findViewById(R.id.message);
    }

    public void registerEvents() {
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Dismisses when the last finger lifts but still passes the event to super, so the
        // children handle it as usual.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            dismiss();
        }
        return super.dispatchTouchEvent(event);
    }

    @Subscribe
    public void onEvent(PositionState state) {
        dismiss();
    }

    private synchronized void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        EventBus.getDefault().unregister(this);
        TouchLockCommons.removeOverlay(this, null);
    }

    public boolean showMessageFor(String reason) {
        // A null reason throws, as any switch on a null String does. An unknown reason returns
        // false and leaves the current text in place. Both known reasons insert the app name into
        // their message.
        switch (reason) {
            case "unlock_by_screen_off":
                messageView.setText(getContext().getString(
                        R.string.unlock_seaweed_layout_message_unlock_by_screen_off, getContext().getString(R.string.app_name)));
                return true;

            case "unlock_by_phone_calls":
                messageView.setText(getContext().getString(
                        R.string.unlock_seaweed_layout_message_unlock_by_phone_calls, getContext().getString(R.string.app_name)));
                return true;

            default:
                return false;
        }
    }
}
