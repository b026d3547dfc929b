/*
 * Writes HTTP sensor messages at a chosen Android log level, with a variant that drops any message
 * already sent since the last clearMessageLog() call.
 */
package com.lanvetix.android.logger.events;

import android.util.Log;

import com.lanvetix.android.logger.USPLog;

import java.util.ArrayList;
import java.util.List;

public class USPLogHTTPSensor {

    private static final String TAG = "USP_PingMonitor";
    /**
     * Messages already logged by logCheckDuplicate, shared by all callers and kept until cleared.
     */
    private static List<String> mMessage = new ArrayList<>();

    public static void clearMessageLog() {
        mMessage.clear();
    }

    /**
     * log_type takes android.util.Log priority constants; any other value builds the entry but
     * emits nothing.
     */
    public static void log(String message,int log_type) {
        USPLog log = USPLog.getInstance(TAG, "httpsensor", message);
        if (log_type == Log.WARN) { log.w(); }
        else if (log_type == Log.ERROR) { log.e(); }
        else if (log_type == Log.INFO) { log.i(); }
        else if (log_type == Log.DEBUG) { log.d(); }
        else if (log_type == Log.VERBOSE) { log.v(); }
    }

    /**
     * Linear scan by exact string equality; a match returns without logging, otherwise the message
     * is recorded and then logged.
     */
    public static void logCheckDuplicate(String message,int log_type) {
        for (int i = 0; i < mMessage.size(); i++) {
            if (mMessage.get(i).equals(message)) return;
        }
        mMessage.add(message);
        log(message,log_type);
    }


}
