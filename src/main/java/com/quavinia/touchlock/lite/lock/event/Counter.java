/*
 * Mutable holder for one public int, count, which starts at zero.
 */
package com.quavinia.touchlock.lite.lock.event;

public class Counter {
    public int count = 0;
}
