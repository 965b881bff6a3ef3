/*
 * Shows a toast with the given text for a short or long duration, from the caller's context.
 */
package com.code.library.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Short and long toasts.
 */
public class ToastFactory {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
