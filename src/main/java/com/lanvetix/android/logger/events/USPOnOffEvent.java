/*
 * Logs an on/off flag at info level, keyed by the item name. With type "audio", item "mute" and
 * true, the message is "audio.mute is ON"; without a type it is just "mute is ON".
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPOnOffEvent {
    private static final String TAG = "USPLog";

    public static void log(String item, boolean state) {
        log(item, null, state);
    }

    public static void log(String item, String type, boolean state) {
        USPLog.getInstance(TAG, type,
                ((type != null) ? type + "." : "") + String.format("%s is %s", item, (state) ? "ON" : "OFF")
        )
                .add(item, state)
                .i();
    }
}
