/*
 * Wraps android.util.Log so every level is dropped unless the static sIsLoggingOn flag is true.
 * The flag starts false, so nothing is logged until a caller turns it on.
 */
package com.belmenix.cmg.common;

import android.util.Log;

public class Logz {
    /**
     * This value controls if log messages are shown or not.
     */
    public static boolean sIsLoggingOn = false;

    /**
     * The caller still builds the message string even when logging is off.
     */
    public static void d(String tag, String msg) {
        if (sIsLoggingOn) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sIsLoggingOn) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sIsLoggingOn) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sIsLoggingOn) {
            Log.e(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (sIsLoggingOn) {
            Log.v(tag, msg);
        }
    }

}
