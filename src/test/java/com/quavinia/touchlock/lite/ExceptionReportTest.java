/*
 * Drives the crash path from start to finish. crash passes an exception to the process-wide
 * default uncaught handler while a temporary SecurityManager turns System.exit into a
 * SecurityException, so the test JVM keeps running. The test then checks that the process was
 * marked killed and follows the started intent into ExceptionReportActivity. It reads the trace
 * the activity shows and clicks its button to check that the mail intent carries that same trace.
 */
package com.quavinia.touchlock.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

/** An uncaught exception opens ExceptionReportActivity, whose button mails the trace. */
public class ExceptionReportTest extends AppTest {

    /** Hands the exception to the handler MainApplication installed; its System.exit is refused. */
    private static void crash(Throwable error) {
        // checkPermission is overridden to do nothing, so every other permission check passes and
        // only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // If the handler returns without calling exit, nothing is thrown and the assertion in
            // the catch block never runs.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        } catch (SecurityException exit) {
            // The handler is expected to exit with status 10, and any other status fails the test
            // here.
            assertEquals("exit 10", exit.getMessage());
        } finally {
            // Removing the manager in finally keeps later tests from running with exit blocked,
            // even when the assertion above fails.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void uncaughtExceptionOpensTheReportAndItsButtonMailsTheTrace() {
        crash(new IllegalStateException("boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionReportActivity.class.getName(), report.getComponent().getClassName());

        ExceptionReportActivity activity = Robolectric.buildActivity(ExceptionReportActivity.class, report).setup().get();
        String trace = ((TextView) activity.findViewById(R.id.details)).getText().toString();
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));

        activity.findViewById(R.id.button).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A mailto URI is opaque, so getQueryParameter would throw on it; inserting "//x/" makes
        // the URI hierarchical, so that subject and body can be read as query parameters.
        Uri uri = Uri.parse(mail.getDataString().replaceFirst("mailto:", "mailto://x/"));
        assertEquals(activity.getString(R.string.app_name) + " " + TouchLockCommons.getVersionName() + "("
                + TouchLockCommons.getVersionNumber() + ") CRASH REPORT", uri.getQueryParameter("subject"));
        assertEquals(trace, uri.getQueryParameter("body"));
        // Sending the mail also finishes the report screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportWithoutATraceClosesAtOnce() {
        // The activity is built without an intent carrying a trace, so it finishes during setup.
        assertTrue(Robolectric.buildActivity(ExceptionReportActivity.class).setup().get().isFinishing());
    }
}
