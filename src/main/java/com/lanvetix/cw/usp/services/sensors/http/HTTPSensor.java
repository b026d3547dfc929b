/*
 * Runs a background health probe for one HTTPTarget. Each pass sends an HTTPS healthcheck request
 * to the target's host, counts failures and reports OK or error to the USP_PingMonitor. ping()
 * runs a series of checks separated by sleeps of mSenseFrequency, and run() starts a new series
 * when one ends early. The probing thread and the USPState callbacks share the period and the
 * error threshold. A success or a resume restores 14 s and a threshold of 2, while a first failure
 * or a pending resume switches to faster pings with a threshold that covers a time window.
 * shutdown() ends the loop after the current sleep.
 */
package com.lanvetix.cw.usp.services.sensors.http;

import android.net.TrafficStats;
import android.util.Log;
import android.view.ViewRootImpl;

import com.lanvetix.android.logger.events.USPLogHTTPSensor;
import com.lanvetix.cw.BuildConfig;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.USPState;
import com.lanvetix.cw.usp.USPStateListener;
import com.lanvetix.cw.usp.services.sensors.ping.USP_PingMonitor;
import com.lanvetix.cw.util.DNSResolver;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HTTPSensor extends Thread implements USPStateListener {

    /**
     * Pause in run() before a new ping series starts when the last one ended without a shutdown.
     */
    private final long SENSOR_RESTART_ON_ERROR = 5 * 1000;
    /**
     * Tag given to TrafficStats in run(), so network traffic from this thread is counted under it.
     */
    private final int THREAD_ID = 10005;

    private final String TAG = "HTTPSensor";
    /**
     * Ping period in ms that the one-argument insist method applies after a first failure.
     */
    private final int defaultInsistFrequency = 1000;
    private final HTTPTarget mTarget;
    private final USP_PingMonitor mMonitor;
    /**
     * Current sleep between pings in ms: 14000 after reset(), lowered by the insist methods, read
     * by ping() before each sleep.
     */
    private int mSenseFrequency;
    private String mState;
    private String mPublicIP = "";
    private boolean doRun = true;
    /**
     * Failed pings since the last success or reset(); an error is reported once this reaches
     * nErrorsBeforeEnteringErrorState.
     */
    private int nErrors = 0;
    private int nErrorsBeforeEnteringErrorState = 2;
    /**
     * Rebuilt at the start of each ping() series and reused for every request in that series.
     */
    OkHttpClient httpClient;

    public HTTPSensor(HTTPTarget target, USP_PingMonitor monitor) {
        this.mTarget = target;
        this.mMonitor = monitor;
        reset();
        mState = "SensorStateUnknown";
        USPState.singleton().addListener(this);
    }

    /**
     * Counts a failure. With the default 14 s period, the first failure sets a threshold of
     * 20000/1000 = 20 and a 1 s period, so the error is reported on the 20th failure, about 20 s
     * later. Every further failure reports again until a success resets the count. The response is
     * null when the request never completed.
     */
    private void onSensorError(Response response) {
        nErrors++;
        USPLogHTTPSensor.log("onSensor failed ping: " + nErrors + "/" + nErrorsBeforeEnteringErrorState, Log.DEBUG);
        USPLogHTTPSensor.log("USPState: " + USPState.singleton().getUSPState(), Log.DEBUG);

        if (nErrors == 1) {
            // on the first failure switch to faster pings over a 20 s window
            resetSenseFrequencyToInsistSensorTransitionToStateOk(20000);
        }

        if (nErrors < nErrorsBeforeEnteringErrorState) {
            return;
        }
        mState = "SensorStateError";
        mMonitor.notifyHTTPSensorError(this);
    }

    /**
     * Every successful ping restores the 14 s period and a threshold of 2 before notifying the
     * monitor, so the monitor hears of each success, not only of a change from error.
     */
    private void onSensorOk() {
        Log.d(TAG, "onSensorOk");
        reset();
        mState = "SensorStateOk";
        mMonitor.notifyHTTPSensorOk(this);
        USPLogHTTPSensor.clearMessageLog();
    }

    /**
     * Runs one series of pings until shutdown() clears doRun, then returns "end". An exception
     * while building the URL propagates to run(). One that escapes the loop is logged, and the
     * method still returns "end".
     */
    private String ping() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.callTimeout(2000L, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(false);
        builder.connectTimeout(1000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(1000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(1000L, TimeUnit.MILLISECONDS);
        httpClient = builder.build();

        // Falls back to a fixed instance id when the build config leaves it null.
        String authorityInstanceId = BuildConfig.http_targets_authority_instance_id;
        if (authorityInstanceId == null) {
            authorityInstanceId = "supernova_atv_prd";
        }

        String base_url = "https://" + mTarget.getmIP() + "/healthcheck";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(base_url).newBuilder();
        urlBuilder.addQueryParameter("authority_instance_id", authorityInstanceId);
        urlBuilder.addQueryParameter("uuid", App.getUUID());
        urlBuilder.addQueryParameter("extended_response", "true");
        String current_url = urlBuilder.build().toString();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(current_url);
        Request request = requestBuilder.build();
        try {
            while (true) {
                Response response = null;
                try {
                    // do the ping
                    USPLogHTTPSensor.log("HTTP ping: " + current_url, Log.VERBOSE);
                    // A host that DNSResolver can't resolve becomes an UnknownHostException, which
                    // the generic catch below counts as a failure with a null response.
                    if (DNSResolver.resolveDNS(mTarget.getmIP())) {
                        response = httpClient.newCall(request).execute();
                    } else {
                        throw new UnknownHostException();
                    }
                    if (processHTTPPingResponse(response)) {
                        onSensorOk();
                    } else {
                        onSensorError(response);
                    }

                    USPLogHTTPSensor.log("HTTP ping done: " + current_url, Log.VERBOSE);
                } catch (ViewRootImpl.CalledFromWrongThreadException e) {
                    // Handled like any other failure, only logged separately.
                    USPLogHTTPSensor.log("CalledFromWrongThreadException" + e, Log.ERROR);
                    onSensorError(response);
                } catch (Exception e) {
                    USPLogHTTPSensor.logCheckDuplicate("check failed: " + e, Log.ERROR);
                    onSensorError(response);
                } finally {
                    // Closing in finally releases the connection whether the ping succeeded,
                    // failed or threw.
                    if (response != null) {
                        response.close();
                    }
                }

                // sleep for next check
                try {
                    USPLogHTTPSensor.logCheckDuplicate("Wait for " + mSenseFrequency + "ms before next ping...", Log.DEBUG);
                    // onUSPPendingResume interrupts this sleep so the next ping runs at once at
                    // the new period; the interrupt is only logged.
                    Thread.sleep(mSenseFrequency);
                } catch (InterruptedException e) {
                    USPLogHTTPSensor.log("InterruptedException", Log.DEBUG);
                } catch (Exception e) {
                    USPLogHTTPSensor.log("sleep exception: " + e.getLocalizedMessage(), Log.ERROR);
                }

                // doRun is checked only after the sleep, so a shutdown can take up to one full
                // period, e.g. 14 s, to end the series.
                if (!doRun) {
                    break;
                }
            }
        } catch (Exception e) {
            USPLogHTTPSensor.log("HTTP ping series exception: " + e.getLocalizedMessage(), Log.ERROR);
        }

        USPLogHTTPSensor.log("HTTP ping series ended: " + mTarget.toString(), Log.DEBUG);
        return "end";
    }

    /**
     * Only HTTP 200 with a body that parses as a JSON object counts as success. A missing or
     * non-string ip_address still counts as success and keeps the previous mPublicIP.
     */
    private boolean processHTTPPingResponse(Response response) {

        int responseCode = response.code();
        if (responseCode != 200) {
            USPLogHTTPSensor.log("http ping error, http response code" + responseCode, Log.INFO);
            return false;
        }

        JSONObject myResponse = null;
        try {
            myResponse = new JSONObject(response.body().string());
        } catch (Exception e) {
            USPLogHTTPSensor.log("Error reading json object from http ping response! " + e.getLocalizedMessage(), Log.WARN);
            return false;
        }
        try {
            mPublicIP = myResponse.getString("ip_address");
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Last ip_address reported by a successful ping; empty until one arrives.
     */
    public String getmPublicIP() {
        return mPublicIP;
    }

    public HTTPTarget getmTarget() {
        return mTarget;
    }

    // USPStateListener
    @Override
    public void onUSPCreated() {
    }

    @Override
    public void onUSPStarted() {
    }

    @Override
    public void onUSPStopped() {
    }

    @Override
    public void onUSPDestroyed() {
    }

    @Override
    public void onUSPSuspended() {
    }

    /**
     * Switches to 500 ms pings with a threshold of insistTimeout / 500 (10000 ms gives 20
     * failures), unless the period is already below 500 ms. It then wakes the sleeping thread so
     * the faster pings begin now.
     */
    @Override
    public void onUSPPendingResume(int insistTimeout) {
        resetSenseFrequencyToInsistSensorTransitionToStateOk(insistTimeout, 500);
        interrupt();
        USPLogHTTPSensor.log("interrupting sleep on onUSPPendingResume", Log.DEBUG);
    }

    /**
     * Restores the 14 s period and a threshold of 2 and clears the failure count; the reported
     * state is left as it was.
     */
    @Override
    public void onUSPResumed() {
        reset();
        USPLogHTTPSensor.log("onUSPResumed", Log.DEBUG);
    }

    public void reset() {
        nErrors = 0;
        nErrorsBeforeEnteringErrorState = 2;
        setSenseFrequency(14 * 1000);
    }

    public void resetSenseFrequencyToInsistSensorTransitionToStateOk(int insistTimeout) {
        resetSenseFrequencyToInsistSensorTransitionToStateOk(insistTimeout, defaultInsistFrequency);
    }

    /**
     * Tags the thread's traffic, names the thread after the target IP and lowers its priority,
     * then repeats ping series until doRun is false. A series that returned "end" without a
     * shutdown is followed by a 5 s pause. One that threw leaves result null, and the next series
     * starts at once.
     */
    @Override
    public void run() {
        TrafficStats.setThreadStatsTag(THREAD_ID);
        Thread.currentThread().setName(TAG + ":" + mTarget.getmIP());
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        USPLogHTTPSensor.log("HTTP ping sensor started: " + mTarget.toString(), Log.INFO);
        while (true) {
            String result = null;
            try {
                result = ping();
            } catch (Exception e) {
                Log.e(TAG, e + e.getMessage());
            }

            if (!doRun) {
                USPLogHTTPSensor.log("HTTP ping sensor finished: " + mTarget.toString(), Log.INFO);
                break;
            }
            if (result != null) {
                try {
                    Thread.sleep(SENSOR_RESTART_ON_ERROR);
                } catch (InterruptedException e) {
                    USPLogHTTPSensor.log(mTarget.toString() + "retry wait was interrupted, ", Log.DEBUG);
                }
            }
        }
    }

    public void setSenseFrequency(int senseFrequency) {
        USPLogHTTPSensor.log("setSenseFrequency: " + senseFrequency + "ms", Log.DEBUG);
        this.mSenseFrequency = senseFrequency;
    }

    public void shutdown() {
        // Only clears the flag and doesn't interrupt, so the thread stops at its next doRun check.
        doRun = false;
        USPLogHTTPSensor.log("Shutdown requested for target: " + mTarget.toString(), Log.INFO);
    }

    /**
     * Logs, then starts the thread; as with any Thread, a second call throws
     * IllegalThreadStateException.
     */
    @Override
    public synchronized void start() {
        USPLogHTTPSensor.log("Start requested for target: " + mTarget.toString(), Log.INFO);
        super.start();
    }

    /**
     * Only shortens the period: a request slower than the current period is ignored, and both
     * period and threshold stay as they are. The integer division drops any remainder, e.g. 20000
     * and 1000 give 20, and 2500 and 1000 give 2. insistFrequency must be non-zero, since it
     * divides the window.
     */
    public void resetSenseFrequencyToInsistSensorTransitionToStateOk(int insistWindow, int insistFrequency) {
        if (insistFrequency > mSenseFrequency) {
            USPLogHTTPSensor.log("ignored lower insist frequency: " + mSenseFrequency + " => " + insistFrequency, Log.DEBUG);
            return;
        } else {
            // calculate the enter state window measured in pings as insist timeout divided by insist frequency
            nErrorsBeforeEnteringErrorState = insistWindow / insistFrequency;
            setSenseFrequency(insistFrequency);
        }
    }
}
