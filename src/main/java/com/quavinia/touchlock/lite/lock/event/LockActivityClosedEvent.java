package com.quavinia.touchlock.lite.lock.event;

/**
 * Posted when a lock activity closes.
 */
public class LockActivityClosedEvent {
    public boolean closed;

    public LockActivityClosedEvent(boolean closed) {
        this.closed = closed;
    }
}
