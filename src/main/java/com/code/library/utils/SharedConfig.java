/*
 * A singleton over the private preferences file "config" that reads and writes boolean and int
 * settings. getInstance is synchronized and rebuilds the instance whenever the caller's
 * application context differs from the one held. Writes use apply, so the new value is readable at
 * once and saved to disk later.
 */
package com.code.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the SharedPreferences named "config".
 */
public class SharedConfig {
    private static SharedConfig instance;
    private final SharedPreferences sp;
    private final Context context;

    private SharedConfig(Context context) {
        // Holds the application context, so the singleton does not keep an activity alive.
        this.context = context.getApplicationContext();
        sp = this.context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static synchronized SharedConfig getInstance(Context context) {
        // Compared by identity with the caller's application context.
        if (instance == null || instance.context != context.getApplicationContext()) {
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
