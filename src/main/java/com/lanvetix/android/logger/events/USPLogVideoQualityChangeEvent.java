/*
 * Logs a video resolution switch as an info player entry whose nested quality child holds width,
 * height and aspect ratio.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogVideoQualityChangeEvent {
    private static final String TAG = "USPPlayer";

    public static void log(int width, int height, float ratio) {
        // The message shows only width and height, e.g. "1920x1080", while the ratio appears only
        // in the child.
        String message = String.format("video quality switched to %dx%d",
                width, height);

        USPLog vid = USPLog.getInstance(TAG, "quality", null)
                .add("width", width)
                .add("height", height)
                .add("ratio", ratio);

        USPLog.getInstance(TAG, "player", message)
                .add("video", vid)
                .i();
    }

}
