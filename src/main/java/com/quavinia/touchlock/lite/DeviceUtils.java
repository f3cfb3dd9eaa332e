/*
 * Static, stateless checks on Build fields and the installed packages, used to pick
 * vendor-specific behaviour; each call reads the values afresh and caches nothing.
 */
package com.quavinia.touchlock.lite;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device vendor checks from the build's manufacturer, brand and model.
 */
public class DeviceUtils {

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        // Either test is enough: a device whose brand is honor matches whatever its manufacturer
        // reads.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isAmazon() {
        return "amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAo5510() {
        // Only the model string is compared, ignoring case; manufacturer and brand play no part
        // here.
        return "AO5510".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * MIUI ships its security center package.
     */
    public static boolean isMiui(Context context) {
        try {
            // Flags 0 asks for no extra package data; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo("com.miui.securitycenter", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
