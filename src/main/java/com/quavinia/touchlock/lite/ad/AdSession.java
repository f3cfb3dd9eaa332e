/*
 * Records how one ad opportunity, named by adId and source, ended, and times how long an opened ad
 * stayed up. Only the first of onOpened, onBackKey, onHomeKey or onNoAd counts; it logs a counter
 * event and an AdEvent built from this session, and later calls return early. The timing callbacks
 * log the time since setOpenedAt. All of them except onAdOpened reset that timestamp to zero, so
 * nothing more is timed until it is set again.
 */
package com.quavinia.touchlock.lite.ad;

import android.text.TextUtils;

import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.tracking.AdEvent;
import com.quavinia.touchlock.lite.tracking.AnalyticsReporter;

public class AdSession {
    private String source;
    private String secondaryUnit;
    private String openedFrom;
    private String openedKey;
    private String adId;
    private String extra;
    private long openedAt;
    private boolean backPressed;
    private boolean homePressed;
    private boolean handled;

    /**
     * The defaults keep the getters non-null. The source default is overwritten by the argument,
     * and extra starts null and is set only by onOpened.
     */
    public AdSession(String id, String source) {
        super();
        this.source = "none";
        this.openedFrom = "none";
        this.openedKey = "";
        this.secondaryUnit = "";
        adId = id;
        this.source = source;
    }

    private void logEvent() {
        AdEvent event = new AdEvent();
        event.setSession(this);
        AnalyticsReporter.reportWithParams(event);
    }

    /**
     * Synchronized test-and-set: the first caller flips the flag and gets false, and every later
     * caller gets true.
     */
    private synchronized boolean isHandled() {
        if (handled) {
            return true;
        }
        handled = true;
        return false;
    }

    /**
     * Logs only when openedAt is positive and an opened path was recorded; the duration argument
     * is passed as the label. Example: openedAt 1000, now 4500 and openedFrom "x" log 3500 under
     * adId + "_opened_2_x".
     */
    private void refreshOpenedTime(String duration) {
        if (openedAt > 0L && !TextUtils.equals(openedFrom, "none")) {
            long time = System.currentTimeMillis() - openedAt;
            if (time > 0L) {
                AnalyticsLogger2.logTiming(adId + "_opened_2_" + openedFrom, duration, extra, time);
            }
        }
    }

    public String getSource() {
        return source;
    }

    public String getSecondaryUnit() {
        return secondaryUnit;
    }

    public String getOpenedFrom() {
        return openedFrom;
    }

    public String getAdId() {
        return adId;
    }

    public String getOpenedKey() {
        return openedKey;
    }

    public boolean isBackPressed() {
        return backPressed;
    }

    public boolean isHomePressed() {
        return homePressed;
    }

    public boolean isNoneOpened() {
        return TextUtils.equals("none", openedFrom);
    }

    public void onOpened(String openedFrom, String extra, String openedKey, String secondaryUnit) {
        if (isHandled()) return;
        this.openedFrom = openedFrom;
        this.extra = extra;
        this.openedKey = openedKey;
        this.secondaryUnit = secondaryUnit;
        AnalyticsLogger2.logEvent(adId + "_source_" + source, "opened_" + openedFrom, "", 1L);
        logEvent();
    }

    public void onBackKey() {
        if (isHandled()) return;
        backPressed = true;
        AnalyticsLogger2.logEvent(adId + "_source_" + source, "back_key", "", 1L);
        logEvent();
    }

    public void onHomeKey() {
        if (isHandled()) return;
        homePressed = true;
        AnalyticsLogger2.logEvent(adId + "_source_" + source, "home_key", "", 1L);
        logEvent();
    }

    public void onAdClosed() {
        refreshOpenedTime("ad_closed");
        setOpenedAt(0L);
    }

    /**
     * Leaves openedAt set, so each later timing call measures from the same start.
     */
    public void onAdOpened() {
        refreshOpenedTime("ad_opened");
    }

    public void onScreenHome() {
        refreshOpenedTime("home_key");
        setOpenedAt(0L);
    }

    public void onScreenOff() {
        refreshOpenedTime("screen_off");
        setOpenedAt(0L);
    }

    /**
     * Sets no field, so isNoneOpened stays true afterwards.
     */
    public void onNoAd() {
        if (isHandled()) {
            return;
        }
        AnalyticsLogger2.logEvent(adId + "_source_" + source, "no_ad", "", 1L);
        logEvent();
    }

    public void setOpenedAt(long time) {
        openedAt = time;
    }
}
