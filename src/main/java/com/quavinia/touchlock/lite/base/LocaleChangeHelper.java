/*
 * Pushes the locale kept in the preference store into resources. wrap returns a new context for
 * one component, and applyLocale updates both the given and the application resources in place. A
 * null stored locale means the device locale from TouchLockCommons.
 */
package com.quavinia.touchlock.lite.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;

import java.util.Locale;

/**
 * Applies the locale chosen in settings. A null choice follows the system locale.
 */
public class LocaleChangeHelper {

    private static Locale getChosenLocale() {
        // Read from the store on every call, so a change in settings takes effect on the next wrap
        // or applyLocale.
        return RemoteConfigManager.getInstance().getPreferenceStore().getCustomLocale();
    }

    /**
     * Returns a context whose resources use the chosen locale, or base itself when none is chosen.
     */
    public static Context wrap(Context base) {
        Locale locale = getChosenLocale();
        if (locale == null) {
            return base;
        }
        // A copy is changed, so the base context's own configuration stays as it was.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    /**
     * The application's own base context. The store cannot be read before the application is
     * attached, so the system locale stays until applyLocale runs.
     */
    public static Context wrapContext(Context base) {
        // Returns its argument unchanged; the locale reaches application resources later through
        // applyLocale.
        return base;
    }

    public static void applyLocale(Context context) {
        applyLocale(context, getChosenLocale());
    }

    /**
     * Updates the resources of the context and of its application. Returns true when the locale
     * changed.
     */
    public static boolean applyLocale(Context context, Locale locale) {
        if (locale == null) {
            // With no choice, the locale from TouchLockCommons is applied, so clearing the choice
            // restores it.
            locale = TouchLockCommons.getLocale();
        }
        Resources resources = context.getResources();
        // Compared with the current resources; when equal nothing is written and false is
        // returned.
        if (locale.equals(resources.getConfiguration().locale)) {
            return false;
        }
        // The JVM default changes too, so locale-sensitive formatting follows the new choice.
        Locale.setDefault(locale);
        update(resources, locale);
        // Application resources are updated as well, so views using the application context
        // follow.
        update(context.getApplicationContext().getResources(), locale);
        return true;
    }

    private static void update(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        // Writes the changed copy back into these resources, keeping their display metrics.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
