/*
 * Thin static wrappers over android.util.Log that fix the log level per kind of message and keep
 * no state.
 */
package com.quavinia.touchlock.lite;

import android.util.Log;

/**
 * Logs errors, warnings and debug lines under the caller's tag. Errors are reported, not thrown.
 */
public class ErrorLogger {

    public static void reportError(String tag, Throwable t) {
        // The message is the throwable's toString, or "null" for a null throwable, and the stack
        // trace is attached at error level.
        Log.e(tag, String.valueOf(t), t);
    }

    public static void logThrowable(String tag, Throwable t) {
        // Same shape as reportError, at warning level.
        Log.w(tag, String.valueOf(t), t);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
