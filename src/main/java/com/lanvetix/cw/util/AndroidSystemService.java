/*
 * Restarts a named Android system service by executing the setprop ctl.restart command. Failures
 * to launch the process are logged and swallowed, and the command's exit status is not checked.
 */
package com.lanvetix.cw.util;

import android.util.Log;

import java.io.IOException;

public class AndroidSystemService
{
    private static final String TAG = "USPAndroidSystemService";

    // Restart system service.
    public static void restart(String serviceName)
    {
        try
        {
            Runtime.getRuntime().exec("setprop ctl.restart " + serviceName);
            Log.i(TAG, "Restarted system service '" + serviceName + "'");
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed restarting system service '" + serviceName + "'", e);
        }
    }
}
