/*
 * Emits channel-database messages through USPLog under a fixed tag and title. Errors carry only
 * the message, while warnings also attach the affected service id.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogChannelDBInfo {
    private static final String TAG = "TIF_ChannelDatabase";
    private static final String mTitle = "channel_database";

    public static void logError(String message){
        USPLog.getInstance(TAG,mTitle, message).e();
    }

    public static void logWarn(String message, int serviceId){
         USPLog.getInstance(TAG,mTitle, message)
                .add("service_id", serviceId)
                .w();
    }
}
