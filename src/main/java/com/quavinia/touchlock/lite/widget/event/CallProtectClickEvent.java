package com.quavinia.touchlock.lite.widget.event;

/**
 * Posted when the call protect permission flow ends; key names the control that started it.
 */
public class CallProtectClickEvent {
    public String key;

    public CallProtectClickEvent(String key) {
        this.key = key;
    }
}
