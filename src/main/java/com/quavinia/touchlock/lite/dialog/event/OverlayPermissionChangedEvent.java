package com.quavinia.touchlock.lite.dialog.event;

/**
 * Posted when this app's draw-over-other-apps permission changes; it has no fields.
 */
public class OverlayPermissionChangedEvent {
}
