package com.quavinia.touchlock.lite.lock.event;

/**
 * Posted to close the lock layouts that are showing; it has no fields.
 */
public class CloseLayoutEvent {
}
