/*
 * Mutable holder for one public int, which the constructor sets.
 */
package com.quavinia.touchlock.lite.lock.event;

public class IntHolder {
    public int value = 0;

    public IntHolder(int value) {
        this.value = value;
    }
}
