package com.quavinia.touchlock.lite.dialog.event;

/**
 * Declares no fields or methods, so it carries no state or behavior.
 */
public class OverlayPermissionChangedEvent {

}
