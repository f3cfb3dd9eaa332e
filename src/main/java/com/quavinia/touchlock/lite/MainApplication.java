/*
 * Process-wide singleton that holds shared services for the rest of the app: lazily created main
 * and worker handlers, a cache of analytics trackers, and a cached signature hash of the package.
 * It owns one screen on/off broadcast receiver, which stays registered while at least one named
 * owner holds it. It also owns an app-ops listener that posts an event on the default EventBus
 * when this package's overlay permission changes. At startup it sets up crash reporting, Firebase
 * and notification channels, and it reapplies the configured locale on configuration changes.
 */
package com.quavinia.touchlock.lite;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.UserManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.quavinia.touchlock.lite.base.LocaleChangeHelper;
import com.quavinia.touchlock.lite.dialog.event.OverlayPermissionChangedEvent;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import androidx.multidex.MultiDexApplication;

import org.greenrobot.eventbus.EventBus;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

public class MainApplication extends MultiDexApplication {
    HashMap<String, Tracker> trackers = new HashMap<>();
    private static MainApplication instance;
    private AppOpsManager.OnOpChangedListener opChangedListener;

    /**
     * Signature hash of this package, computed on the first getKey call and reused until a call
     * passes skipCache; guarded by the instance lock.
     */
    private String cachedKey = null;
    /**
     * Names of callers that currently need screenReceiver; being a set, adding the same name twice
     * counts once, so a single removal of that name releases it.
     */
    private HashSet<String> receiverOwners = new HashSet<>();
    private BroadcastReceiver screenReceiver;

    public MainApplication() {
        // Set in the constructor, so getInstance returns the application even before onCreate
        // runs.
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }


    public String getDefaultKey() {
        return getKey(false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by the one LocaleChangeHelper returns, so everything this
        // application resolves goes through that wrapped context.
        super.attachBaseContext(LocaleChangeHelper.wrapContext(base));
    }

    public String getKey(boolean skipCache) {
        synchronized (this) {
            // skipCache forces a fresh hash and overwrites the cache, so later getDefaultKey calls
            // see the new value too.
            if (cachedKey == null || skipCache) {
                cachedKey = TouchLockCommons.getSignatureHash(getPackageName());
            }

            return cachedKey;
        }
    }

    private Handler mainHandler;

    synchronized public Tracker getTracker(String keyAnalytics) {
        // Each tracking id gets one tracker for the life of the process; being synchronized, two
        // threads cannot create two trackers for the same id.
        if (!trackers.containsKey(keyAnalytics)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setDryRun(false);
            Tracker tracker = analytics.newTracker(keyAnalytics);
            tracker.enableAutoActivityTracking(false);
            tracker.enableExceptionReporting(false);
            tracker.enableAdvertisingIdCollection(false);
            tracker.setSessionTimeout(-1);
            trackers.put(keyAnalytics, tracker);
        }

        return trackers.get(keyAnalytics);
    }

    public Handler getMainHandler() {
        // Created on first use and bound to the main looper, so posted work runs on the UI thread.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public Handler getWorkerHandler() {
        // The first call starts a HandlerThread named worker; later calls reuse its handler, so
        // all posted tasks run one after another on that single thread.
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("worker");
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        return workerHandler;
    }

    public void applyConfig() {
        LocaleChangeHelper.applyLocale(this);
    }

    public void addReceiverOwner(String owner) {
        // The receiver is created and registered only for the first owner; later owners just join
        // the set. Example: add A, add B, remove A keeps it registered; remove B then unregisters
        // it.
        receiverOwners.add(owner);
        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // String.valueOf turns a null action into the text null, so the switch does
                    // not throw and simply matches no case.
                    String action = String.valueOf(intent.getAction());

                    switch (action) {
                        case Intent.ACTION_SCREEN_OFF:
                            handleScreenOff();
                            break;
                        case Intent.ACTION_SCREEN_ON:
                            handleScreenOn();
                            break;
                    }
                }

                private void handleScreenOff() {
                    PreferenceStore prefStore = RemoteConfigManager.getInstance().getPreferenceStore();
                    boolean quickLockEnabled = prefStore.isScreenOffActionLock();

                    // Locks when quick lock is on and nothing is locked. In every other case,
                    // including quick lock on while a lock already exists, it unlocks the current
                    // lock if quick unlock is on.
                    if (quickLockEnabled && !LockManager.getInstance().hasCurrent()) {
                        LockUtils.sendServiceAction("ACTION_LOCK_SCREEN_FROM_SCREEN_OFF_EVENT");
                    } else {
                        boolean quickUnlockEnabled = prefStore.isScreenOffActionUnlock();
                        if (quickUnlockEnabled && LockManager.getInstance().hasCurrent()) {
                            LockUtils.unlock("unlock_by_screen_off");
                        }
                    }
                }

                private void handleScreenOn() {
                    // Restart fingerprint authentication for a lock started by screen off
                    if (LockManager.getInstance().hasCurrent()) {
                        LockSession ls = LockManager.getInstance().getCurrent();
                        if (TextUtils.equals("lock_by_screen_off_event", ls.getLockSource()) &&
                                TextUtils.equals("unlock_method_fingerprint", ls.getUnlockMethod())) {
                            ls.completeFingerprintUnlock();
                            ls.startFingerprintAuth();
                        }
                    }
                }
            };

