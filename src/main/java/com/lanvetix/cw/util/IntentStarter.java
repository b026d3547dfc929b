package com.lanvetix.cw.util;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.lanvetix.cw.application.App;

public class IntentStarter {
    private static final String TAG = "IntentStarter";

    /**
     * Starts the app's launch activity in a new task. Without one, Android's settings open
     * instead when allowAndroidSettings is set; clearTask starts the app afresh.
     */
    public static boolean openSettingsApp(String packageName, boolean allowAndroidSettings, boolean clearTask) {
        Intent intent = App.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null && allowAndroidSettings) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        }
        if (intent == null) {
            Log.w(TAG, "No launch activity for " + packageName);
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (clearTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
        App.getContext().startActivity(intent);
        return true;
    }
}
