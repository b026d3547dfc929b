/*
 * Logs device sleep and wake transitions and dream events under the STBLifecycle tag; sleep
 * changes and dream actions go out at info, aborted build actions at warning.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogSTBSleep {
    private static final String TAG = "STBLifecycle";

    /**
     * state is true for sleep and false for wake, while point stays sleep in both cases so the two
     * share one marker.
     */
    public static void log(boolean isSleeping) {
        String tag = "lifecycle";
        USPLog.getInstance(TAG, tag,
                String.format("STB %s", (isSleeping ? "sleeping" : "waking up")))
                    .add("state", isSleeping)
                    .add("point", "sleep")
                    .i();
    }

    public static void dreamLog(String action,boolean disableScreenOff) {
        String tag = "dream";
        USPLog.getInstance(TAG, tag, action)
                .add("disable_screen_off",disableScreenOff)
                .i();
    }

    /**
     * Shares the dream tag with dreamLog but carries no fields beyond the action text.
     */
    public static void ATVBuildAbortLog(String action){
        String tag = "dream";
        USPLog.getInstance(TAG, tag, action).w();
    }
}
