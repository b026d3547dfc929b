/*
 * Forwards download-manager messages to USPLog under the tag DownloadManager, using a title chosen
 * by the caller. log maps an android.util.Log priority to the matching level method; codes other
 * than DEBUG, ERROR, INFO, VERBOSE and WARN log nothing.
 */
package com.lanvetix.android.logger.events;

import android.util.Log;

import com.lanvetix.android.logger.USPLog;

public class USPLogDownloadManagerServiceEvent {
    private static String TAG = "DownloadManager";

    /**
     * The title is not fixed as in the config loggers: each call supplies it, and it is passed
     * straight through as the USPLog title.
     */
    public static void log(String mTitle, int code, String status, String message) {
        switch(code) {
            case Log.DEBUG:
                logDebug(mTitle, status, message);
                break;
            case Log.ERROR:
                logError(mTitle, status, message);
                break;
            case Log.INFO:
                logInfo(mTitle, status, message);
                break;
            case Log.VERBOSE:
                logVerbose(mTitle, status, message);
                break;
            case Log.WARN:
                logWarn(mTitle, status, message);
                break;
        }
    }

    public static void logDebug(String mTitle, String status, String message){
        USPLog.getInstance(TAG, mTitle, message).d();
    }

    public static void logError(String mTitle, String status, String message){
        USPLog.getInstance(TAG, mTitle, message).e();
    }

    public static void logInfo(String mTitle, String status, String message){
        USPLog.getInstance(TAG, mTitle, message).i();
    }

    public static void logVerbose(String mTitle, String status, String message){
        USPLog.getInstance(TAG, mTitle, message).v();
    }

    public static void logWarn(String mTitle, String status, String message){
        USPLog.getInstance(TAG, mTitle, message).w();
    }
}
