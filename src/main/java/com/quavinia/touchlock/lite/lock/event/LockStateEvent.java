package com.quavinia.touchlock.lite.lock.event;

/**
 * Posted when the lock state changes, for example when the unlock ad screen ends.
 */
public class LockStateEvent {
    public boolean unlocked;

    public LockStateEvent(boolean unlocked) {
        this.unlocked = unlocked;
    }
}
