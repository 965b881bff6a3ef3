package com.code.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the SharedPreferences named "config".
 */
public class SharedConfig {
    private static SharedConfig instance;
    private final Context appContext;
    private final SharedPreferences sp;

    private SharedConfig(Context context) {
        appContext = context.getApplicationContext();
        sp = appContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** One instance per Application (each Robolectric test has a new one). */
    public static synchronized SharedConfig getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new SharedConfig(context);
        }
        return instance;
    }

    public boolean readBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public int readInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void writeData(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void writeData(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }
}
