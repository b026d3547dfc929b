/*
 * Logs one message under the caller's tag with no second tag, at a level given as a number,
 * optionally attaching integer or string parameters as numbered fields.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogSimpleTextLine {
    /**
     * Static and rewritten on each loop turn, so these keys are shared by every caller of this
     * class.
     */
    private static String value_int_key = "value_int";
    private static String value_str_key = "value_str";

    public static void log(String tag, String message, int log_type) {
        USPLog log = USPLog.getInstance(tag, null, message);
        log.logAtLevel(log_type);
    }

    public static void logWithIntParameters(String tag, String message, int log_type,int[] value) {
        USPLog log = USPLog.getInstance(tag, null, message);
        for (int i = 0; i < value.length; i++) {
            value_int_key = "value_int";
            // A single value keeps the plain key, while two or more are numbered from 1, e.g. {7,
            // 9} gives value_int_1=7 and value_int_2=9.
            if (value.length > 1){
                value_int_key = value_int_key + "_" + (i+1);
            }
            log.add(value_int_key,value[i]);
        }
        log.logAtLevel(log_type);
    }

    public static void logWithStringParameters(String tag, String message, int log_type, String[] value) {
        USPLog log = USPLog.getInstance(tag, null, message);
        for (int i = 0; i < value.length; i++) {
            value_str_key = "value_str";
            // Same naming as the integer form, e.g. {"a"} gives value_str and {"a", "b"} gives
            // value_str_1 and value_str_2.
            if (value.length > 1) {
                value_str_key = value_str_key + "_" + (i + 1);
            }
            log.add(value_str_key, value[i]);
        }
        log.logAtLevel(log_type);
    }


}
