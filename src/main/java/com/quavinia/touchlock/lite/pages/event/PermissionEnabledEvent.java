/*
 * Data-free event that PermissionAppUsageStatsLayout posts on EventBus when the permission is
 * granted.
 */
package com.quavinia.touchlock.lite.pages.event;

public class PermissionEnabledEvent {
}
