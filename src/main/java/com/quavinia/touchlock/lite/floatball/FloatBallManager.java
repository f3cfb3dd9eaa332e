/*
 * Keeps one draggable ball as a system overlay window and wires its gestures. showBall adds the
 * view with layout params built once and then reused, and hideBall removes it, so a dragged
 * position survives hiding and showing. A tap shows a toast and starts AgentActivity with a fixed
 * action. A long press posts the integer 2 on the default EventBus. The touch listener moves the
 * window while dragging, snaps it to the nearer side edge on release, and swallows the release
 * when the finger moved more than 6 px, so a drag never counts as a tap.
 */
package com.quavinia.touchlock.lite.floatball;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.quavinia.touchlock.lite.AgentActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger;

import org.greenrobot.eventbus.EventBus;

public class FloatBallManager {

    /**
     * Created on the first showBall and then kept; the touch listener writes x and y into it, and
     * showBall reuses it when re-adding the view.
     */
    private WindowManager.LayoutParams layoutParams;
    private static FloatBallManager instance;
    /**
     * The context from the first getInstance call; it supplies strings, toasts, the window service
     * and startActivity for the manager's whole life.
     */
    Context context;
    FloatBallView ballView;
    WindowManager windowManager;

    private FloatBallManager(Context context) {
        this.context = context;
        initBall();
    }

    /**
     * The first call builds the manager with its context; every later call returns that same
     * object and ignores the context it passes.
     */
    public static FloatBallManager getInstance(Context context) {
        if (null == instance) {
            synchronized (FloatBallManager.class) {
                if (null == instance) {
                    instance = new FloatBallManager(context);
                }
            }
        }
        return instance;
    }

    private void initBall() {
        ballView = new FloatBallView(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Reads the default display each call; the release handler uses it to pick the snap edge.
     */
    public int getScreenWidth() {
        return windowManager.getDefaultDisplay().getWidth();
    }

    /**
     * Does nothing unless the view is attached, so calling it while hidden is harmless and logs no
     * event.
     */
    public void hideBall() {
        if (ballView != null && ballView.getParent() != null) {
            windowManager.removeView(ballView);
            AnalyticsLogger.logItemEvent("FloatingBall", "false");
        }
    }

    /**
     * Adds the view only when it has no parent, but the three listeners are set on every call,
     * each replacing the previous ones.
     */
    public void showBall() {
        if (ballView != null && ballView.getParent() == null) {
            if (layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                // Both view dimensions default to 150, so the window is 150 by 150 pixels.
                layoutParams.width = ballView.height;
                layoutParams.height = ballView.width;
                // With this gravity x counts from the left edge and y from the vertical centre, so
                // y = 0 puts the ball at mid-height.
                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                // This window type exists from API 26 and needs the draw-over-other-apps
                // permission.
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                // NOT_FOCUSABLE leaves key input with the app underneath; NOT_TOUCH_MODAL lets
                // touches outside the ball reach other windows.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // An alpha channel lets the ball's transparent pixels show what lies behind it.
                layoutParams.format = PixelFormat.RGBA_8888;
            }
            windowManager.addView(ballView, layoutParams);
            AnalyticsLogger.logItemEvent("FloatingBall", "true");
        }
        ballView.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        String string = context.getString(R.string.notification_main_service);
                        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
                        // NEW_TASK is needed because the context need not be an activity;
                        // CLEAR_TASK clears the task the activity starts into.
                        Intent agentIntent = new Intent("ACTION_LOCK_SCREEN_COUNTDOWN_FROM_FLOATBALL_WIDGET", null, context, AgentActivity.class);
                        agentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(agentIntent);
                    }
                }
        );
        ballView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Any EventBus subscriber taking an Integer receives this 2.
                        EventBus.getDefault().post(2);
                        String msg = context.getString(R.string.settings_lock_widget_reminder_message);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        // Returning true marks the long press handled, so no click follows on
                        // release.
                        return true;
                    }
                }
        );
        ballView.setOnTouchListener(
                new View.OnTouchListener() {

                    // lastX and lastY hold the previous raw point for step-by-step moves; downX
                    // and downY hold the press point for the tap test.
                    float lastX;
                    float lastY;
                    float downX;
                    float downY;


                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        boolean consumed = false;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                lastX = event.getRawX();
                                lastY = event.getRawY();
                                downX = event.getRawX();
                                downY = event.getRawY();
                                // Returning false lets the view's own touch handling run, which is
                                // what detects click and long click.
                                consumed = false;
                                break;

                            case MotionEvent.ACTION_MOVE:
                                // Raw coordinates are screen-based, so moving the window does not
                                // skew the delta; a finger going from x 100 to 112 shifts the
                                // window 12 px right.
                                float offsetX = event.getRawX() - lastX;
                                float offsetY = event.getRawY() - lastY;
                                FloatBallManager.this.layoutParams.x =
                                        (int) (FloatBallManager.this.layoutParams.x + offsetX);
                                FloatBallManager.this.layoutParams.y =
                                        (int) (FloatBallManager.this.layoutParams.y + offsetY);
                                FloatBallManager.this.
                                        windowManager.
                                        updateViewLayout(ballView, FloatBallManager.this.layoutParams);
                                lastX = event.getRawX();
                                lastY = event.getRawY();
                                // Returning false again keeps the view's click and long-click
                                // detection running during the drag.
                                consumed = false;
                                break;

                            case MotionEvent.ACTION_UP:
                                float eventX = event.getRawX();
                                float eventY = event.getRawY();
                                float snapX;
                                // Width 1080 gives a threshold of 540: a release at x 600 snaps to
                                // 1080 - 150 = 930, and a release at 300 snaps to 0.
                                if (eventX < (float) (FloatBallManager.this.getScreenWidth() / 2)) {
                                    snapX = 0.0F;
                                } else {
                                    snapX = FloatBallManager.this.getScreenWidth() - ballView.height;
                                }

                                // Only x snaps; y stays where the drag left it.
                                FloatBallManager.this.layoutParams.x = (int) snapX;
                                FloatBallManager.this.
                                        windowManager.
                                        updateViewLayout(ballView, FloatBallManager.this.layoutParams);
                                // Pressed at (200, 400) and released at (204, 410): dx is 4 and dy
                                // is 10, so the release is consumed and no click fires.
                                float dx = Math.abs(eventX - downX);
                                // Returning true on ACTION_UP stops the click from firing. That
                                // happens when either check exceeds 6 px.
                                if (dx > 6.0F || Math.abs(eventY - downY) > 6.0F) {
                                    consumed = true;
                                } else consumed = false;
                                break;
                        }
                        // Other actions such as ACTION_CANCEL return false without snapping.
                        return consumed;
                    }
                }
        );
    }
}
