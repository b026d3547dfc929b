/*
 * Sensor listener that hands every sensor reading to the sensor data logger and ignores accuracy
 * changes.
 */
package com.lanvetix.android.monitor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.lanvetix.android.logger.events.USPLogSensorDataEvent;

public class Sensors implements SensorEventListener  {

    private static final String TAG = "USPSensors";

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        USPLogSensorDataEvent.log(sensorEvent);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
