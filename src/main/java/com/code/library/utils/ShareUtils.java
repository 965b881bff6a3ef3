/*
 * Starts an ACTION_SEND intent carrying plain text so another app can share it.
 */
package com.code.library.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Sharing through other apps.
 */
public class ShareUtils {

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // startActivity throws ActivityNotFoundException when no app handles a plain-text send.
        activity.startActivity(intent);
    }
}
