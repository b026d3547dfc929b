/*
 * Samples /proc/stat through CpuUtils on a low-priority HandlerThread and logs the per-CPU
 * counters as a CPU usage event. start() raises the volatile running flag and launches the loop;
 * each run parses, logs, then re-posts itself only while the flag is set. stop() clears the flag
 * and quits the thread's looper.
 */
package com.lanvetix.cw.usp.services.sensors.cpu;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogCpuUsageEvent;
import com.lanvetix.cw.usp.services.USP_Service;
import com.lanvetix.cw.usp.services.USP_ServiceControlInterface;

import net.lanvetix.download_manager.model.DownloadSpec;

import org.json.JSONObject;

public class USP_CpuMonitor extends USP_Service implements USP_ServiceControlInterface {

    private static final String TAG = "USP_CpuMonitor";
    private final int mTick;
    /**
     * Written by start() and stop() on the caller's thread and read on the monitor thread, hence
     * volatile.
     */
    private volatile boolean mMonitorThreadRunning = false;
    private HandlerThread mMonitorThread;

    public USP_CpuMonitor() {
        super("cpu_monitor", USP_CpuMonitor.class.getSimpleName());
        mTick = 60000; // 1 minute
        mMonitorThreadRunning = false;
    }
    @Override
    public boolean doStartOnUSPInit(){return false;}

    /**
     * Each call creates a new HandlerThread and polling loop. The first snapshot is taken
     * immediately, then one every mTick (60000 ms) while the service runs; stop() ends the thread.
     */
    public void CpuMonitorStarter() {
        mMonitorThread = new HandlerThread("USP_CpuMonitor");
        mMonitorThread.setPriority(Thread.MIN_PRIORITY);
        mMonitorThread.start();
        final Handler handler = new Handler(mMonitorThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("USP_CpuMonitor");
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                try {
                    StatFile statFileAfter5Seconds = CpuUtils.parseStatsFile();
                    USPLogCpuUsageEvent.log(statFileAfter5Seconds.getCpus());
                } catch (Exception  e) {
                    // Catching Exception also covers the IllegalStateException and parse errors
                    // from CpuUtils, so one bad read skips a sample without ending the loop;
                    // String.valueOf turns a null message into the text "null".
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
                if (!mMonitorThreadRunning) return;
                handler.postDelayed(this, mTick);
            }
        }, 0);
    }

    @Override
    protected void start() {
        // Set before the first run is posted with delay 0, which could otherwise see false and
        // stop after one sample.
        mMonitorThreadRunning = true;
        this.CpuMonitorStarter();
    }

    @Override
    protected void stop() {
        mMonitorThreadRunning = false;
        if (mMonitorThread != null) mMonitorThread.quit();
    }

    @Override
    public void start(DownloadSpec downloadSpec) {
        start((JSONObject) null);
    }
}
