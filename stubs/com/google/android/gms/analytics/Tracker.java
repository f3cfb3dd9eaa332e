// Stand-in for Google Analytics' Tracker: the settings the code makes are accepted, nothing is sent.
package com.google.android.gms.analytics;

/**
 * Keeps no settings and sends nothing, unlike the library's tracker.
 */
public class Tracker {
    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setSessionTimeout(long seconds) {
    }
}
