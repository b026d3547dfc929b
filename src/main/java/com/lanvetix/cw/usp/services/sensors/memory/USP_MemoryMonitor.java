/*
 * Runs as a USP service that logs free memory once a minute on its own low-priority HandlerThread
 * between start() and stop(). start() raises the running flag before it creates the thread. stop()
 * clears the flag and quits the thread's looper, which ends the repeating post.
 */
package com.lanvetix.cw.usp.services.sensors.memory;

import android.os.Handler;
import android.os.HandlerThread;

import com.lanvetix.android.logger.events.USPLogLowMemoryEvent;
import com.lanvetix.cw.usp.services.USP_Service;
import com.lanvetix.cw.usp.services.USP_ServiceControlInterface;

import net.lanvetix.download_manager.model.DownloadSpec;

public class USP_MemoryMonitor extends USP_Service implements USP_ServiceControlInterface {

    private final int mTick = 60 * 1000; // check every minute
    /**
     * Volatile because start() and stop() write it on the caller's thread while the posted
     * runnable reads it on the monitor thread.
     */
    private volatile boolean mMonitorThreadRunning = false;
    private HandlerThread monitorThread;
    private String TAG = "USP_MemoryMonitor";

    public USP_MemoryMonitor() {
        super("memory_monitor", USP_MemoryMonitor.class.getSimpleName());
    }

    /**
     * Each call starts a new low-priority HandlerThread. It logs free memory immediately and then
     * every 60 s while the service runs; stop() ends the thread.
     */
    private void MemoryMonitor() {
        monitorThread = new HandlerThread(TAG);
        monitorThread.setPriority(Thread.MIN_PRIORITY);
        monitorThread.start();
        Handler handler = new Handler(monitorThread.getLooper());
        handler.postDelayed(new Runnable(){
            public void run(){
                Thread.currentThread().setName(TAG);
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                USPLogLowMemoryEvent.logFreeMemory();
                // The check comes after the log call, so the run that finds the flag cleared still
                // logs once.
                if (!mMonitorThreadRunning) {
                    return;
                }
                handler.postDelayed(this, mTick);
            }
        }, 0);
    }

    @Override
    protected void start() {
        mMonitorThreadRunning = true;
        MemoryMonitor();
    }

    @Override
    protected void stop() {
        mMonitorThreadRunning = false;
        // The null check covers a stop() that arrives before any start().
        if (monitorThread != null) monitorThread.quit();
    }

    /**
     * Ignores the spec; monitoring depends only on start() and stop().
     */
    @Override
    public void start(DownloadSpec downloadSpec) {

    }
}
