/*
 * Checks whether a character sequence is null or empty.
 */
package com.code.library.utils;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Whitespace counts as content, so " " is not empty.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
