/*
 * Wraps android.util.Log's debug, warning, info, verbose and error calls, each with and without a
 * Throwable. Every call goes through the same debug-mode check before it reaches Log.
 */
package net.bririvex.vwdialogmanager;

import android.util.Log;

@SuppressWarnings("all")
public class DialogManagerLogger {
    /**
     * Each method checks this flag first, and while it is false the call returns without writing
     * anything.
     */
    private static boolean isInDebugMode = false;

    static void logDebug(String tag, String msg) {
        if (isInDebugMode) {
            Log.d(tag, msg);
        }
    }

    static void logDebug(String tag, String msg, Throwable tr) {
        if (isInDebugMode) {
            Log.d(tag, msg, tr);
        }
    }

    static void logWarning(String tag, String msg) {
        if (isInDebugMode) {
            Log.w(tag, msg);
        }
    }

    static void logWarning(String tag, String msg, Throwable tr) {
        if (isInDebugMode) {
            Log.w(tag, msg, tr);
        }
    }

    static void logInfo(String tag, String msg) {
        if (isInDebugMode) {
            Log.i(tag, msg);
        }
    }

    static void logInfo(String tag, String msg, Throwable tr) {
        if (isInDebugMode) {
            Log.i(tag, msg, tr);
        }
    }

    static void logVerbose(String tag, String msg) {
        if (isInDebugMode) {
            Log.v(tag, msg);
        }
    }

    static void logVerbose(String tag, String msg, Throwable tr) {
        if (isInDebugMode) {
            Log.v(tag, msg, tr);
        }
    }

    /**
     * AlertDialogFactory reports a button annotation that has no matching interface method through
     * this overload.
     */
    static void logError(String tag, String msg) {
        if (isInDebugMode) {
            Log.e(tag, msg);
        }
    }

    static void logError(String tag, String msg, Throwable tr) {
        if (isInDebugMode) {
            Log.e(tag, msg, tr);
        }
    }

}
