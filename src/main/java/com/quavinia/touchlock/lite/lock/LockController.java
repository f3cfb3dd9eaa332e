/*
 * Counts taps against a count limit and a time window, with state shared by every entry point.
 * recordTap is the core: it restarts the run after a gap, increments the count and reports
 * completion. The other record methods simply forward to it. addListener adds a main-thread
 * timeout that clears the run and calls back false when no tap follows in time.
 */
package com.quavinia.touchlock.lite.lock;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.quavinia.touchlock.lite.RemoteConfigManager;

/**
 * Counts a run of taps. A tap more than interval ms after the previous one starts a new run; the
 * run that reaches maxCount taps completes, and the count starts over. The no-argument form is the
 * quick-tap gate: the stored unlock click times, 500 ms apart at most.
 */
public class LockController {

    private final int maxCount;
    private final long interval;
    private int count;
    private long lastTapTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by addListener after a tap that does not complete the run. It fires interval ms
     * later, unless the next addListener removes it first.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            count = 0;
            if (listener != null) {
                listener.onStateChanged(false);
            }
        }
    };
    private ControllerListener listener;

    public LockController() {
        // The click count is read once, so an instance keeps the value it was built with even if
        // the preference changes later.
        this(RemoteConfigManager.getInstance().getPreferenceStore().getUnlockClickTimes(), 500);
    }

    public LockController(int maxCount, long interval) {
        this.maxCount = maxCount;
        this.interval = interval;
    }

    /**
     * Returns true on the tap that completes the run.
     */
    public synchronized boolean recordTap() {
        long now = SystemClock.uptimeMillis();
        // With maxCount 3 and interval 500, taps at 0, 300 and 700 ms complete the run. With taps
        // at 0, 300 and 900 ms, the 600 ms gap restarts the count at 1.
        if (!hasRecentTaps()) {
            count = 0;
        }
        lastTapTime = now;
        count++;
        // Because the test is >=, a maxCount of 1 or less completes on every tap.
        if (count >= maxCount) {
            count = 0;
            return true;
        }
        return false;
    }

    public boolean registerTap() {
        return recordTap();
    }

    public boolean checkQuickTap() {
        return recordTap();
    }

    public boolean recordTouch(MotionEvent event) {
        return recordTap();
    }

    /**
     * True while a run has begun and its last tap is within the interval.
     */
    public synchronized boolean hasRecentTaps() {
        // Requiring count > 0 means a new controller, or one whose run just completed, never has
        // recent taps, whatever lastTapTime holds.
        return count > 0 && SystemClock.uptimeMillis() - lastTapTime <= interval;
    }

    public int getRemainingCount() {
        // With maxCount 3 and one tap counted, 2 remain; after a run completes, the full 3 remain.
        return maxCount - count;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * Records a tap for the listener: it hears true when the tap completes the run, and false when
     * the interval passes with no further tap.
     */
    public void addListener(ControllerListener listener) {
        this.listener = listener;
        // Cancels the previous tap's timeout, so only the latest tap's interval can end the run.
        handler.removeCallbacks(timeoutTask);
        if (recordTap()) {
            listener.onStateChanged(true);
        } else {
            handler.postDelayed(timeoutTask, interval);
        }
    }

    public interface ControllerListener {
        void onStateChanged(boolean allowed);
    }
}
