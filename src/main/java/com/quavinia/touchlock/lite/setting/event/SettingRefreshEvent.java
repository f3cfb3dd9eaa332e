package com.quavinia.touchlock.lite.setting.event;

/**
 * Posted when the settings shown must be read again; it has no fields.
 */
public class SettingRefreshEvent {
}
