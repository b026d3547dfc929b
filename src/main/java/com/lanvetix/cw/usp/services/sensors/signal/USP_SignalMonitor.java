/*
 * Reads DVB signal strength and quality from TIFPlayerMetaInterface on a low-priority
 * HandlerThread and logs both through USPLogDVBSignalAndQuality, at a log level picked from the
 * reported quality and strength levels. start() sets the running flag and launches the loop. The
 * first pass only reads the values and clears mFirstRun, and every later pass runs one interval
 * after the one before. stop() clears the flag and quits the thread's looper, which drops any pass
 * already queued.
 */
package com.lanvetix.cw.usp.services.sensors.signal;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogDVBSignalAndQuality;
import com.lanvetix.cw.players.system.tif.TIFPlayerMetaInterface;
import com.lanvetix.cw.usp.services.USP_Service;
import com.lanvetix.cw.usp.services.USP_ServiceControlInterface;

import net.lanvetix.download_manager.model.DownloadSpec;

public class USP_SignalMonitor extends USP_Service implements USP_ServiceControlInterface {

    private String TAG = "USP_SignalMonitor";
    /**
     * 60 * 1000 = 60,000 ms per minute, times 120 = 7,200,000 ms between passes.
     */
    private final int SIGNAL_UPDATE_INTERVAL = (60 * 1000) * 120; //This is 2h
    /**
     * Volatile because start() and stop() write it on the caller's thread while the runnable reads
     * it on the monitor thread.
     */
    private volatile boolean mMonitorThreadRunning = false;
    private HandlerThread mHandlerThread;
    /**
     * Never set back to true, so after a stop and a new start() the first pass already logs.
     */
    private boolean mFirstRun = true;

    public USP_SignalMonitor() {
        super("signal_monitor", USP_SignalMonitor.class.getSimpleName());
    }

    /**
     * Empty body: the monitor is driven only by the no-argument start().
     */
    @Override
    public void start(DownloadSpec downloadSpec) {

    }

    @Override
    protected void start() {
        mMonitorThreadRunning = true;
        SignalMonitor();
    }

    /**
     * Each call creates a new HandlerThread. The first pass is posted with zero delay, and later
     * passes come from the runnable reposting itself while the service runs; stop() ends the
     * thread.
     */
    private void SignalMonitor() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.setPriority(Thread.MIN_PRIORITY);
        mHandlerThread.start();
        android.os.Handler updateHandler = new Handler(mHandlerThread.getLooper());
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                //Set TAG for current thread and lowest priority.
                Thread.currentThread().setName(TAG);
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                String DVBSignalStrength = String.valueOf(TIFPlayerMetaInterface.getSignalStrength());
                String DVBSignalQuality = String.valueOf(TIFPlayerMetaInterface.getSignalQuality());
                //When the signal monitor is first time started we basically skip
                if (!mFirstRun) {
                    Log.d(TAG, "DVBSignalAndQuality - UPDATE");
                    // "bad" on either level wins, since it is checked first. For example quality
                    // "bad" with strength "good" logs at ERROR. Otherwise "good" on either level
                    // logs at WARN, and anything else logs at INFO.
                    if ((TIFPlayerMetaInterface.getQualityLevel() == "bad") || (TIFPlayerMetaInterface.getStrengthLevel() == "bad")) {
                        USPLogDVBSignalAndQuality.Signal.logSignalState("DVB Signal [ERROR] Strength: " + DVBSignalStrength + " Quality: " + DVBSignalQuality, DVBSignalStrength, DVBSignalQuality, true, Log.ERROR);
                    } else if ((TIFPlayerMetaInterface.getQualityLevel() == "good") || (TIFPlayerMetaInterface.getStrengthLevel() == "good")) {
                        USPLogDVBSignalAndQuality.Signal.logSignalState("DVB Signal [WARNING] Strength: " + DVBSignalStrength + " Quality: " + DVBSignalQuality, DVBSignalStrength, DVBSignalQuality, true, Log.WARN);
                    }

                    else {
                        USPLogDVBSignalAndQuality.Signal.logSignalState("DVB Signal Strength: " + DVBSignalStrength + " Quality: " + DVBSignalQuality, DVBSignalStrength, DVBSignalQuality, true, Log.INFO);
                    }
                }

                // Cleared after the skipped first pass so that every later pass logs.
                mFirstRun = false;
                // Checked before reposting, so once stop() has run no further pass is scheduled.
                if (!mMonitorThreadRunning)
                    return;
                //Schedule the next update on the monitor thread.
                updateHandler.postDelayed(this, SIGNAL_UPDATE_INTERVAL);
            }
        }, 0);
    }

    @Override
    protected void stop() {
        mMonitorThreadRunning = false;
        // The null check covers stop() being called before any start().
        if (mHandlerThread != null) mHandlerThread.quit();
    }
}
