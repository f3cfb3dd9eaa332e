/*
 * Reads usage events from the last hour and reports the package of the latest foreground move.
 * With no usage access it returns an empty result at once. Any failure is logged, and whatever has
 * been found up to then is returned.
 */
package com.quavinia.touchlock.lite;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.text.TextUtils;

/**
 * Finds the package of the app in the foreground from the usage stats, when usage access is
 * granted. Without it, the result holds no package name.
 */
public class TopPackageDetector {

    /**
     * Holder whose packageName stays null when nothing is found.
     */
    public static class TopPackageResult {
        public String packageName;

        public boolean hasPackageName() {
            // False for both a null and an empty name.
            return !TextUtils.isEmpty(packageName);
        }
    }

    /**
     * The last app moved to the foreground within the past hour wins.
     */
    public static TopPackageResult getTopPackage(Context context) {
        TopPackageResult result = new TopPackageResult();
        // Without usage access the system service is never queried.
        if (!TouchLockCommons.hasUsageStatsPermission()) {
            return result;
        }
        try {
            UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // The window is 60 * 60 * 1000 = 3,600,000 ms back from now.
            UsageEvents events = manager.queryEvents(now - 60L * 60L * 1000L, now);
            // One Event object is reused and filled in place by getNextEvent, so no object is made
            // per event.
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                // Each foreground move overwrites the previous match, so the last one read is
                // kept; other event types are skipped.
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    result.packageName = event.getPackageName();
                }
            }
        } catch (Throwable e) {
            // A failure mid-loop keeps any package already found.
            ErrorLogger.reportError("KingLogCommons", e);
        }
        return result;
    }
}
