/*
 * Logs the player volume at info level, both in the message and as a volume field.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogVolumeChangeEvent {

    private static final String TAG = "USPPlayer";

    public static void log(long volume) {
        USPLog.getInstance(TAG, "player",
                        String.format("player volume=(%d)", volume))
                    .add("volume", volume)
                    .i();
    }
}
