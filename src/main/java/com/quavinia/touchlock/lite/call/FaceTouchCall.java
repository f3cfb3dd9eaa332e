/*
 * Holds one IM call's package, notification small icon id and title. The overlay asks it for an
 * icon.
 */
package com.quavinia.touchlock.lite.call;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.quavinia.touchlock.lite.MainApplication;

/**
 * An IM call reported by MyNotificationListenerService: the IM package, the small icon of its
 * call notification and the notification title as label.
 */
public class FaceTouchCall extends CallTypeBase {
    public String packageName;
    public int smallIconResId;
    public String label;

    public FaceTouchCall(String packageName, int smallIconResId, String label) {
        super("type_face_touching");
        this.packageName = packageName;
        this.smallIconResId = smallIconResId;
        this.label = label;
    }

    /**
     * The notification's small icon from the IM package's resources, else the app icon. Null if
     * neither can be loaded.
     */
    public Drawable getIcon() {
        PackageManager manager = MainApplication.getInstance().getPackageManager();
        try {
            // The icon id belongs to the IM package, so it is resolved against that package's
            // resources, not this app's. Any failure falls through to the app icon.
            return manager.getResourcesForApplication(packageName).getDrawable(smallIconResId, null);
        } catch (Throwable e) {
        }
        try {
            return manager.getApplicationIcon(packageName);
        } catch (Throwable e) {
            return null;
        }
    }
}
