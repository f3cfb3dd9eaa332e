/*
 * Holds one public boolean, dismissed, copied from the constructor argument.
 */
package com.quavinia.touchlock.lite.lock.event;

public class LockCallback {
    public boolean dismissed = false;

    public LockCallback(boolean dismiss) {
        this.dismissed = dismiss;
    }
}
