/*
 * Mutable holder for one public boolean, enabled, which starts false.
 */
package com.quavinia.touchlock.lite.lock.event;

public class FlagHolder {
    public boolean enabled = false;
}
