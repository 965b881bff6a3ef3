/*
 * Turns a duration in milliseconds into a minutes:seconds label.
 */
package com.pelsanex.media.utils;

import java.util.Locale;

/**
 * Formatting helpers for media.
 */
public class MediaUtils {

    /** 65000 -> "01:05". */
    public static String formatTime(int durationMs) {
        // Negative input clamps to 0. Minutes never wrap, so 3725000 ms gives 62:05.
        int seconds = Math.max(durationMs, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
