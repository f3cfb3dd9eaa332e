package com.quavinia.touchlock.lite.billing.event;

/**
 * Posted when the purchase state may have changed; it has no fields.
 */
public class PurchaseEvent {
}
