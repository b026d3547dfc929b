/*
 * Emits one info lifecycle entry marking device boot, with point set to boot.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogSTBBoot {
    private static final String TAG = "STBLifecycle";

    public static void log() {
        String tag = "lifecycle";
        // String.format with no arguments returns the text unchanged.
        USPLog.getInstance(TAG, tag,
                String.format("STB Booted"))
                    .add("point", "boot")
                    .i();
    }
}
