/*
 * Logs remote-control commands, at error level when the caller passes Log.ERROR and at info for
 * every other level value.
 */
package com.lanvetix.android.logger.events;

import android.util.Log;

import com.lanvetix.android.logger.USPLog;

public class USPLogRemoteControl {
    /**
     * Evaluates to USPLogRemoteControl.
     */
    private static final String TAG = USPLogRemoteControl.class.getSimpleName();

    public static void log(String tag, int logLevel, String msg, String cmd) {
        if (logLevel == Log.ERROR)
            logError(tag, msg, cmd);
        else
            logInfo(tag, msg, cmd);
    }

    private static void logError(String tag, String msg, String cmd) {
        // The message text doubles as the field key, with the command as its value.
        USPLog u = USPLog.getInstance(TAG, tag, msg).add(msg, cmd);
        u.e();
    }

    private static void logInfo(String tag, String msg, String cmd) {
        USPLog u = USPLog.getInstance(TAG, tag, msg).add(msg, cmd);
        u.i();
    }
}
