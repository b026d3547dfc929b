/*
 * Polls a text file on its own low-priority background thread, turning the first line into an
 * integer, optionally scaling it down, and logging it as a sensor reading. start() sets up the one
 * built-in use: the thermal zone 0 temperature file, read every mTick milliseconds and divided by
 * 1000. The posted Runnable re-posts itself after each read, so polling continues until stop()
 * quits the looper.
 */
package com.lanvetix.cw.usp.services.sensors;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.CharSource;
import com.google.common.io.Files;
import com.lanvetix.android.logger.events.USPLogSensorDataEvent;
import com.lanvetix.cw.usp.services.USP_Service;
import com.lanvetix.cw.usp.services.USP_ServiceControlInterface;

import java.io.File;
import java.io.IOException;

import net.lanvetix.download_manager.model.DownloadSpec;

import org.json.JSONObject;

/*
* Utility class to poll sensor
* values from files.
*/

public class USP_SensorValueFromFileReader extends USP_Service implements USP_ServiceControlInterface {

    private static final String TAG = "SensorValueFromFile";
    /**
     * Polling interval in milliseconds passed on by start(); 60000 gives one reading per minute.
     */
    private int mTick = 60000;
    private HandlerThread mMonitorThread;

    public USP_SensorValueFromFileReader() {
        super("sensor_file_reader", USP_SensorValueFromFileReader.class.getSimpleName());
    }

    /**
     * Each call starts its own HandlerThread that keeps polling until stop() ends the last one
     * started; the path is part of the thread name, so each polled file gets a distinctly named
     * thread. The mTick parameter hides the field of the same name.
     */
    public void invokeSensorValueFromFileReader(
            String logFilter, String name, String type, String file_path, int mTick, int divisor) {

        File sysFile = new File(file_path);
        // A CharSource opens the file anew on each read, so every tick sees the file's current
        // content rather than a cached copy.
        final CharSource result = Files.asCharSource(sysFile, Charsets.US_ASCII);
        final String threadName = "SensorValueFromFile"+":"+name+":"+type+":"+file_path;
        mMonitorThread = new HandlerThread(threadName);
        mMonitorThread.start();
        mMonitorThread.setPriority(Thread.MIN_PRIORITY);
        final Handler handler = new Handler(mMonitorThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(threadName);
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                try {
                    String readLine = result.readFirstLine();
                    int value = Integer.parseInt(readLine);
                    // A divisor of 0 means no scaling; otherwise integer division truncates, e.g.
                    // "45999" with divisor 1000 logs 45.
                    if(divisor != 0 ) {
                        value /= divisor;
                    }
                    USPLogSensorDataEvent.log(logFilter, name, type, value);
                } catch(IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                // Rescheduling happens even after an IOException, so an unreadable file is retried
                // on every tick.
                handler.postDelayed(this, mTick);
            }
        }, 0);
    }

    @Override
    protected void start() {
        invokeSensorValueFromFileReader(
                "CPUSensor","cpu","temperature","/sys/class/thermal/thermal_zone0/temp", mTick, 1000);
    }

    @Override
    protected void stop() {
        if (mMonitorThread != null) mMonitorThread.quit();
    }

    @Override
    public void start(DownloadSpec downloadSpec) {
        start((JSONObject) null);
    }
}
