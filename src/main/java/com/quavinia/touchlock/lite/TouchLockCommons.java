/*
 * Static helpers for a touch-lock app: device and permission probes, overlay window management,
 * activity launching with fallbacks, link building, phone number formatting, image caching,
 * feedback mail and ad consent. The overlay methods share the overlayViews map, keyed by view
 * class name, and each re-posts itself to the main handler when called off the main thread, so the
 * window manager and the map are changed from one thread. A failed overlay add, or a missing
 * overlay permission, unlocks the current lock through LockUtils. Several probes store their first
 * answer in static Boolean fields and return it on later calls.
 */
package com.quavinia.touchlock.lite;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import com.android.billingclient.api.Purchase;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.call.ImProtectManager;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lockwindow.LockWindowAccessibilityService;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import lib.fingerprint.FingerprintHelper;

/**
 * Holds only static members; every method reaches the application through
 * MainApplication.getInstance(), so none needs a Context except where one is passed in.
 */
@SuppressWarnings("WeakerAccess")
public class TouchLockCommons {

    /**
     * Null until hasNavigationBar first runs; after that it keeps the last answer, which a later
     * failing reflection call does not reset.
     */
    private static Boolean sNavBarExists;
    /**
     * Result of hasAccessibilityIntent, computed once; null means not yet computed.
     */
    private static Boolean accessibilityCache;
    /**
     * Result of hasUsageAccessIntent, computed once; null means not yet computed.
     */
    private static Boolean usageAccessCache;
    /**
     * Hardware part of isCallProtectSupported; the remote config switch is checked on every call,
     * outside this cache.
     */
    private static Boolean callProtectCache;
    /**
     * Probed in array order by getInstalledVideoAppLabel, so an earlier entry wins when several
     * are installed.
     */
    private static String[] videoAppPackages = {
        "com.netflix.mediaclient",
        "org.pbskids.video",
        "com.amazon.avod.thirdpartyclient",
    };

    /**
     * Probed in array order by findChromePackage; the first package that can handle a web view
     * intent is used for custom tabs.
     */
    private static final String[] chromePackages = new String[]{
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.google.android.apps.chrome",
    };

    /**
     * Ignores the throwable; if a lock is currently active it unlocks it so the user is not left
     * locked without the overlay that was meant to cover the screen.
     */
    private static void reportLockScreenError(Throwable ex) {
        if (LockManager.getInstance().getCurrent() != null) {
            LockUtils.unlock("unlock_by_lock_screen_error_to_add_floating_window");
        }
    }

    /**
     * Same unlock as the overload above, used when the overlay permission is missing rather than
     * when addView threw.
     */
    private static void reportLockScreenError() {
        if (LockManager.getInstance().getCurrent() != null) {
            LockUtils.unlock("unlock_by_lock_screen_error_to_add_floating_window");
        }
    }

    /**
     * Reuses one intent and only swaps its package, so each check asks whether that exact package
     * resolves an https view. Returns null when none does.
     */
    private static String findChromePackage() {
        final Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
        for (String packageName : chromePackages) {
            activityIntent.setPackage(packageName);
            if (canResolveActivity(activityIntent)) {
                return packageName;
            }
        }
        return null;
    }

