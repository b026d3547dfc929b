/*
 * Logs sensor readings at info level in two forms, either straight from an Android SensorEvent or
 * from name, type and value given by the caller, both with the same name, type and value fields.
 */
package com.lanvetix.android.logger.events;

import android.hardware.SensorEvent;

import com.lanvetix.android.logger.USPLog;

import java.util.Arrays;

public class USPLogSensorDataEvent {
    private static final String TAG = "USPLog";
    /**
     * All readings are joined into one string by Arrays.toString, e.g. [1.0, 2.5, 9.8], so the
     * value field is text rather than numbers.
     */
    public static void log(SensorEvent sensorEvent) {
        String tag = "sensor";
        USPLog u = USPLog.getInstance(TAG, tag,
                String.format("sensor=(%s) type=(%s) values=(%s)",
                        sensorEvent.sensor.getName(),
                        sensorEvent.sensor.getType(),
                        Arrays.toString(sensorEvent.values)));

        u.add("name", sensorEvent.sensor.getName());
        u.add("type", sensorEvent.sensor.getType());
        u.add("value", Arrays.toString(sensorEvent.values));
        u.i();
    }

    /**
     * Uses the caller's log tag instead of TAG, and keeps value as a number.
     */
    public static void log(String logTag, String name, String type, long value) {
        String tag = "sensor";
        USPLog u = USPLog.getInstance(logTag, tag,
                String.format("sensor=(%s) type=(%s) value=(%d)",
                        name, type, value));

        u.add("name", name);
        u.add("type", type);
        u.add("value", value);
        u.i();
    }
}
