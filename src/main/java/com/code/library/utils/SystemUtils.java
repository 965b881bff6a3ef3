package com.code.library.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Unit conversion and the soft keyboard.
 */
public class SystemUtils {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * dp converted to the sp value of the same pixel size, for TextView.setTextSize(float).
     */
    public static float dp2sp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density
                / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static void hideInputmethod(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
