package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogWebkitAppLoadEvent {

    /**
     * Suggested action names only. createUSPLogInstance accepts any string.
     */
    public final static String ACTION_BOOT = "boot";
    public final static String ACTION_RELOAD = "reload";
    public final static String ACTION_SWITCH = "switch";
    public final static String ACTION_STATUS = "status";
    private static final String TAG = "webkitLifecycle";

    /**
     * Create USP log entry.
     *
     * @param action The action, e.g. one of ACTION_BOOT, ACTION_SWITCH
     * @param status The load status
     * @param url   The URL to the webapp or empty string
     * @param title The name of the webapp or empty string
     *
     * @return USPLog
     */
    private static USPLog createUSPLogInstance(String action, String status, String url, String title) {
        String format = "%s %s app with url=(%s) title=(%s) status=(%s)";
        // "webkit" is fixed text. For example, action "boot" with status "ok" gives "boot webkit
        // app with url=(...) title=(...) status=(ok)".
        String message = String.format(format, action, "webkit", url, title, status);
        USPLog u = USPLog.getInstance(TAG, "lifecycle", message)
                .add("action", action)
                .add("url", url)
                .add("title", title)
                .add("status", status);
        return u;
    }

    /**
     * Logs the event at info level.
     */
    public static void log(String action, String status, String url, String title) {
        // All three public variants build identical fields and differ only in log level.
        USPLog u = createUSPLogInstance(action, status, url, title);
        u.i();
    }

    /**
     * As above but use in error situations
     */
    public static void logError(String action, String status, String url, String title) {
        USPLog u = createUSPLogInstance(action, status, url, title);
        u.e();
    }

    /**
     * As above but logs at debug level
     */
    public static void logDebug(String action, String status, String url, String title) {
        USPLog u = createUSPLogInstance(action, status, url, title);
        u.d();
    }
}
