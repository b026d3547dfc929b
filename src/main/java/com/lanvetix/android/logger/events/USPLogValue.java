/*
 * Logs one named value, boolean or int with an optional unit, at info level. The overloads without
 * a namespace pass null, and a namespace, when given, becomes both the entry's second tag and a
 * dotted prefix on the message.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogValue {
    private static final String TAG = "USPLog";

    public static void log(String key, boolean value) {
        log(key, null, value);
    }

    public static void log(String key, String ns, boolean value) {
        String message = String.format("%s is %s", key, (value ? "true" : "false"));
        // E.g. key volume, namespace settings and value true give "settings.volume is true"; with
        // a null namespace the message is just "volume is true".
        String namespacedMessage = ((ns != null) ? ns + "." : "") + message;

        USPLog u = USPLog.getInstance(TAG, ns, namespacedMessage)
                .add(key, value);
        u.i();
    }

    public static void log(String key, int value) {
        log(key, null, value);
    }

    public static void log(String key, String ns, int value) {
        String message = String.format("%s is %d", key, value);
        String namespacedMessage = ((ns != null) ? ns + "." : "") + message;
        USPLog u = USPLog.getInstance(TAG, ns, namespacedMessage)
                .add(key, value);
        u.i();
    }

    /**
     * @param key The key
     * @param ns The type of value
     * @param value The value
     * @param unit May be null
     */
    public static void log(String key, String ns, int value, String unit) {
        // A null unit is formatted as the text null, e.g. "brightness is 5 null", while the unit
        // field receives null.
        String message = String.format("%s is %d %s", key, value, unit);
        String namespacedMessage = ((ns != null) ? ns + "." : "") + message;
        USPLog u = USPLog.getInstance(TAG, ns, namespacedMessage)
                .add(key, value)
                .add("unit", unit);
        u.i();
    }

}
