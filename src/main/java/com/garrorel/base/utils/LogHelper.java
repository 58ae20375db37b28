/*
 * Logs at debug, info or error level, building the message by appending every part in order.
 */
package com.garrorel.base.utils;

import android.util.Log;

/**
 * android.util.Log with the message parts joined, so callers need not build strings.
 */
public class LogHelper {

    public static void d(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void i(String tag, Object... messages) {
        Log.i(tag, join(messages));
    }

    public static void e(String tag, Object... messages) {
        Log.e(tag, join(messages));
    }

    private static String join(Object... messages) {
        StringBuilder sb = new StringBuilder();
        // Each part goes through StringBuilder.append, so a null part shows as "null" and a
        // Throwable gives only its toString; no parts give an empty message.
        for (Object message : messages) sb.append(message);
        return sb.toString();
    }
}
