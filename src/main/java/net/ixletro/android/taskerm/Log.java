/*
 * Passes each message on to android.util.Log at the debug, info, warn or error level; the other
 * names only call one of those four methods, so a level's output is changed in one place.
 */
package net.ixletro.android.taskerm;

import android.os.Bundle;

// The app's log, handed on to android.util.Log. The short names are the same levels.
public class Log {
    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable t) {
        android.util.Log.d(tag, message, t);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable t) {
        android.util.Log.i(tag, message, t);
    }

    /**
     * log writes at info level, not debug.
     */
    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void warn(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable t) {
        android.util.Log.w(tag, message, t);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    /**
     * warning and w are further names for warn.
     */
    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        android.util.Log.e(tag, message, t);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        error(tag, message, t);
    }

    // The message may be a text or a number.
    public static void exception(String tag, Object message, Throwable t) {
        // String.valueOf turns a null message into the text null, so the call does not fail on it.
        error(tag, String.valueOf(message), t);
    }

    // One line per key.
    public static void dump(String tag, Bundle bundle) {
        // A null bundle gives one debug line rather than a NullPointerException from keySet.
        if (bundle == null) {
            debug(tag, "null bundle");
            return;
        }
        // Each value becomes text through string concatenation, so a null value shows as null;
        // keys come in whatever order keySet gives.
        for (String key : bundle.keySet())
            debug(tag, key + ": " + bundle.get(key));
    }
}
