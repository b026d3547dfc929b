package com.lanvetix.cw.usp.services;

import android.app.Activity;
import android.os.CountDownTimer;
import android.util.Log;

import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * base class of all implemented services for USP
 */

public abstract class USP_Service implements USP_ServiceControlInterface {

    protected static final int STATE_STOPPED = 0;
    protected static final int STATE_RUNNING = 1;

    protected final String SERVICE_NAME;
    protected final String TAG;

    /**
     * Each service keeps its own parameters, so one service's overrides never reach another.
     */
    private final Map<String, Object> serviceParameterMap = new HashMap<>();

    private int mAutoStopAfter = 0;
    private CountDownTimer mAutoStopTimer;
    protected int mRunningState = STATE_STOPPED;


    protected USP_Service(String name, String tag) {
        SERVICE_NAME = name;
        TAG = tag;

        setAutoStopAfter(0); // default: 0 -> no autoStop timer
    }

    private void startAutoStopCountdown() {
        // A stop that came before this posted start leaves no timer behind.
        if (mRunningState != STATE_RUNNING) return;
        // Duration is in milliseconds, so 30 seconds gives 30000 ms. The one-hour tick interval
        // keeps onTick from doing anything useful; only onFinish matters.
        mAutoStopTimer = new CountDownTimer(mAutoStopAfter * 1000, 3600000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // do nothing
            }

            @Override
            public void onFinish() {
                // stop() cancels this timer and runs the subclass stop().
                stop("configured auto stop after " + mAutoStopAfter + " seconds");
            }
        };
        mAutoStopTimer.start();
        Log.i(TAG, "auto stop in " + mAutoStopAfter + " seconds");
    }

    /**
     * by default every service should auto start
     */
    @Override
    public boolean doStartOnUSPInit() {
        return true;
    }

    @Override
    public String getName() {
       return SERVICE_NAME;
    }

    @Override
    public int getRunningState() {
       return mRunningState;
    }

    Object getParameter(String name) {
         return serviceParameterMap.get(name);
    }

    Object setParameter(String name, Object param){
        return serviceParameterMap.put(name, param);
    }

    /**
     * @param params JSONObject containing parameters that carry key/value pairs of service's
     *               parameter names and values
     */
    @Override
    public void setParameters(JSONObject params) {
        if (params != null){
            //apply override parameters
            Log.i(TAG, "applying override parameters");
            ConfigUtil.overrideExistingParameters(TAG, serviceParameterMap, params);
        }
    }

    @Override
    public void setRunningState(int runningState) {
        mRunningState = runningState;
    }

    @Override
    public void setAutoStopAfter(int seconds) {
        mAutoStopAfter = seconds;
    }

    @Override
    public void start(JSONObject params) {
        // The state is marked running before parameters are applied and before the subclass
        // start() runs.
        mRunningState = STATE_RUNNING;
        setParameters(params);
        startAutoStopAfterTimer();
        start();
    }

    public void startAutoStopAfterTimer() {
        // Zero or a negative value means no auto stop.
        if (mAutoStopAfter <= 0) {
            // do not start any timer when there is no number of seconds configured
            return;
        }
        // Cancels an earlier countdown before a new one replaces mAutoStopTimer, so an old timer
        // cannot fire stop() later.
        stopAutoStopAfterTimer();

        /*
        the auto start timer needs a thread able to handle events. however it is likely
        that the thread executing this method is a non-UI thread.
        therefore we are executing the timer start on the activity's UI thread
        */
        Activity mainActivity = USPFramework.getmMainActivity();
        // Without the main activity the service keeps running with no auto stop.
        if (mainActivity == null) {
            Log.e(TAG, "unable to start auto stop timer. main activity not available");
        } else {
            mainActivity.runOnUiThread(this::startAutoStopCountdown);
        }
    }

    @Override
    public void stop(String reason) {
        // The state is marked stopped before the timer is cancelled and the subclass stop() runs.
        mRunningState = STATE_STOPPED;
        Log.i(TAG, "stopping... reason: " + reason);
        stopAutoStopAfterTimer();

        stop();
    }

    public void stopAutoStopAfterTimer() {
        if (mAutoStopTimer != null) {
            mAutoStopTimer.cancel();
        }
    }

    // abstract methods
    protected abstract void start();
    protected abstract void stop();

}
