/*
 * Process-wide holder of the single current LockSession plus shared lock timestamps and flags. The
 * instance is created lazily by the holder class the first time getInstance runs. A caller makes a
 * session current with tryClaim, which succeeds only while no session is held, and frees the slot
 * with release.
 */
package com.quavinia.touchlock.lite.lock;

public class LockManager {

    private LockSession current;
    private long startTime;
    private long endTime;
    private boolean notified;
    private boolean enabled = true;

    public static LockManager getInstance() {
        return Holder.INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LockSession getCurrent() {
        return current;
    }

    /**
     * Claim and release share the instance lock, so of two callers racing to claim an empty slot
     * exactly one gets true.
     */
    public boolean tryClaim(LockSession session) {
        synchronized (this) {
            if (current == null) {
                current = session;
                return true;
            }
            return false;
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasCurrent() {
        return current != null;
    }

    public boolean isNotified() {
        return notified;
    }

    public void release() {
        synchronized (this) {
            current = null;
        }
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public void setEndTime(long time) {
        endTime = time;
    }

    private LockManager() { }

    private static class Holder {
        private static final LockManager INSTANCE = new LockManager();
    }

}