            IntentFilter intents = new IntentFilter();
            intents.addAction(Intent.ACTION_SCREEN_OFF);
            intents.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenReceiver, intents);
        }
    }

    private Handler workerHandler;

    @TargetApi(23)
    public void startWatchingAppOps() {
        // Stopping first clears opChangedListener, so each call drops any earlier listener and
        // registers a fresh one instead of stacking them.
        stopWatchingAppOps();

        if (opChangedListener == null) {
            opChangedListener = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    // The callback checks the package and the op itself, so only a change to this
                    // package's overlay permission posts OverlayPermissionChangedEvent.
                    if (TextUtils.equals(packageName, getPackageName())) {
                        if (AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
                            EventBus.getDefault().post(new OverlayPermissionChangedEvent());
                        }
                    }
                }
            };

            AppOpsManager mAppOpsManager = (AppOpsManager) this.getSystemService(APP_OPS_SERVICE);
            if (mAppOpsManager != null) {
                mAppOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, opChangedListener);
            }
        }
    }

    public void removeReceiverOwner(String owner) {
        receiverOwners.remove(owner);
        // Unregisters only once the set is empty; errors from unregistering are swallowed, and the
        // field is cleared either way so a later add registers anew.
        if (screenReceiver != null && receiverOwners.isEmpty()) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (Throwable e) {
                // ignore
            }
            screenReceiver = null;
        }
    }

    @TargetApi(23)
    public void stopWatchingAppOps() {
        if (opChangedListener != null) {
            AppOpsManager mAppOpsManager = (AppOpsManager) this.getSystemService(APP_OPS_SERVICE);
            if (mAppOpsManager != null) {
                mAppOpsManager.stopWatchingMode(opChangedListener);
            }

            opChangedListener = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LocaleChangeHelper.applyLocale(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();
        Fabric.with(this, crashlyticsKit);

        // Set after Fabric.with, so CrashHandler becomes the process-wide default handler from
        // this point on.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // UserManager's static get(Context) is looked up and called by reflection with
                // this application; any failure, including the method being absent, is ignored.
                Method getMethod = UserManager.class.getMethod("get", Context.class);
                getMethod.setAccessible(true);
                getMethod.invoke(null, this);
            } catch (Throwable e) {
                // ignore
            }
        }

        try {
            // Firebase and notification channel setup sit in separate try blocks, so a failure in
            // one is reported through ErrorLogger and does not skip the other.
            FirebaseApp.initializeApp(this);
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogCommons", e);
        }

        try {
            NotificationHelper.createNotificationChannels();
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogCommons", e);
        }
    }

}
