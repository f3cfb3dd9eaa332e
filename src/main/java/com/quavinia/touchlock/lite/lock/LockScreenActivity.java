/*
 * Pins the screen for the current LockSession using Android lock task mode. If pin mode is off or
 * there is no session, onCreate releases the lock and closes. Otherwise, after one second it calls
 * startLockTask and polls every 100 ms until the system reports lock task mode active. It then
 * inflates the lock screen layout, binds it to the session, and rechecks every second. If the mode
 * ends, it unlocks with the system-unpinned source. Leaving before pinning (back, home, a tap on
 * the container, or pause) goes through exitLock, which may schedule a dialog for the locked
 * package. Then shutdown stops both polls and finishes, once.
 */
package com.quavinia.touchlock.lite.lock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TopPackageDetector;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.BaseActivity;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.layout.LockScreenLayout;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LockScreenActivity extends BaseActivity {
    /**
     * Both tasks are created only on the pin path of onCreate.
     */
    PinCheckTask pinCheckTask;
    RecheckTask recheckTask;

    FrameLayout container;
    TouchLockCommons.HomeKeyReceiver lockCallback;

    /**
     * Set by the home-key receiver and read in onPause to label the exit.
     */
    boolean homePressed;
    private boolean backPressed;
    /**
     * Set when the pinned layout is shown; from then on onPause no longer exits.
     */
    private boolean pinned;
    /**
     * Makes shutdown run its steps only once.
     */
    private boolean finished;

    LockSession lockTaskInfo;
    /**
     * exitLock's own shutdown calls finish, which leads to onPause and a second exitLock call.
     * This flag makes that second call return at once.
     */
    private boolean exiting;

    ActivityManager activityManager;

    private synchronized void shutdown() {
        if (finished) {
            return;
        }

        finished = true;
        cancelPinCheck();
        cancelRecheck();
        finish();
        pinCheckTask = null;
        recheckTask = null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isLockTaskActive() {
        // Fetched once and cached. getLockTaskModeState needs API 23, which the TargetApi
        // annotation marks.
        if (activityManager == null) {
            activityManager = (ActivityManager) MainApplication.getInstance().getSystemService(ACTIVITY_SERVICE);
        }

        return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    private synchronized void exitLock(String flag) {
        if (exiting) {
            return;
        }

        exiting = true;

        // Tells MainService that pin mode was cancelled.
        LockUtils.sendPinModeAction(false);

        // package of the locked session, handed to the picture-in-picture dialog
        String tmpForegroundPackage = "";
        if (lockTaskInfo != null) {
            tmpForegroundPackage = lockTaskInfo.getForegroundPackage();
        }

        // Copied into a final local so the delayed runnables below can capture it.
        final String foregroundPackage = tmpForegroundPackage;
        // Only these two flags schedule the dialog. Back, home and dialog-dismissed exits just
        // shut down.
        switch (flag) {
            case "on_start_lock_task_failed":
                // Posted to the worker handler, so it still runs after shutdown below finishes
                // this activity.
                MainApplication.getInstance().getWorkerHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openDialog(foregroundPackage);
                    }
                }, 1000);
                break;
            case "on_pause":
                MainApplication.getInstance().getWorkerHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // another app is now in the foreground
                        TopPackageDetector.TopPackageResult result = TopPackageDetector.getTopPackage(MainApplication.getInstance());
                        // Opens the dialog only when a top package is known and differs from the
                        // locked one, for example when the session package is "a.b" and "c.d" is
                        // on top.
                        if (result.hasPackageName() && !TextUtils.equals(result.packageName, foregroundPackage)) {
                            openDialog(foregroundPackage);
                        }
                    }
                }, 1500);
                break;
        }

        shutdown();
        AnalyticsLogger2.logEvent("pin_screen", flag, "");
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(0, 0);
    }

    private void showPinnedLayout() {
        pinned = true;
        // Removes the tap-to-exit listener, so taps on the pinned layout no longer leave.
        container.setOnClickListener(null);

        final LockSession session = LockManager.getInstance().getCurrent();
        // The session may have ended during the wait. In that case unpin leaves lock task mode and
        // closes.
        if (session == null) {
            unpin();
        } else {
            getLayoutInflater().inflate(R.layout.layout_lock_screen, container, true);

            // Relies on the inflated layout being the container's first child.
            LockScreenLayout lockScreenLayout = (LockScreenLayout) container.getChildAt(0);
            lockScreenLayout.bind(session);

            lockScreenLayout.startUnlockFlow();


            // Reports pinned to MainService and starts the one-second recheck that detects the
            // system unpinning.
            LockUtils.sendPinModeAction(true);
            postRecheck();

            AnalyticsLogger2.logEvent("pin_screen", "pinned", "");
        }
    }

    private void unpin() {
        // Calls stopLockTask only when pin mode is on, which is the only case where onCreate
        // starts it.
        if (TouchLockCommons.isPinModeEnabled()) {
            stopLockTask();
        }

        shutdown();
    }

    private void onSystemUnpinned() {
        // With this source, LockUtils.tryUnlock never asks for a pincode.
        LockUtils.unlock("unlock_by_system_unpinned");
        AnalyticsLogger2.logEvent("pin_screen", "system_unpinned", "");
    }

    private void openDialog(String foregroundPackage) {
        // The locked package is sent as the intent's data Uri; an empty package gives an empty
        // Uri.
        Intent intent = new Intent("action_disable_picture_in_picture",
                Uri.parse(foregroundPackage), MainApplication.getInstance(), BasicDialogActivity.class);
        // NEW_TASK is required to start an activity from the application context. CLEAR_TASK
        // clears the task the dialog is started into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TouchLockCommons.startActivitySafely(MainApplication.getInstance(), intent);
    }

    /**
     * Both poll tasks hold the activity through a weak reference, so a queued poll does not keep a
     * destroyed activity alive.
     */
    private static class PinCheckTask implements Runnable {
        private WeakReference<LockScreenActivity> activityRef;

        PinCheckTask(LockScreenActivity lockScreenActivity) {
            activityRef = new WeakReference<>(lockScreenActivity);
        }

        @Override
        public void run() {
            LockScreenActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Reposts every 100 ms with no attempt limit until lock task mode is active; only
            // shutdown's cancel stops it earlier.
            if (activity.isLockTaskActive()) {
                activity.showPinnedLayout();

            } else {
                activity.postPinCheck();
            }
        }
    }

    private static class RecheckTask implements Runnable {
        private WeakReference<LockScreenActivity> activityRef;

        RecheckTask(LockScreenActivity lockScreenActivity) {
            activityRef = new WeakReference<>(lockScreenActivity);
        }

        @Override
        public void run() {
            LockScreenActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Rechecks every second while pinned. The first inactive result unlocks and stops the
            // polling.
            if (activity.isLockTaskActive()) {
                activity.postRecheck();

            } else {
                activity.onSystemUnpinned();
            }
        }
    }

    private void postPinCheck() {
        // Removing before posting keeps at most one poll of each kind queued.
        cancelPinCheck();
        MainApplication.getInstance().getMainHandler().postDelayed(pinCheckTask, 100);
    }

    private void postRecheck() {
        cancelRecheck();
        MainApplication.getInstance().getMainHandler().postDelayed(recheckTask, 1000);
    }

    private void cancelPinCheck() {
        MainApplication.getInstance().getMainHandler().removeCallbacks(pinCheckTask);
    }

    private void cancelRecheck() {
        MainApplication.getInstance().getMainHandler().removeCallbacks(recheckTask);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Set after super, which may already have finished the activity; onPause reads it to label
        // the exit.
        backPressed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_screen);

        EventBus.getDefault().register(this);

        lockTaskInfo = LockManager.getInstance().getCurrent();

        // Pinning needs both pin mode and a current session. Otherwise the lock is released and
        // the activity closes.
        if (TouchLockCommons.isPinModeEnabled() && lockTaskInfo != null) {
            pinCheckTask = new PinCheckTask(this);
            recheckTask = new RecheckTask(this);

            container = findViewById(R.id.container);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitLock("on_dialog_dismissed");
                }
            });

            TouchLockCommons.registerHomeKeyReceiver(this, lockCallback = new TouchLockCommons.HomeKeyReceiver() {
                @Override
                public void onHomeKey() {
                    homePressed = true;
                }
            });

            // After one second, pin mode is checked again before polling starts and startLockTask
            // is called.
            MainApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (TouchLockCommons.isPinModeEnabled()) {
                        postPinCheck();

                        // Any throwable from startLockTask exits with the flag that schedules the
                        // dialog after one second.
                        try {
                            startLockTask();
                        } catch (Throwable e) {
                            exitLock("on_start_lock_task_failed");
                        }
                    }
                }
            }, 1000);

        } else {
            LockManager.getInstance().release();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        TouchLockCommons.unregisterHomeKeyReceiver(this, lockCallback);
    }

    @Subscribe
    public void onEvent(CloseLayoutEvent event) {
        // Subscribed without a thread mode, so EventBus runs this on the posting thread.
        unpin();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only an unpinned screen exits on pause. Back takes priority over home, and any other
        // pause uses "on_pause", which may open the dialog.
        if (!pinned) {
            if (backPressed) {
                exitLock("on_back_pressed");

            } else if (homePressed) {
                exitLock("on_home_pressed");

            } else {
                exitLock("on_pause");
            }
        }
    }
}
