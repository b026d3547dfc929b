/*
 * Logs a software title and its version as one info entry with sw_title and version fields and a
 * message such as "Version of X is 1.2".
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogVersion {
    private static final String TAG = "Version";
    public static void log(String title, String version) {
        String tag = "version";
        USPLog u = USPLog.getInstance(TAG, tag,
                String.format("Version of %s is %s", title, version));
        u.add("sw_title", title);
        u.add("version", version);
        u.i();
    }
}
