package com.lanvetix.cw.util;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.lanvetix.android.system.ScreenDreamService;

/**
 * Turns the system screensaver on or off and makes ScreenDreamService the active one. Writing
 * these secure settings needs WRITE_SECURE_SETTINGS; without it the attempt is only logged.
 */
public class ScreenDream {
    private static final String TAG = "ScreenDream";

    public static void setEnabled(Context context, boolean enabled) {
        try {
            Settings.Secure.putInt(context.getContentResolver(), "screensaver_enabled", enabled ? 1 : 0);
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot enable the screensaver: " + e.getMessage());
        }
    }

    public static void setActiveDream(Context context) {
        try {
            Settings.Secure.putString(context.getContentResolver(), "screensaver_components",
                    new ComponentName(context, ScreenDreamService.class).flattenToString());
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot set the active screensaver: " + e.getMessage());
        }
    }
}
