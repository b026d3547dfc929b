/*
 * Logs setting values by passing them to USPLogValue with the settings namespace, so each message
 * gets the prefix "settings." and the entry's second tag is settings.
 */
package com.lanvetix.android.logger.events;

public class USPLogSetting {

    private static final String SETTING_NS = "settings";

    public static void log(String key, boolean value) {
        USPLogValue.log(key, SETTING_NS, value);
    }

    public static void log(String key, int value) {
        USPLogValue.log(key, SETTING_NS, value);
    }

    /**
     * @param value The value
     * @param unit May be null
     */
    public static void log(String key, int value, String unit) {
        USPLogValue.log(key, SETTING_NS, value, unit);
    }

}
