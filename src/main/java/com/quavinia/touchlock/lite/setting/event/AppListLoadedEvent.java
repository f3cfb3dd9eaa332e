/*
 * Holds the loaded app list for the event's subscriber.
 */
package com.quavinia.touchlock.lite.setting.event;

import com.quavinia.touchlock.lite.setting.ListItem;

import java.util.List;

/**
 * Carries the installed apps list once it is loaded.
 */
public class AppListLoadedEvent {
    public List<ListItem> items;

    public AppListLoadedEvent(List<ListItem> items) {
        this.items = items;
    }
}