    /**
     * Digests each signing certificate with the "SHA" algorithm and Base64-encodes it; trim drops
     * the trailing newline that Base64.DEFAULT adds. Only the last signature's hash survives the
     * loop.
     */
    static String getSignatureHash(String packageName) {
        String signatureStr = null;
        try {
            final PackageInfo myInfo = MainApplication.getInstance().getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : myInfo.signatures) {
                final byte[] signBytes = signature.toByteArray();
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(signBytes);
                String str = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
                signatureStr = str.trim();
            }
        } catch (Throwable ex) {
            // On any failure the hash stays null, and String.valueOf then returns the
            // four-character text "null" rather than a null reference.
            ErrorLogger.reportError("KingLogCommons", ex);
        }
        return String.valueOf(signatureStr);
    }

    /**
     * Looks up by class name, so at most one overlay per view class is tracked; a second instance
     * of the same class shares the slot.
     */
    private static View getCachedView(Class<?> viewClass) {
        return overlayViews.get(viewClass.getName());
    }

    /**
     * Writes to the map are synchronized on the map itself; returns the view that was mapped, or
     * null.
     */
    private static View removeCachedView(Class<?> viewClass) {
        synchronized (overlayViews){
            return overlayViews.remove(viewClass.getName());
        }
    }

    /**
     * Lets callers ask whether an overlay of this class is currently registered here, without
     * touching the window manager.
     */
    public static boolean isViewCached(Class<?> viewClass) {
        return overlayViews.containsKey(viewClass.getName());
    }

    /**
     * Keys by the runtime class of the view, so putting a second view of the same class replaces
     * the first entry.
     */
    private static void cacheView(View overlayView) {
        synchronized (overlayViews){
            overlayViews.put(overlayView.getClass().getName(), overlayView);
        }
    }

    /**
     * Shared by all overlay methods: add puts, update re-puts, and remove deletes the entry after
     * the window manager call succeeds.
     */
    private static final HashMap<String, View> overlayViews = new HashMap<>();

    /**
     * Builds the "package/class" form used in the secure setting and looks for an exact match
     * among the enabled entries.
     */
    public static boolean isAccessibilityServiceEnabled() {
        final String serviceName = MainApplication.getInstance().getPackageName()
            + "/"
            + LockWindowAccessibilityService.class.getName();
        final HashSet<String> servicesSet = getEnabledAccessibilityServices();
        return servicesSet.contains(serviceName);
    }

    /**
     * The secure setting holds enabled services joined by ':'; an empty or missing value yields an
     * empty set rather than null.
     */
    public static HashSet<String> getEnabledAccessibilityServices() {
        final HashSet<String> services = new HashSet<>();
        final String enabledServices = Settings.Secure.getString(MainApplication.getInstance().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (!TextUtils.isEmpty(enabledServices)) {
            final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
            splitter.setString(enabledServices);
            while (splitter.hasNext()) {
                services.add(splitter.next());
            }
        }
        return services;
    }

    /**
     * getAppLabel returns an empty string for packages that are not installed, so the first
     * non-empty label marks the first installed app; null when none is.
     */
    public static String getInstalledVideoAppLabel() {
        for (String videoAppPkg : videoAppPackages) {
            final String label = getAppLabel(videoAppPkg);
            if (!TextUtils.isEmpty(label)) {
                return label;
            }
        }
        return null;
    }

    /**
     * Reports "synced" once the remote config holds a non-empty value under that key, otherwise
     * "not_synced".
     */
    public static String getRemoteConfigStatus() {
        String remoteConfig = RemoteConfigManager.getInstance().getRemoteConfig().getString("remoteConfigVerifiedString");
        if (TextUtils.isEmpty(remoteConfig)) {
            return "not_synced";
        } else {
            return "synced";
        }
    }

    /**
     * Country code of the first system locale, which may be empty when the locale carries no
     * region.
     */
    public static String getCountry2() {
        return getLocale().getCountry();
    }

    /**
     * Fixed build number; isUpdateRequired compares the stored installed version code against it.
     */
    public static int getVersionNumber() {
        return 20054313;
    }

    public static String getVersionName() {
        return "1.0.20054223 GP RELEASE";
    }

    /**
     * Maps rotation to a reversed code: ROTATION_0 gives 4, ROTATION_90 gives 3, ROTATION_180
     * gives 2 and ROTATION_270 gives 1; any other value also stays 4.
     */
    public static int getOrientationCode() {
        int code = 4;
        switch (getDisplayRotation()) {
            case Surface.ROTATION_90:
                code = 3;
                break;
            case Surface.ROTATION_180:
                code = 2;
                break;
            case Surface.ROTATION_270:
                code = 1;
                break;
        }
        return code;
    }

    /**
     * Picks the array entry for the stored unlock tap count, offset by two: a count of 2 reads
     * index 0 and a count of 4 reads index 2. The array must have an entry for every count the
     * store can hold.
     */
    private static String getStringArrayItem(int stringArrayResId) {
        final String[] result = MainApplication.getInstance().getResources().getStringArray(stringArrayResId);
        return result[RemoteConfigManager.getInstance().getPreferenceStore().getUnlockClickTimes() - 2];
    }

    /**
     * All four quick-tap texts below share the same index rule, so their arrays must stay the same
     * length and order.
     */
    public static String getQuickTapRecordsText() {
        return getStringArrayItem(R.array.quick_tap_click_times_lock_screen_hint_bubble_text);
    }

    public static String getQuickTapSoftKeyHint() {
        return getStringArrayItem(R.array.quick_tap_click_times_lock_soft_key_hint_bubble_text);
    }

    public static String getQuickTapPageText() {
        return getStringArrayItem(R.array.quick_tap_click_times_lock_screen_hint_page_text);
    }

    public static String getQuickTapDescription() {
        return getStringArrayItem(R.array.quick_tap_click_times_description);
    }

    /**
     * Trims the value before storing; value must not be null, because trim is called on it.
     */
    public static void savePreference(String name, String value) {
        RemoteConfigManager.getInstance().getAppConfigStore().saveNote(name, value.trim());
    }

    /**
     * Portrait and upside-down portrait (0 and 180) both count as not landscape.
     */
    public static boolean isLandscape() {
        final int rotation = getDisplayRotation();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /**
     * When this app is already on top a new task is enough; otherwise CLEAR_TASK is added so the
     * launched activity starts a fresh task, clearing what that task held.
     */
    public static int getActivityFlags() {
        final String topPackageName = TopPackageDetector.getTopPackage(MainApplication.getInstance()).packageName;
        if (TextUtils.equals("com.quavinia.touchlock.lite", topPackageName)) {
            return Intent.FLAG_ACTIVITY_NEW_TASK;
        } else {
            return Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        }
    }

    private static WindowManager getWindowManager() {
        return (WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * On API 17+ getRealSize gives the full panel including system bars; older versions fall back
     * to getSize, which leaves out areas used by system decorations.
     */
    public static Point getScreenSize() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return size;
    }

    /**
     * Treats one fixed id value the same as a missing id and returns an empty string for both, so
     * callers see a single "no id" case.
     */
    public static String getAndroidId() {
        final String androidId = Settings.Secure.getString(MainApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
            return "";
        } else {
            return androidId;
        }
    }

    /**
     * Returns an empty string for empty input and for any lookup failure, such as a package that
     * is not installed; the "" + concatenation turns the CharSequence label into a String.
     */
    public static String getAppLabel(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        String label = "";
        try {
            final PackageManager pm = MainApplication.getInstance().getPackageManager();
            label = "" + pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (Exception ignored) {
        }
        return label;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static void setImageTint(ImageView imageView, int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * No active network, or one that is not connected, both give false.
     */
    public static boolean isNetworkConnected() {
        final NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null
                && networkInfo.isConnected();
    }

    /**
     * The template's lang is already "en" and is kept; its iid is empty, so appendLocaleParams
     * fills in the installation id.
     */
    public static Uri getPolicyUri() {
        return appendLocaleParams(Uri.parse("https://www.vendor.example/redirect.php?action=touchlock_lite_policy&lang=en&iid="));
    }

    /**
     * Rebuilds the query in the original parameter order, filling only empty values of lang, hl,
     * ps and iid. For example "?lang=&x=1" becomes "?lang=fr&x=1" on a French system, while
     * "?lang=de" stays unchanged.
     */
    public static Uri appendLocaleParams(Uri originalUri) {
        final Uri.Builder builder = originalUri.buildUpon().clearQuery();
        final Set<String> existingQueryNames = originalUri.getQueryParameterNames();
        if (existingQueryNames != null && existingQueryNames.size() > 0) {
            for (String nameToCheck : existingQueryNames) {
                if (TextUtils.equals("lang", nameToCheck) && TextUtils.isEmpty(originalUri.getQueryParameter(nameToCheck))) {
                    builder.appendQueryParameter(nameToCheck, getLanguage2());
                } else if (TextUtils.equals("hl", nameToCheck) && TextUtils.isEmpty(originalUri.getQueryParameter(nameToCheck))) {
                    builder.appendQueryParameter(nameToCheck, getLocaleTag());
                } else if (TextUtils.equals("ps", nameToCheck) && TextUtils.isEmpty(originalUri.getQueryParameter(nameToCheck))) {
                    // Monthly status -1 is sent as "0", 1 as "1", and any other value as "404".
                    final int monthlyStatus = PurchaseManager.getMonthlyStatus();
                    String psVal;
                    if (monthlyStatus == -1) {
                        psVal = "0";
                    } else if (monthlyStatus == 1) {
                        psVal = "1";
                    } else {
                        psVal = "404";
                    }
                    builder.appendQueryParameter(nameToCheck, psVal);
                } else if (TextUtils.equals("iid", nameToCheck) && TextUtils.isEmpty(originalUri.getQueryParameter(nameToCheck))) {
                    builder.appendQueryParameter(nameToCheck, getInstallationId());
                } else {
                    // Every other parameter, and any recognised one that already has a value, is
                    // copied through unchanged.
                    builder.appendQueryParameter(nameToCheck, originalUri.getQueryParameter(nameToCheck));
                }
            }
        }
        return builder.build();
    }

    /**
     * Joins language and country with an underscore, e.g. "en_US"; with no country it ends in a
     * bare "_".
     */
    public static String getLocaleTag() {
        return getLanguage2() + "_" + getCountry2();
    }

    public static String getLanguage2() {
        return getLocale().getLanguage();
    }

    /**
     * Reads the system configuration rather than the app's resources, so the device locale is
     * returned; falls back to Locale.getDefault when the list is empty.
     */
    public static Locale getLocale() {
        final LocaleListCompat locales = ConfigurationCompat.getLocales(
                Resources.getSystem().getConfiguration());
        if (locales.isEmpty()) {
            return Locale.getDefault();
        } else {
            return locales.get(0);
        }
    }

    /**
     * Passes the price text as the first format argument and a colored italic font open and close
     * tag as the second and third, then parses the result as HTML so the string resource decides
     * what gets highlighted.
     */
    public static Spanned getFreeTrialText(String priceAmountMicros) {
        return Html.fromHtml(MainApplication.getInstance().getString(R.string.free_trial_postfix, priceAmountMicros, "<font color=\"#ea5514\"><i>", "</i></font>"));
    }

    /**
     * API 23+ asks the platform directly; API 19 to 22 queries the app op by reflection and treats
     * any failure as not allowed; anything older always reports true.
     */
    public static boolean canDrawOverlays() {
        final Context context = MainApplication.getInstance();
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else if (apiLevel >= 19) {
            int mode = AppOpsManager.MODE_ERRORED;
            try {
                final AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                //noinspection JavaReflectionMemberAccess
                Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
                // 24 is the app op for drawing over other apps
                mode = (Integer) dispatchMethod.invoke(manager,
                        24, Binder.getCallingUid(), "com.quavinia.touchlock.lite");
            } catch (Throwable ex) {
                ErrorLogger.reportError("KingLogLock", ex);
            }
            // mode starts as MODE_ERRORED, so a reflection failure leaves it unequal to
            // MODE_ALLOWED and the result is false.
            return mode == AppOpsManager.MODE_ALLOWED;
        }
        return true;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * True only when the calling thread's looper is the main looper; overlay methods use this to
     * decide whether to re-post themselves.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * The stored flag defaults to true, so the guide counts as skipped only after something stores
     * false under that key.
     */
    public static boolean isUnlockGuideSkipped() {
        final boolean forceToShowUnlockGuide = RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("forceToShowUnlockGuide", true);
        return !forceToShowUnlockGuide;
    }

    /**
     * Formats the time as an eight-digit year-month-day number in the default time zone, so larger
     * keys mean later days and keys compare in calendar order.
     */
    public static long getDateKey(long timeMillis) {
        final Date date = new Date(timeMillis);
        final String datePattern = "yyyyMMdd";
        SimpleDateFormat format = new SimpleDateFormat(datePattern, Locale.ENGLISH);
        return Long.parseLong(format.format(date));
    }

    /**
     * Reflection answers are re-read on each call; only when no value has ever been stored does
     * the framework resource config_showNavigationBar decide.
     */
    public static boolean hasNavigationBar() {
        // Ask the window manager service through its hidden interface first
        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod(
                    "getService", String.class);
            IBinder windowBinder = (IBinder) getServiceMethod.invoke(serviceManagerClass, "window");
            Class<?> iWindowManagerStubClass = Class.forName("android.view.IWindowManager$Stub");
            Method asInterfaceMethod = iWindowManagerStubClass.getMethod(
                    "asInterface", IBinder.class);
            Object windowManagerObj = asInterfaceMethod.invoke(iWindowManagerStubClass, windowBinder);
            Method hasNavigationBarMethod = windowManagerObj.getClass().getMethod(
                    "hasNavigationBar");
            sNavBarExists = (Boolean) hasNavigationBarMethod.invoke(windowManagerObj);
        } catch (Throwable ignore) {
        }
        if (sNavBarExists == null) {
            final Resources resources = MainApplication.getInstance().getResources();
            final int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            // A missing resource id (0) counts as no navigation bar.
            sNavBarExists = id > 0 && resources.getBoolean(id);
        }
        return sNavBarExists;
    }

    /**
     * On API 26+ TYPE_APPLICATION_OVERLAY is required for app overlays, so the flag only picks
     * between the two legacy types on older versions.
     */
    public static int getOverlayWindowType(boolean useSystemError) {
        int windowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (useSystemError) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        return windowType;
    }

    /**
     * Returns null when no activity on the device handles the accessibility settings action.
     */
    public static Intent getAccessibilitySettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        if (canResolveActivity(intent)) {
            return intent;
        }
        return null;
    }

    /**
     * True for devices that lack a navigation bar but can still open accessibility settings.
     */
    public static boolean isAccessibilityWithoutNavBar() {
        return !hasNavigationBar() && hasAccessibilityIntent();
    }

    /**
     * All three must hold: the remote switch, a navigation bar and API 19+.
     */
    public static boolean isVirtualKeyboardLockEnabled() {
        return RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableVirtualKeyboardLocker")
                && hasNavigationBar()
                && isKitKatOrLater();
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Skips silently when the service is missing or the device has no vibrator.
     */
    public static void vibrate(long duration) {
        final Vibrator vibrator = (Vibrator) MainApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(duration);
        }
    }

    public static void vibrateIfEnabled(long duration) {
        final boolean isVibratorOn = RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_vibrator");
        if (isVibratorOn) {
            vibrate(duration);
        }
    }

    /**
     * Any exception from sending the broadcast is dropped, so callers get no signal of failure.
     */
    public static void closeSystemDialogs() {
        try {
            MainApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception ignored) {
        }
    }

    /**
     * Only ORs flags into the current visibility and never clears any, so existing flags stay set.
     * Sticky immersive keeps bars hidden after a swipe reveals them; plain immersive does not.
     */
    public static void setFullscreenFlags(View view, boolean isFullscreen, boolean isStickyImmersive) {
        if (view == null) {
            return;
        }
        final int visibility = view.getSystemUiVisibility();
        int flags;
        if (Build.VERSION.SDK_INT >= 19) {
            flags = visibility
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | (isStickyImmersive ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            flags = visibility
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (isFullscreen) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        view.setSystemUiVisibility(flags);
    }

    /**
     * Positive while the 35 second window set by setRevivalTimestamp is still running, negative
     * once it has passed.
     */
    public static long getRevivalRemainingMillis() {
        return RemoteConfigManager.getInstance().getPreferenceStore().getLong("revivalFingerprintAuthenticationErrorTimestamp") - System.currentTimeMillis();
    }

    /**
     * Stores an absolute deadline 35000 ms ahead; calling it again restarts the window.
     */
    public static void setRevivalTimestamp() {
        RemoteConfigManager.getInstance().getPreferenceStore().putLong(
            "revivalFingerprintAuthenticationErrorTimestamp",
            System.currentTimeMillis() + 35000L);
    }

    /**
     * Legacy detection applies only below API 26 and only while the app-usage toggle is off.
     */
    public static boolean shouldUseLegacyUsageDetect() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        && !RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_enable_app_usage_pkg_detect");
    }

    public static void resetSkipExternalControllers() {
        RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("toggle_skip_extrnal_controllers", false);
    }

    /**
     * Builds and initialises a fresh helper on each call; init must run before the query.
     */
    public static boolean hasEnrolledFingerprints() {
        final FingerprintHelper fingerprintHelper = new FingerprintHelper(MainApplication.getInstance());
        fingerprintHelper.init();
        return fingerprintHelper.isRegisteredFingerprint();
    }

    public static boolean hasFingerprintHardware() {
        final FingerprintHelper fingerprintHelper = new FingerprintHelper(MainApplication.getInstance());
        fingerprintHelper.init();
        return fingerprintHelper.isHardwareEnable();
    }

    /**
     * Below API 18 the answer is fixed at false without resolving the intent.
     */
    public static boolean hasAccessibilityIntent() {
        if (accessibilityCache == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                accessibilityCache = getAccessibilitySettingsIntent() != null;
            } else {
                accessibilityCache = false;
            }
        }
        return accessibilityCache;
    }

    /**
     * Tries three settings screens in turn: the usage access action on API 21+, then an explicit
     * usage access activity, then an explicit security settings activity. setFlags replaces all
     * flags with CLEAR_TASK on each.
     */
    public static Intent getUsageAccessIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (canResolveActivity(intent)) {
                return intent;
            }
        }
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (canResolveActivity(intent)) {
            return intent;
        }
        intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$SecuritySettingsActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (canResolveActivity(intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Checks the usage stats app op for this app's uid; only MODE_ALLOWED counts, and versions
     * below API 21 always give false.
     */
    public static boolean hasUsageStatsPermission() {
        Context context = MainApplication.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow("android:get_usage_stats",
                    android.os.Process.myUid(), context.getPackageName());
            boolean granted = mode == AppOpsManager.MODE_ALLOWED;
            return granted;
        } else {
            return false;
        }
    }

    /**
     * Below API 21 the answer is fixed at false even though getUsageAccessIntent could still find
     * a fallback screen.
     */
    public static boolean hasUsageAccessIntent() {
        if (usageAccessCache == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                usageAccessCache = getUsageAccessIntent() != null;
            } else {
                usageAccessCache = false;
            }
        }
        return usageAccessCache;
    }

    /**
     * Returns defaultValue when the package manager is missing or the package is not installed.
     */
    public static int getVersionCode(String packageName, int defaultValue) {
        int versionCode = defaultValue;
        final PackageManager pm = MainApplication.getInstance().getPackageManager();
        if (pm != null) {
            try {
                final PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                versionCode = info.versionCode;
            } catch (Exception ignored) {
            }
        }
        return versionCode;
    }

    /**
     * A package counts as installed when getPackageInfo succeeds; any exception means not
     * installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        boolean installed = false;
        final PackageManager pm = MainApplication.getInstance().getPackageManager();
        if (pm != null) {
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                installed = true;
            } catch (Exception ignored) {
            }
        }
        return installed;
    }

    /**
     * Returns the text "null" when no installer is recorded or the lookup fails.
     */
    public static String getInstallerPackage(String packageName) {
        String installer = null;
        try {
            installer = MainApplication.getInstance().getPackageManager().getInstallerPackageName(packageName);
        } catch (Throwable ignored) {
        }
        return String.valueOf(installer);
    }

    public static boolean isUpToDate() {
        return !isUpdateRequired();
    }

    /**
     * For example a stored code of 20054312 is below 20054313 and returns true; an equal or higher
     * stored code returns false.
     */
    public static boolean isUpdateRequired() {
        int installedVersionCode = RemoteConfigManager.getInstance().getPreferenceStore().getInstalledVersionCode();
        return installedVersionCode < getVersionNumber();
    }

    /**
     * Remote config can turn the feature off at any time because it is checked before the cache;
     * hardware needs a proximity sensor and telephony.
     */
    public static boolean isCallProtectSupported() {
        final boolean isCPSupportedByRemoteConfig = RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableCallProtect");
        if (!isCPSupportedByRemoteConfig) {
            return false;
        }

        if (callProtectCache == null) {
            try {
                final PackageManager packageManager = MainApplication.getInstance().getPackageManager();
                callProtectCache = ((SensorManager)MainApplication.getInstance().getSystemService(Context.SENSOR_SERVICE))
                        .getSensorList(Sensor.TYPE_PROXIMITY).size() > 0
                        && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            } catch (Throwable ignored) {
                // Returns false without caching, so a later call probes the hardware again.
                return false;
            }
        }

        return callProtectCache;
    }

    public static boolean isExtraProtectionEnabled() {
        return RemoteConfigManager.getInstance().getPreferenceStore().isPreventAnswerTheCall()
                || RemoteConfigManager.getInstance().getPreferenceStore().isPreventFaceTouching();
    }

    /**
     * Needs API 22+ and call protection support; true as soon as any package named by
     * ImProtectManager is installed.
     */
    public static boolean hasCallBlockerInstalled() {
        if (Build.VERSION.SDK_INT >= 22 && TouchLockCommons.isCallProtectSupported()) {
            for (String pkg : ImProtectManager.getInstance().getPackageNames()) {
                if (TouchLockCommons.isPackageInstalled(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isConfigFlagEnabled() {
        final boolean isConfigFlagEnabled = RemoteConfigManager.getInstance().getPreferenceStore().isPreventFaceTouchingForIm();
        return isConfigFlagEnabled;
    }

    /**
     * Does not wait on the task, so it returns an empty string until the installation id lookup
     * has finished successfully.
     */
    public static String getInstallationId() {
        final Task<String> idTask = FirebaseInstallations.getInstance().getId();
        if (idTask.isComplete() && idTask.isSuccessful() && idTask.getResult() != null) {
            return idTask.getResult();
        }
        return "";
    }

    /**
     * Each label is followed by the result of one probe; the last line negates the stored toggle,
     * so it reads true while that toggle is false or unset.
     */
    private static String getDiagnosticInfo() {
        return "\nparameters "
                + "\nFH: " + hasFingerprintHardware()
                + "\nEF: " + hasEnrolledFingerprints()
                + "\nAS: " + hasAccessibilityIntent()
                + "\nASE: " + isAccessibilityServiceEnabled()
                + "\nAU: " + hasUsageAccessIntent()
                + "\nAUE: " + hasUsageStatsPermission()
                + "\nFW: " + canDrawOverlays()
                + "\nCP: " + isCallProtectSupported()
                + "\nCPE: " + isExtraProtectionEnabled()
                + "\nCPI: " + hasCallBlockerInstalled()
                + "\nCPIE: " + isConfigFlagEnabled()
                + "\nPS: " + PurchaseManager.getMonthlyStatus()
                + "\nOV: " + !RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_show_official_version_dialog", false);
    }

    /**
     * Off the main thread the call re-posts itself and returns at once, so the callback later runs
     * on the main thread. A missing entry calls onNotFound, which does nothing by default.
     */
    @SuppressWarnings("SameParameterValue")
    public static <T extends View> void removeOverlayByClass(final Class<?> viewClass, final ViewRemoveCallback callback) {
        final boolean removeOnMainThread = !isMainThread();
        if (removeOnMainThread) {
            MainApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    removeOverlayByClass(viewClass, callback);
                }
            });
            return;
        }

        final View overlayView = getCachedView(viewClass);
        if (overlayView == null) {
            if (callback != null) {
                callback.onNotFound(viewClass.getName());
            }
            return;
        }
        try {
            getWindowManager().removeView(overlayView);
            // The map entry is cleared only after the window manager removal succeeds, so a
            // failing removal keeps the view tracked.
            removeCachedView(viewClass);
            if (callback != null) {
                callback.onRemoved(viewClass.getName());
            }
        } catch (Throwable ex) {
            ErrorLogger.reportError("KingLogCommons", ex);
            if (callback != null) {
                callback.onError(viewClass.getName());
            }
        }
    }

    /**
     * Removes whatever overlay of the same class is tracked, which need not be this exact
     * instance.
     */
    public static <T extends View> void removeOverlay(T overlayView, ViewRemoveCallback callback) {
        removeOverlayByClass(overlayView.getClass(), callback);
    }

    /**
     * onNotFound has an empty default body, so only removal and error handling must be supplied.
     */
    abstract public static class ViewRemoveCallback {
        public abstract void onRemoved(String viewClassName);
        public void onNotFound(String viewClassName) {}
        public abstract void onError(String viewClassName);
    }

    abstract public static class ViewUpdateCallback<T> {
        public abstract void onUpdated(T view, WindowManager.LayoutParams layoutParams);
        public abstract void onUpdateFailed(T view);
    }

    abstract public static class ViewAddOrReplaceCallback<T> {
        public abstract void onAdded(T view, WindowManager.LayoutParams layoutParams);
        /**
         * Called when a view of the same class is already tracked; the incoming view is not added
         * in that case.
         */
        public void onReplaced(T existing, T incoming) {}
        public void onFailed(T view) {}
    }

    abstract public static class ViewAddCallback<T> {
        public abstract void onAdded(T view, WindowManager.LayoutParams layoutParams);
        /**
         * Called before addOverlayView adds the new view; it is not told which view is incoming.
         */
        public abstract void onReplaced(T existing);
        public void onFailed() {}
    }

    /**
     * Existence is checked by class, but the layout update is applied to the passed view; the view
     * is then cached again so the map points at it.
     */
    public static <T extends View> void updateOverlayView(final T view, final WindowManager.LayoutParams lp, final ViewUpdateCallback<T> callback) {
        if (!isMainThread()) {
            MainApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateOverlayView(view, lp, callback);
                }
            });
            return;
        }

        final View existing = getCachedView(view.getClass());
        if (existing == null) {
            if (callback != null) {
                callback.onUpdateFailed(view);
            }
            return;
        }

        try {
            getWindowManager().updateViewLayout(view, lp);
            cacheView(view);
            if (callback != null) {
                callback.onUpdated(view, lp);
            }
        } catch (Throwable ex) {
            ErrorLogger.reportError("KingLogCommons", ex);
            if (callback != null) {
                callback.onUpdateFailed(view);
            }
        }
    }

    /**
     * Null view or params return silently without any callback. On API 19+ a missing overlay
     * permission unlocks the current lock and returns, also without a callback.
     */
    public static <T extends View> void addOrReplaceOverlay(final T view, final WindowManager.LayoutParams lp, final ViewAddOrReplaceCallback<T> callback) {
        if (view == null || lp == null) {
            return;
        }

        if (!isMainThread()) {
            MainApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    addOrReplaceOverlay(view, lp, callback);
                }
            });
            return;
        }

        if (isKitKatOrLater()) {
            if (!canDrawOverlays()) {
                reportLockScreenError();
                return;
            }
        }

        // If a view of the same class is already tracked, nothing is added and only onReplaced
        // runs, receiving both the tracked and the new view.
        final View existing = getCachedView(view.getClass());
        if (existing == null) {
            try {
                getWindowManager().addView(view, lp);
                cacheView(view);
                if (callback != null) {
                    callback.onAdded(view, lp);
                }
            } catch (Throwable ex) {
                ErrorLogger.reportError("KingLogCommons", ex);
                // The view is cached before onAdded runs, so this also clears an entry that was
                // already stored when cacheView or onAdded throws.
                removeCachedView(view.getClass());
                reportLockScreenError(ex);
                if (callback != null) {
                    callback.onFailed(view);
                }
            }
        } else {
            if (callback != null) {
                callback.onReplaced((T) existing, view);
            }
        }
    }

    /**
     * Unlike addOrReplaceOverlay, this adds the view even when one of its class is already
     * tracked; onReplaced runs first, and the cache then points to the new view.
     */
    public static <T extends View> void addOverlayView(final T view, final WindowManager.LayoutParams lp, final ViewAddCallback<T> callback) {
        if (!isMainThread()) {
            MainApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    addOverlayView(view, lp, callback);
                }
            });
            return;
        }

        final View existing = getCachedView(view.getClass());
        try {
            if (existing != null) {
                if (callback != null) {
                    callback.onReplaced((T) existing);
                }
            }
            getWindowManager().addView(view, lp);
            cacheView(view);
            if (callback != null) {
                callback.onAdded(view, lp);
            }
        } catch (Throwable ex) {
            ErrorLogger.reportError("KingLogCommons", ex);
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    /**
     * True when this app is among the enabled notification listener packages.
     */
    public static boolean isOwnPackageListed() {
        for (String appPackageName : NotificationManagerCompat.getEnabledListenerPackages(MainApplication.getInstance())) {
            if (TextUtils.equals(appPackageName, MainApplication.getInstance().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for the soft keyboard only if the view actually gained focus; SHOW_IMPLICIT marks the
     * request as not user initiated.
     */
    public static void showKeyboard(View view) {
        if (view.requestFocus()) {
            final InputMethodManager imm = (InputMethodManager) MainApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Uses the view's window token, so the view should be attached for the hide to take effect.
     */
    public static void hideKeyboard(View view) {
        final InputMethodManager imm = (InputMethodManager) MainApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Complete only when pin code, security question and answer are all non-empty.
     */
    public static boolean isProfileComplete() {
        boolean isProfileSetupComplete = false;
        final PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
        final String pincode = preferenceStore.getPincode();
        final String question = preferenceStore.getSecurityQuestion();
        final String answer = preferenceStore.getSecurityAnswer();
        if (!TextUtils.isEmpty(pincode)
                && !TextUtils.isEmpty(question)
                && !TextUtils.isEmpty(answer)) {
            isProfileSetupComplete = true;
        }
        return isProfileSetupComplete;
    }

    /**
     * Registers for the close-system-dialogs broadcast that HomeKeyReceiver filters; null
     * arguments are ignored.
     */
    public static void registerHomeKeyReceiver(Context context, HomeKeyReceiver receiver) {
        if (context != null && receiver != null) {
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * Errors are swallowed, for example the IllegalArgumentException thrown for a receiver that
     * was never registered.
     */
    public static void unregisterHomeKeyReceiver(Context context, HomeKeyReceiver receiver) {
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Throwable ex) {
                //Ignore
            }
        }
    }

    /**
     * Reacts only to close-system-dialogs broadcasts whose "reason" extra equals "homekey"; other
     * reasons are ignored.
     */
    public static class HomeKeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, intent.getAction())) {
                final String reason = intent.getStringExtra("reason");
                if (TextUtils.equals("homekey", reason)) {
                    onHomeKey();
                }
            }
        }

        public void onHomeKey() {
            throw null;
        }
    }

    /**
     * Returns one of the Surface.ROTATION_* constants for the default display.
     */
    public static int getDisplayRotation() {
        final WindowManager windowManager = (WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Pairs a settings intent with a short vendor tag that showOverlayPermissionDialog appends to
     * its analytics event names.
     */
    public static class SettingsIntentInfo {
        public String vendor;
        public Intent intent;
    }

    /**
     * Picks a vendor-specific overlay permission screen based on DeviceUtils checks and otherwise
     * falls back to this app's details page; every branch uses getActivityFlags.
     */
    public static SettingsIntentInfo getOverlaySettingsInfo() {
        final SettingsIntentInfo info = new SettingsIntentInfo();
        if (DeviceUtils.isSamsung()) {
            info.vendor = "samsung";
            info.intent = new Intent();
            info.intent.setClassName("com.android.settings", "com.android.settings.Settings$AppOpsDetailsActivity");
            info.intent.setData(Uri.parse("package:com.quavinia.touchlock.lite"));
            info.intent.setFlags(getActivityFlags());
        } else if (DeviceUtils.isHuawei()) {
            info.vendor = "huawei";
            info.intent = new Intent();
            info.intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
            info.intent.setFlags(getActivityFlags());
        } else {
            info.vendor = "others";
            info.intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            info.intent.setData(Uri.parse("package:" + MainApplication.getInstance().getPackageName()));
            info.intent.setFlags(getActivityFlags());
        }
        return info;
    }

    /**
     * Returns true only when a dialog activity was started. On API 23+ the dialog is always
     * attempted; older versions need the remote switch and choose the settings dialog or the
     * report dialog by whether the vendor intent resolves.
     */
    public static boolean showOverlayPermissionDialog(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AnalyticsLogger2.logEvent("V2_Permission", "system_alert_window_disabled_23", "");

            final Intent intent = new Intent("action_permission_system_alert_window_marshmallow", null, context, BasicDialogActivity.class);
            intent.setFlags(getActivityFlags());
            if (startActivitySafely(context, intent)) {
                AnalyticsLogger2.logEvent("V2_Permission", "system_alert_window_dialog_23_display", "");

                return true;
            }
        } else {
            AnalyticsLogger2.logEvent("V2_Permission", "system_alert_window_disabled", "");

            boolean isOverlayPermissionDialogCanShow = RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableSystemAlertWindowPermissionDialog162");
            if (isOverlayPermissionDialogCanShow) {
                final SettingsIntentInfo info = getOverlaySettingsInfo();
                if (canResolveActivity(info.intent)) {
                    Intent intent = new Intent("action_permission_system_alert_window_settings", null, context, BasicDialogActivity.class);
                    intent.setFlags(getActivityFlags());
                    if (startActivitySafely(context, intent)) {
                        AnalyticsLogger2.logEvent("V2_Permission", "system_alert_window_dialog_settings_display_" + info.vendor, "");
                        return true;
                    }
                } else {
                    Intent intent = new Intent("action_permission_system_alert_window_report", null, context, BasicDialogActivity.class);
                    intent.setFlags(getActivityFlags());
                    if (startActivitySafely(context, intent)) {
                        AnalyticsLogger2.logEvent("V2_Permission", "system_alert_window_dialog_report_display_" + info.vendor, "");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Delegates with zero enter and exit animations, which turns off the transition.
     */
    public static boolean startActivityForResultSafely(Activity containerInstance, Intent activityIntent, int requestCode) {
        return startActivityForResultWithAnim(containerInstance, activityIntent, requestCode, 0, 0);
    }

    /**
     * Returns false for null arguments and for activities that are missing or refuse the launch,
     * instead of throwing.
     */
    public static boolean startActivityForResultWithAnim(Activity containerInstance, Intent activityIntent, int requestCode, int enterAnim, int exitAnim) {
        if (containerInstance != null && activityIntent != null) {
            try {
                containerInstance.startActivityForResult(activityIntent, requestCode);
                containerInstance.overridePendingTransition(enterAnim, exitAnim);
                return true;
            } catch (ActivityNotFoundException ignore) {
            } catch (SecurityException ignore) {
            }
        }
        return false;
    }

    public static boolean startActivitySafely(Context containerInstance, Intent activityIntent) {
        return startActivityWithAnim(containerInstance, activityIntent, 0, 0);
    }

    /**
     * The transition override is applied only when the context is an Activity, since other
     * contexts have no pending transition.
     */
    public static boolean startActivityWithAnim(Context containerInstance, Intent activityIntent, int enterAnim, int exitAnim) {
        if (containerInstance != null && activityIntent != null) {
            try {
                containerInstance.startActivity(activityIntent);
                if (containerInstance instanceof Activity) {
                    ((Activity) containerInstance).overridePendingTransition(enterAnim, exitAnim);
                }
                return true;
            } catch (ActivityNotFoundException ignore) {
            } catch (SecurityException ignore) {
            }
        }
        return false;
    }

    /**
     * When the settings screen cannot be resolved an explanatory dialog is shown instead and false
     * is returned; true only when the settings screen was started.
     */
    public static boolean openAccessibilitySettings(Activity containerInstance) {
        Intent intent = getAccessibilitySettingsIntent();
        if (intent == null) {
            final Intent noSettingPageIntent = new Intent(containerInstance, BasicDialogActivity.class);
            noSettingPageIntent.setAction("action_no_system_setting_page_accessibility");
            startActivitySafely(containerInstance, noSettingPageIntent);
        }
        return intent != null
                && startActivitySafely(containerInstance, intent);
    }

    /**
     * Same pattern as openAccessibilitySettings, using the usage access fallback chain and its own
     * dialog action.
     */
    public static boolean openUsageAccessSettings(Activity containerInstance) {
        Intent intent = TouchLockCommons.getUsageAccessIntent();
        if (intent == null) {
            final Intent noSettingPageIntent = new Intent(containerInstance, BasicDialogActivity.class);
            noSettingPageIntent.setAction("action_no_system_setting_page_app_usage");
            startActivitySafely(containerInstance, noSettingPageIntent);
        }
        return intent != null
                && startActivitySafely(containerInstance, intent);
    }

    /**
     * Returns null when there is no connectivity service or no active network.
     */
    public static NetworkInfo getActiveNetworkInfo() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo;
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept the default category, matching
     * what an implicit startActivity can launch; any exception counts as not found.
     */
    public static boolean canResolveActivity(Intent intent) {
        boolean find = false;
        try {
            final List<ResolveInfo> activities = MainApplication.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            find = activities != null && !activities.isEmpty();
        } catch (Throwable ignored) {
        }
        return find;
    }

    /**
     * Null intent and lookup errors both give false.
     */
    public static boolean hasBroadcastReceiver(Intent intent) {
        if (intent == null) {
            return false;
        }
        boolean find = false;
        try {
            final List<ResolveInfo> receivers = MainApplication.getInstance().getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
            find = receivers != null && !receivers.isEmpty();
        } catch (Throwable ignored) {
        }
        return find;
    }

    /**
     * On API 21+ formats for the default locale's country; a null or empty result falls back to
     * the input text, so the input is returned unchanged when formatting fails.
     */
    public static String formatPhoneNumber(String incoming) {
        String formatted = "";
        if (TextUtils.isEmpty(incoming)) {
            return formatted;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String countryCode = Locale.getDefault().getCountry();
            formatted = PhoneNumberUtils.formatNumber(incoming, countryCode);
        } else {
            formatted = PhoneNumberUtils.formatNumber(incoming);
        }
        if (TextUtils.isEmpty(formatted)) {
            formatted = incoming;
        }
        return formatted;
    }

    /**
     * Without a country code the input is returned as is. Below API 21 the phone number library
     * parses and formats, and any parse failure keeps the input.
     */
    public static String formatPhoneNumberE164(String incoming) {
        String formatted = "";
        if (TextUtils.isEmpty(incoming)) {
            return formatted;
        }
        String countryIso = getCountry2();
        if (TextUtils.isEmpty(countryIso)) {
            return incoming;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            formatted = PhoneNumberUtils.formatNumberToE164(incoming, countryIso);
        } else {
            try {
                final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                formatted = phoneNumberUtil.format(phoneNumberUtil.parse(incoming, countryIso), PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (Throwable ex) {
                formatted = incoming;
            }
        }
        if (TextUtils.isEmpty(formatted)) {
            formatted = incoming;
        }
        return formatted;
    }

    /**
     * RGB_565 uses two bytes per pixel and has no alpha channel, halving memory against ARGB_8888.
     */
    public static DisplayImageOptions.Builder buildDisplayOptions() {
        final DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(true);
        imageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptionsBuilder.displayer(new SimpleBitmapDisplayer());
        return imageOptionsBuilder;
    }

    /**
     * Initialises the shared loader only once; later calls return the same instance with its first
     * configuration. The disk cache is 100 MiB, i.e. 104857600 bytes.
     */
    public static ImageLoader initImageLoader(Context context) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            final ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
            configBuilder.denyCacheImageMultipleSizesInMemory();
            configBuilder.defaultDisplayImageOptions(buildDisplayOptions().build());
            configBuilder.diskCacheSize(100 * 1024 * 1024);
            imageLoader.init(configBuilder.build());
        }
        return imageLoader;
    }

    /**
     * Checks the memory cache, then the disk cache; nothing is downloaded, so false means the
     * image would need a network load.
     */
    public static boolean isImageAvailable(Context context, String url) {
        final ImageLoader imageLoader = initImageLoader(context);
        final List<Bitmap> cachedImages = MemoryCacheUtils.findCachedBitmapsForImageUri(url, imageLoader.getMemoryCache());
        if (cachedImages != null && cachedImages.size() > 0) {
            return true;
        } else if (DiskCacheUtils.findInCache(url, imageLoader.getDiskCache()) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * NEW_TASK is required because the launch comes from the application context, not an activity.
     */
    public static void openCallLog() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(CallLog.Calls.CONTENT_TYPE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivitySafely(MainApplication.getInstance(), intent);
    }

    /**
     * Uri.fromParts encodes the number as the tel scheme's specific part; the dialer opens
     * prefilled but does not place the call.
     */
    public static void openDialer(String number) {
        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivitySafely(MainApplication.getInstance(), intent);
    }

    /**
     * True when the keyguard is protected by a PIN, pattern or password.
     */
    public static boolean isDeviceSecure() {
        return ((KeyguardManager)MainApplication.getInstance().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    /**
     * Starts from isPinModeEnabled and turns false only when the package is listed in the remote
     * JSON array; e.g. blacklist ["a.b"] blocks "a.b" but allows "a.c". Malformed JSON is logged
     * and leaves the package allowed.
     */
    public static boolean isPackageAllowedInPinMode(String packageName) {
        boolean pinModeSupported = isPinModeEnabled();
        if (pinModeSupported) {
            if (!TextUtils.isEmpty(packageName)) {
                String blacklist = RemoteConfigManager.getInstance().getRemoteConfig().getString("pinModeBlacklist");
                if (!TextUtils.isEmpty(blacklist)) {
                    try {
                        JSONArray array = new JSONArray(blacklist);
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            if (TextUtils.equals(packageName, array.optString(i))) {
                                pinModeSupported = false;
                                break;
                            }
                        }
                    } catch (JSONException ex) {
                        ErrorLogger.reportError("KingLogLock", ex);
                    }
                }
            }
        }
        return pinModeSupported;
    }

    /**
     * Requires API 26+ and the stored toggle.
     */
    public static boolean isPinModeEnabled() {
        final boolean pinModeSupported =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_enable_pin_mode_315");
        return pinModeSupported;
    }

    public static void openCustomTab(Context context, Uri uri) {
        openCustomTabWithShare(context, uri, uri);
    }

    /**
     * The share button broadcasts to MainReceiver with shareLink as data. The fixed request code
     * 3001 with FLAG_UPDATE_CURRENT means each new tab updates the same pending intent to its own
     * link.
     */
    public static void openCustomTabWithShare(Context context, Uri originalLink, Uri shareLink) {
        final Intent shareLinkIntent = new Intent("com.quavinia.touchlock.lite.ACTION_CUSTOM_TAB_ACTION_SHARE_LINK", shareLink, context, MainReceiver.class);
        final int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        final PendingIntent pendingShareLinkIntent = PendingIntent.getBroadcast(context, 3001, shareLinkIntent, pendingIntentFlags);
        final CustomTabsIntent.Builder customTabBuilder = new CustomTabsIntent.Builder();
        customTabBuilder.setShowTitle(true);
        customTabBuilder.setStartAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out);
        customTabBuilder.setExitAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out);
        customTabBuilder.setUrlBarHidingEnabled(true);
        customTabBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.primary_color_blue));
        final Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_share);
        final String actionDescription = context.getString(R.string.custom_tab_action_button_share);
        customTabBuilder.setActionButton(iconBitmap, actionDescription, pendingShareLinkIntent);
        final CustomTabsIntent customTabIntent = customTabBuilder.build();
        customTabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // When findChromePackage returns null the package is cleared, so any app that handles the
        // link may open it.
        customTabIntent.intent.setPackage(findChromePackage());
        try {
            customTabIntent.launchUrl(context, originalLink);
        } catch (ActivityNotFoundException ex) {
            NotificationHelper.showBottomToast(context.getText(R.string.toast_message_activity_no_found_link));
        }
    }

    /**
     * Counts menu clicks and reports counts 1 to 4 as numbers and 5 as "5+"; later clicks leave
     * the property at "5+".
     */
    public static void openTranslationPage() {
        final MainApplication application = MainApplication.getInstance();
        final String url = RemoteConfigManager.getInstance().getRemoteConfig().getString("menuTranslationUrl");
        final Uri uri = appendLocaleParams(Uri.parse(url));
        openCustomTab(application, uri);
        final PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
        long clickCount = preferenceStore.incrementLong("count_click_translation_menu_item");
        if (clickCount >= 1 && clickCount <= 5) {
            FirebaseAnalytics.getInstance(application).setUserProperty("translation_entry", clickCount == 5 ? "5+" : String.valueOf(clickCount));
        }
    }

    /**
     * Tries the store app's market URI first and falls back to the web store page when no activity
     * handles it.
     */
    public static boolean openPlayStore(final Context context, String packageName) {
        if (startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            return true;
        } else {
            return startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Encodes subject and body separately so characters such as '&' or '?' cannot break the mailto
     * query.
     */
    public static void sendMail(Context context, String subject, String body) {
        final String mailUri = "mailto:" + Uri.encode("support@vendor.example")
                + "?subject=" + Uri.encode(subject)
                + "&body=" + Uri.encode(body);
        startActivitySafely(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(mailUri)));
    }

    /**
     * Appends version, device, OS level, the monthly subscription order id when a purchase exists,
     * and the probe results from getDiagnosticInfo below the user's text.
     */
    public static void sendFeedbackMail(Context context) {
        final String subject = MainApplication.getInstance().getString(R.string.feedback_mail_title);
        final StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.feedback_mail_content));
        builder.append("\n\n\n");
        builder.append("\n-----------------------------------------");
        builder.append("\nversion: ");
        builder.append(getVersionName());
        builder.append(" / ");
        builder.append(getVersionNumber());
        builder.append("\nos: ");
        builder.append(getManufacturer());
        builder.append(" / ");
        builder.append(getModel());
        builder.append(" / ");
        builder.append(Build.VERSION.SDK_INT);
        final Purchase purchase = PurchaseManager.getInstance().getPurchase("com.quavinia.touchlock.lite.premium.monthly");
        if (purchase != null) {
            builder.append("\norder_id: ");
            builder.append(purchase.getOrderId());
        }
        sendMail(context, subject, builder.append(getDiagnosticInfo()).toString());
    }

    /**
     * Stores the server's consent result on each update. When the server reports UNKNOWN and
     * autoSetConsentStatus is on, the locally stored choice is applied and another update is
     * requested after one second.
     */
    public static void requestAdConsentUpdate() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(MainApplication.getInstance());
        String[] publisherIds = {RemoteConfigManager.getInstance().getRemoteConfig().getString("admobPublisherId")};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            // Only an on or off local toggle is applied; anything else leaves the consent status
            // alone and stops the retry.
            private void applyStoredConsent() {
                final String adPersonalization = RemoteConfigManager.getInstance().getPreferenceStore().getToggleState("state_client_ad_personalization");
                ConsentStatus status;
                if (TextUtils.equals("state_on", adPersonalization)) {
                    status = ConsentStatus.PERSONALIZED;
                } else if (TextUtils.equals("state_off", adPersonalization)) {
                    status = ConsentStatus.NON_PERSONALIZED;
                } else {
                    status = ConsentStatus.UNKNOWN;
                }
                if (!ConsentStatus.UNKNOWN.equals(status)) {
                    ConsentInformation.getInstance(MainApplication.getInstance()).setConsentStatus(status);
                    AnalyticsLogger2.logEvent("auto_set_consent_status", status.name(), "");
                    // The follow-up request runs this same path again, so re-posting continues
                    // only while updates keep reporting UNKNOWN and the local toggle stays on or
                    // off.
                    MainApplication.getInstance().getWorkerHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestAdConsentUpdate();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Read after the update so the stored EEA flag reflects the latest request.
                final boolean isInEEAOrUnknown = ConsentInformation.getInstance(MainApplication.getInstance()).isRequestLocationInEeaOrUnknown();
                final PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
                String state = "state_unknown";
                if (ConsentStatus.PERSONALIZED.equals(consentStatus)) {
                    state = "state_on";
                } else if (ConsentStatus.NON_PERSONALIZED.equals(consentStatus)) {
                    state = "state_off";
                }
                // Maps PERSONALIZED to "state_on", NON_PERSONALIZED to "state_off" and anything
                // else to "state_unknown".
                preferenceStore.setString("state_server_ad_personalization", state);
                preferenceStore.putBoolean("toggle_in_eea_or_unknown", isInEEAOrUnknown);

                if (ConsentStatus.UNKNOWN.equals(consentStatus)
                        && RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("autoSetConsentStatus")) {
                    applyStoredConsent();
                }
            }

            // Failures are ignored, leaving the previously stored server state and EEA flag in
            // place.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }
}
