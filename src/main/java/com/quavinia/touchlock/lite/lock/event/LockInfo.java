/*
 * Public fields for a label, a key and a hidden flag, with no constructor.
 */
package com.quavinia.touchlock.lite.lock.event;

public class LockInfo {
    public String label;
    public String key;
    public boolean hidden;
}
