/*
 * Abstract base that stores the call type string for its subclasses.
 */
package com.quavinia.touchlock.lite.call;

public abstract class CallTypeBase {
    public String type;

    public CallTypeBase(String type) {
        this.type = type;
    }
}
