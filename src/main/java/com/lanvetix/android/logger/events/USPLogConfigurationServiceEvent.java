/*
 * Logs configuration-service messages through USPLog under the tag AdvancedConfig and the title
 * config, with one method per level. log takes an android.util.Log priority constant and
 * dispatches it to the matching level method.
 */
package com.lanvetix.android.logger.events;

import android.util.Log;

import com.lanvetix.android.logger.USPLog;

public class USPLogConfigurationServiceEvent {
    private static final String TAG = "AdvancedConfig";
    private static final String mTitle = "config";

    /**
     * Only DEBUG, ERROR, INFO, VERBOSE and WARN are mapped. Any other code, such as Log.ASSERT or
     * an arbitrary int, falls through the switch and nothing is logged.
     */
    public static void log(int code, String message) {
        switch(code) {
            case Log.DEBUG:
                logDebug(message);
                break;
            case Log.ERROR:
                logError(message);
                break;
            case Log.INFO:
                logInfo(message);
                break;
            case Log.VERBOSE:
                logVerbose(message);
                break;
            case Log.WARN:
                logWarn(message);
                break;
        }
    }

    public static void logDebug(String message){
        USPLog.getInstance(TAG,mTitle, message).d();
    }

    public static void logError(String message){
        USPLog.getInstance(TAG,mTitle, message).e();
    }

    public static void logInfo(String message){
        USPLog.getInstance(TAG,mTitle, message).i();
    }

    public static void logVerbose(String message){
        USPLog.getInstance(TAG,mTitle, message).v();
    }

    public static void logWarn(String message){
        USPLog.getInstance(TAG,mTitle, message).w();
    }
}
