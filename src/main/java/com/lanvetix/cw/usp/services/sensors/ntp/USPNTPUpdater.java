/*
 * Keeps the system clock synchronised by running a background thread that calls USPNTPClient with
 * the server and timeout from the DownloadSpec's NTP parameters. start(DownloadSpec) marks the
 * service running and stores the parameters. start() replaces any running thread when use_ntp is
 * set, and onConfigurationChanged() stores new parameters and restarts when running. stop() clears
 * doRun, interrupts the thread and drops its reference. After a success the thread sleeps 24 h;
 * after a failure it backs off for a few seconds and changes server every third failure.
 */
package com.lanvetix.cw.usp.services.sensors.ntp;

import android.util.Log;

import com.google.api.client.util.ExponentialBackOff;
import com.lanvetix.cw.usp.config.IConfigurationParameters;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.usp.services.USP_Service;
import com.lanvetix.cw.usp.services.USP_ServiceControlInterface;

import net.lanvetix.download_manager.model.DownloadSpec;
import net.lanvetix.download_manager.model.meta.Counters;

public class USPNTPUpdater extends USP_Service implements USP_ServiceControlInterface, IConfigurationParameters {
    private final String TAG = USPNTPClient.TAG;
    private volatile boolean doRun = false;
    /**
     * Failures since the last server switch, starting at 1; successes don't reset it, and it
     * carries over between threads.
     */
    private int unsuccessfulAttempts = 1;
    private ExponentialBackOff retryExponentialBackOff;
    /**
     * Holds default values until a DownloadSpec supplies the NTP parameters.
     */
    private Counters mParameters;

    /**
     * The one thread allowed to run the loop; volatile because stop() and InitService() change it
     * from other threads.
     */
    private volatile Thread m_ntp_thread;

    public USPNTPUpdater() {
        super("ntp_service", USPNTPUpdater.class.getSimpleName());
        ExponentialBackOff.Builder retryExponentialBackOffBuilder = new ExponentialBackOff.Builder();
        // Failure waits start near 1 s and grow by a factor of 1.5, e.g. 1, 1.5, 2.25 and 3.375 s,
        // then stay at the 5 s cap, each varied by 10 % either way. The 24 h maximum elapsed time
        // also serves as the sleep after a success.
        retryExponentialBackOffBuilder.setInitialIntervalMillis(1 * 1000);
        retryExponentialBackOffBuilder.setMaxElapsedTimeMillis(24 * 60 * 60 * 1000);
        retryExponentialBackOffBuilder.setMaxIntervalMillis(5 * 1000);
        retryExponentialBackOffBuilder.setMultiplier(1.5);
        retryExponentialBackOffBuilder.setRandomizationFactor(0.1);
        retryExponentialBackOff = retryExponentialBackOffBuilder.build();
        mParameters = new Counters();
        USPConfig.setConfigurationListener(this);
    }

    private void runUpdaterLoop(){
        Log.i(TAG,"Start NTP updater thread");
        Thread.currentThread().setName(TAG);
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // Built once per thread from the parameters current at that moment, so new parameters take
        // effect only in a new thread.
        USPNTPClient client = new USPNTPClient(mParameters.getServer(), mParameters.getTimeout());
        Log.d(TAG, "Creating NTP client with service parameters: " + mParameters.getServer() + " " + mParameters.getTimeout() + " running_state: " + mParameters.isEnabled());

        // A thread that stop() or a restart replaced ends even if doRun was set again meanwhile.
        while(doRun && m_ntp_thread == Thread.currentThread()){
            boolean result = client.doRequestTime();

            // Default sleep of 24 h (86,400,000 ms), used after a successful sync and whenever
            // nextBackOffMillis throws.
            long sleepTime = retryExponentialBackOff.getMaxElapsedTimeMillis();
            if (!result) {
                try {
                    sleepTime = retryExponentialBackOff.nextBackOffMillis();
                    // A value of -1 means the back-off has run past its 24 h elapsed limit; after
                    // the reset the next wait is about 1 s again.
                    if (sleepTime == -1L) {
                        retryExponentialBackOff.reset();
                        sleepTime = retryExponentialBackOff.nextBackOffMillis();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

                // Starting from 1, the third failure raises the count to 4, which resets it to 1,
                // restarts the back-off and switches server.
                unsuccessfulAttempts++;
                if(unsuccessfulAttempts > 3) {
                    // force changing ntp server after third unsuccessful try
                     unsuccessfulAttempts = 1;
                    retryExponentialBackOff.reset();
                    client.doSwitchToNextServer();
                }
            }
            try {
                Log.v(TAG, "sleep for " + sleepTime + "ms ...");
                // stop() or a restart interrupts this sleep so that the loop condition is checked
                // at once.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                Log.i(TAG,"Updater thread waking up...");
            }
        }
        Log.i(TAG,"Stop thread");
    };

    /**
     * Stores the new thread before starting it so the loop's identity check passes; when doRun is
     * false the thread is created but not started.
     */
    public void InitService() {
        m_ntp_thread = new Thread(() -> { runUpdaterLoop(); });
        if (doRun) {
            m_ntp_thread.start();
        }
    }

    /**
     * Update the Service parameters
     *
     * @param downloadSpec The downloadSpec which contains associated config data
     */
    @Override
    public void onConfigurationChanged(DownloadSpec downloadSpec) {
        Log.i(TAG, "UPDATE: Getting params...for NTP.");
        // Stored even when the service isn't running, so a later start() uses them.
        mParameters = downloadSpec.getNtp();
        Log.d(TAG, "NTP service parameters: " + mParameters.getServer() + " " + mParameters.getTimeout() + " use_ntp: " + mParameters.isUseNtp());
        Log.d(TAG, "NTP Running state: " + getRunningState());
        // restart with the new parameters when the service is running
        if(getRunningState() == STATE_RUNNING){
            start();
        }
    }

    @Override
    protected void start() {
        // Without the use_ntp flag it only stops any running thread. Otherwise it stops any
        // running thread, pauses 1 s, then starts a new one with the current parameters.
        USPConfig.setConfigurationListener(this);
        if (!mParameters.isUseNtp()) {
            stop();
            return;
        }
        try {
            // The pause runs on the caller's thread; if it is interrupted, no new thread starts.
            if (doRun) stop();
            Thread.sleep(1000L);
            doRun = true;
            InitService();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void stop() {
        // m_ntp_thread is null before the first InitService() and after a stop(); in that case
        // doRun is left unchanged.
        if (m_ntp_thread == null) {
            return;
        }

        Log.i(TAG, "Stopping NTP tread...");
        doRun = false;
        m_ntp_thread.interrupt();
        m_ntp_thread = null;
    }

    @Override
    public void start(DownloadSpec downloadSpec) {
        Log.i(TAG, "STARTING: Getting params...for NTP.");
        // The running state is set before start(), and later onConfigurationChanged() calls
        // restart the thread only while it is STATE_RUNNING.
        setRunningState(STATE_RUNNING);
        mParameters = downloadSpec.getNtp();
        Log.d(TAG, "NTP service parameters: " + mParameters.getServer() + " " + mParameters.getTimeout() + " use_ntp: " + mParameters.isUseNtp());
        Log.d(TAG, "NTP Running state: " + getRunningState());
        start();
    }

    @Override
    public boolean doStartOnUSPInit() {
        return false;
    }
}
