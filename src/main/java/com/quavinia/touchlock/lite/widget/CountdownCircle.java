package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that empties over a countdown of whole seconds. The listener hears the start, every
 * second left, and the end, which comes at zero or at stop(), once per start.
 */
public class CountdownCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private CircleListener listener;
    private int totalSeconds;
    private int timeLeft;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            timeLeft--;
            invalidate();
            if (timeLeft <= 0) {
                stop();
            } else {
                if (listener != null) {
                    listener.onPulse(timeLeft);
                }
                postDelayed(this, 1000);
            }
        }
    };

    public CountdownCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setListener(CircleListener listener) {
        this.listener = listener;
    }

    public void start(int seconds) {
        removeCallbacks(tick);
        totalSeconds = seconds;
        timeLeft = seconds;
        running = true;
        invalidate();
        if (listener != null) {
            listener.onStarted(timeLeft);
        }
        postDelayed(tick, 1000);
    }

    /**
     * Ends a running countdown and reports the seconds still left. Does nothing when not running.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        removeCallbacks(tick);
        if (listener != null) {
            listener.onFinished(Math.max(timeLeft, 0));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (totalSeconds <= 0) {
            return;
        }
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, -90, 360f * Math.max(timeLeft, 0) / totalSeconds, false, paint);
    }

    public interface CircleListener {
        void onStarted(int timeLeft);

        void onPulse(int timeLeft);

        void onFinished(int timeLeft);
    }
}
