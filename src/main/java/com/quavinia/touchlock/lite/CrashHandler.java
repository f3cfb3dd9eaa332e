/*
 * Last-chance crash path: logs the throwable first, so it is recorded even if nothing after runs.
 * It then tries to open the report screen in a fresh task with the throwable as the "throwable"
 * extra. Last, it ends the process whether or not that start succeeded.
 */
package com.quavinia.touchlock.lite;

import android.content.Intent;
import android.os.Process;

/**
 * Default uncaught-exception handler. It opens ExceptionReportActivity, which runs in its own
 * process, with the throwable, then ends this process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        ErrorLogger.reportError("KingLogCommons", throwable);
        // Any failure while building or starting the report intent is swallowed, so the process is
        // still ended below.
        try {
            Intent intent = new Intent(MainApplication.getInstance(), ExceptionReportActivity.class);
            intent.putExtra("throwable", throwable);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            MainApplication.getInstance().startActivity(intent);
        } catch (Throwable ignored) {
        }
        // The process is killed by its own pid, and System.exit with status 10 follows as a second
        // way out.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }
}
