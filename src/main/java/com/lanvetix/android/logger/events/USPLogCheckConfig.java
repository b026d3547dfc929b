/*
 * Sends configuration messages to USPLog under a fixed tag and the title config, at debug, error
 * or info level; each call builds and emits a fresh entry.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogCheckConfig {
    private static final String TAG = "BasicConfig";
    private static final String mTitle = "config";

    public static void logDebug(String message){
        USPLog.getInstance(TAG,mTitle, message).d();
    }

    public static void logError(String message){
        USPLog.getInstance(TAG,mTitle, message).e();
    }

    public static void logInfo(String message){
        USPLog.getInstance(TAG,mTitle, message).i();
    }
}
