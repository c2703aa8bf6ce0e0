/*
 * Wraps Android's log with tag trimming, a global debug switch and lenient formatting. All
 * messages go through format, which never throws. warning and error first remove a trailing
 * Throwable from the arguments so that it is logged with its stack trace.
 */
package com.ixtenix.funnetworks.util;

import android.util.Log;

/**
 * Logging helper. Messages are formatted with String.format only when arguments are given. For
 * error and warning, a trailing Throwable among the arguments is the exception to log, with its
 * stack trace, not a format argument.
 */
public class Logger {

    /**
     * Tags longer than this are cut to this length, the limit that older Android versions place on
     * log tags.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private static volatile boolean debugEnabled;

    public static String createTag(Class<?> cls) {
        return cut(cls.getSimpleName());
    }

    public static String createTag(Class<?> cls, String name) {
        return cut(name);
    }

    private static String cut(String tag) {
        // For example, a 30-character class name keeps its first 23 characters; shorter names pass
        // unchanged.
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void debug(String tag, String format, Object... args) {
        // When debug is disabled the message is not even formatted. A Throwable argument is not
        // removed here; it stays a format argument.
        if (debugEnabled) {
            Log.d(tag, format(format, args));
        }
    }

    public static void warning(String tag, String format, Object... args) {
        Throwable t = trailingThrowable(args);
        // For example, warning(tag, "load %s", id, e) formats the message with id and logs e.
        // Without a trailing Throwable, all arguments are formatted and t is null.
        Object[] rest = t == null ? args : java.util.Arrays.copyOf(args, args.length - 1);
        Log.w(tag, format(format, rest), t);
    }

    public static void error(String tag, String format, Object... args) {
        Throwable t = trailingThrowable(args);
        Object[] rest = t == null ? args : java.util.Arrays.copyOf(args, args.length - 1);
        Log.e(tag, format(format, rest), t);
    }

    private static Throwable trailingThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String format(String format, Object[] args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            // A bad pattern or mismatched arguments fall back to the raw pattern, so logging never
            // breaks the caller.
            return format;
        }
    }
}
