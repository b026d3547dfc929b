/*
 * Wraps the private SharedPreferences file "app_preferences" with typed reads and stores. Every
 * store uses apply(), so reads see the new value at once while the disk write happens in the
 * background.
 */
package com.lanvetix.cw.application;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's key/value settings, kept in one SharedPreferences file.
 */
public class AppPreferences {
    private final SharedPreferences mPreferences;

    /**
     * Package-private: instances come from App.getAppPreferences, which keeps one per application.
     */
    AppPreferences(Context context) {
        mPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public String readString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void storeString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public int readInteger(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void storeInteger(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public void storeBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * True when the key is stored at all, whatever its type.
     */
    public boolean containsInteger(String key) {
        // Delegates to contains(), so a key holding a string or boolean also answers true, and
        // readInteger on such a key would then throw ClassCastException.
        return mPreferences.contains(key);
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
