/*
 * Wraps Android Log calls behind a static debug flag, so that Log output at every level is written
 * only while the flag is on. The flag starts false and is set by initialize from the setting
 * persisted through AppSettings; setupDebugMode stores a new setting first and then re-runs
 * initialize. The untagged helpers pass through the String variants with the fixed default tag,
 * and int or boolean values become strings by concatenation.
 */
package com.obvavel.lab.notistory.util;

import android.content.Context;
import android.util.Log;

import com.facebook.stetho.Stetho;

public class AppLogger {
    /**
     * Stays false until initialize runs, so any message logged before then is dropped.
     */
    private static boolean debugEnabled = false;
    /**
     * Tag used by the untagged helpers such as debug, error and info.
     */
    private static String logTag = "NOTI_APP_LOG";

    public static void debugInt(int log) {
        debug("" + log);
    }

    public static void debug(String log) {
        debugWithTag(logTag, "" + log);
    }

    public static void debugIntTagged(String tag, int log) {
        if (debugEnabled) {
            Log.d(tag, "" + log);
        }
    }

    public static void debugWithTag(String tag, String log) {
        if (debugEnabled) {
            Log.d(tag, log);
        }
    }

    public static void debugBoolTagged(String tag, boolean log) {
        if (debugEnabled) {
            Log.d(tag, "" + log);
        }
    }

    public static void debugBool(boolean log) {
        debug("" + log);
    }

    public static void errorInt(int log) {
        error("" + log);
    }

    public static void error(String log) {
        errorWithTag(logTag, "" + log);
    }

    public static void errorIntTagged(String tag, int log) {
        if (debugEnabled) {
            Log.e(tag, "" + log);
        }
    }

    public static void errorWithTag(String tag, String log) {
        if (debugEnabled) {
            Log.e(tag, log);
        }
    }

    public static void errorWithException(String tag, String str, Exception e) {
        if (debugEnabled) {
            Log.e(tag, str, e);
        }
    }

    public static void errorBoolTagged(String tag, boolean log) {
        if (debugEnabled) {
            Log.e(tag, "" + log);
        }
    }

    public static void errorBool(boolean log) {
        error("" + log);
    }

    /**
     * Prints the trace whatever the debug flag says, and does not use the tag or error_num
     * arguments.
     */
    public static void printStackTrace(String tag, int error_num, Exception e) {
        e.printStackTrace();
    }

    public static void infoInt(int log) {
        info("" + log);
    }

    public static void info(String log) {
        infoWithTag(logTag, "" + log);
    }

    public static void infoWithTag(String tag, String log) {
        if (debugEnabled) {
            Log.i(tag, log);
        }
    }

    public static void infoBool(boolean log) {
        info("" + log);
    }

    /**
     * Reads the persisted flag and, only when it is true, also starts Stetho with default
     * settings; with the flag false, nothing else is set up.
     */
    public static void initialize(Context context) {
        AppSettings appSettings = new AppSettings();
        debugEnabled = appSettings.isDebugEnable(context);

        if (debugEnabled) {
            Stetho.initializeWithDefaults(context);
        }
    }

    /**
     * Stores the choice before calling initialize, so the flag read back there is the new value;
     * turning debug off clears the flag but does not undo an earlier Stetho start.
     */
    public static void setupDebugMode(Context context, boolean enable) {
        AppSettings appSettings = new AppSettings();
        appSettings.setDebugEnable(context, enable);

        initialize(context);
    }

    public static void verboseWithTag(String tag, String log) {
        if (debugEnabled) {
            Log.v(tag, log);
        }
    }


    public static void verboseWithException(String tag, String str, Exception e) {
        if (debugEnabled) {
            Log.v(tag, str, e);
        }
    }

    public static void printStackTraceIfDebug(Exception e) {
        if (debugEnabled) {
            e.printStackTrace();
        }
    }

    public static void warnWithTag(String s, String str) {
        if (debugEnabled) {
            Log.w(s, str);
        }
    }
}
