/*
 * Holds one public boolean, locked, set by the constructor and still mutable.
 */
package com.quavinia.touchlock.lite.lock.event;

public class LockedFlag {
    public boolean locked;

    public LockedFlag(boolean isLocked) {
        this.locked = isLocked;
    }
}
