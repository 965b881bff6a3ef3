package com.code.library.utils;

/**
 * File name helpers.
 */
public class FileUtil {

    /**
     * The name without its extension; a name without a dot is returned unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot >= 0 ? filename.substring(0, dot) : filename;
    }
}
