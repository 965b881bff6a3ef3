package com.code.library.utils;

import android.webkit.MimeTypeMap;

/**
 * Media type lookup by the url's file extension.
 */
public class MediaUtils {

    /**
     * The mime type for the url's extension, or null for a null url or an unknown extension.
     */
    public static String getMimeType(String url) {
        if (url == null) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
