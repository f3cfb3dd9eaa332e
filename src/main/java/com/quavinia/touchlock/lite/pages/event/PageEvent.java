/*
 * Empty event type passed to BasePageLayout.onPageEvent; it carries no data.
 */
package com.quavinia.touchlock.lite.pages.event;

public class PageEvent {
}
