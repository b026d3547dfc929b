/*
 * Tests the sensor and monitor services through their log output under fixed tags. The first test
 * adds a light sensor before startup and sends one reading. It then waits for CPU and memory
 * readings and advances the main looper by a minute and by two hours to trigger later passes.
 * Finally it stops the three monitor services and waits for their threads to end. The second test
 * drives the thermal file reader and the HDMI hotplug receiver directly.
 */
package com.lanvetix.cw.usp.services;

import static com.lanvetix.cw.launcher.Launcher.logged;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.hdmi.HdmiHotplugEvent;
import android.os.Looper;

import com.lanvetix.cw.launcher.Launcher;
import com.lanvetix.cw.usp.services.sensors.USP_HDMI;
import com.lanvetix.cw.usp.services.sensors.USP_SensorValueFromFileReader;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MonitorsTest {

    /**
     * Looks for a live thread by its exact name among all JVM threads; this is how the test tells
     * whether a monitor has exited.
     */
    private static boolean running(String thread) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
    }

    @Test
    public void sensorsAndTheCpuMemoryAndSignalMonitorsLogTheirReadings() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        SensorManager sensorManager = (SensorManager) launcher.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // The sensor is added before waiting for startup, so it already exists when the launcher's
        // services start.
        shadowOf(sensorManager).addSensor(light);
        assertTrue(launcher.awaitStarted());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                .setValues(new float[] {42f}).setTimestamp(1).build());
        assertTrue(logged("USPLog", "values=([42.0])"));

        assertTrue(AndroidHost.runUntil(() -> logged("CPUSensor", "cpu idle=(") && logged("USPLogFreeMemoryEvent", "free_memory"), 10000));
        // The log is cleared so that the second wait matches only readings logged after the minute
        // has passed.
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(AndroidHost.runUntil(() -> logged("CPUSensor", "cpu idle=(") && logged("USPLogFreeMemoryEvent", "free_memory"), 10000));
        // The signal monitor skips its first pass and logs every 2 h after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        assertTrue(AndroidHost.runUntil(() -> logged("USP_SignalMonitor", "DVBSignalAndQuality - UPDATE"), 10000));

        // Stopped, the monitors end their threads.
        for (String service : new String[] {"cpu_monitor", "memory_monitor", "signal_monitor"}) {
            USP_ServiceManager.singleton().stopService(service);
        }
        assertTrue(AndroidHost.runUntil(() -> !running("USP_CpuMonitor") && !running("USP_MemoryMonitor") && !running("USP_SignalMonitor"), 5000));
    }

    @Test
    public void thermalReaderLogsTheScaledFileValueAndHdmiLogsHotplug() throws Exception {
        File temp = File.createTempFile("thermal", "temp");
        // The file holds 45678 and the log must show 45, so the reader scales the value down by a
        // thousand and drops the fraction.
        Files.writeString(temp.toPath(), "45678\n");
        USP_SensorValueFromFileReader reader = new USP_SensorValueFromFileReader();
        reader.invokeSensorValueFromFileReader("CPUSensor", "cpu", "temperature", temp.getPath(), 60000, 1000);
        assertTrue(AndroidHost.runUntil(() -> logged("CPUSensor", "sensor=(cpu) type=(temperature) value=(45)"), 5000));
        reader.stop("test");
        // The reader's thread name combines sensor, type and file path, so it must be gone after
        // stop.
        assertTrue(AndroidHost.runUntil(() -> !running("SensorValueFromFile:cpu:temperature:" + temp.getPath()), 5000));

        // A hotplug event with connected false must be logged with "connected":false.
        new USP_HDMI().onReceived(new HdmiHotplugEvent(1, false));
        assertTrue(logged("USPLog", "\"connected\":false"));
    }
}
