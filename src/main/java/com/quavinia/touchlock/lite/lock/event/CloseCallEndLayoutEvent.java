package com.quavinia.touchlock.lite.lock.event;

/**
 * Posted to close the call-end layout; it has no fields.
 */
public class CloseCallEndLayoutEvent {
}
