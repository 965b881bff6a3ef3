/*
 * Writes info and error log lines under one fixed tag.
 */
package com.code.library.utils;

import android.util.Log;

/**
 * Logging under one tag.
 */
public class LogUtils {
    private static final String TAG = "MP3VideoConverter";

    public static void i(String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
