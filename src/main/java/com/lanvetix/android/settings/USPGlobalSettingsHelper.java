/*
 * Reads and writes integer entries of Android's global settings through App's content resolver, so
 * App.onCreate must have run before any call.
 */
package com.lanvetix.android.settings;

import android.provider.Settings;
import android.util.Log;

import com.lanvetix.cw.application.App;

/**
 * Integer values of Android's global settings. Writing them needs WRITE_SECURE_SETTINGS; a write
 * without it is only logged.
 */
public class USPGlobalSettingsHelper {
    private static final String TAG = "USPGlobalSettingsHelper";

    /**
     * Throws SettingNotFoundException when the name is absent or its value is not an integer; the
     * overload below returns the given default in those cases instead.
     */
    public static int getInt(String name) throws Settings.SettingNotFoundException {
        return Settings.Global.getInt(App.getContext().getContentResolver(), name);
    }

    public static int getInt(String name, int defaultValue) {
        return Settings.Global.getInt(App.getContext().getContentResolver(), name, defaultValue);
    }

    public static void setInt(String name, int value) {
        try {
            Settings.Global.putInt(App.getContext().getContentResolver(), name, value);
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot write " + name + ": " + e.getMessage());
        }
    }
}
