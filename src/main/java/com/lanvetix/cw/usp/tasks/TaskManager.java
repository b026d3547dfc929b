package com.lanvetix.cw.usp.tasks;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvetix.android.logger.USPLogcatTailer;
import com.lanvetix.android.logger.events.USPLogCheckConfig;
import com.lanvetix.android.ota_server.OTA_Client;
import com.lanvetix.android.system.RebootAlarm;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.usp.webkit.WebkitAppLoader;
import com.lanvetix.cw.util.ReadyForNetworkLoadingEvent;
import com.lanvetix.cw.util.USPJSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the OTA check-config once the webkit app is ready to load. It compares the
 * "configuration" object with the previous one and applies only added or changed keys. OTA calls
 * are limited to one per NEXT_OTA_NETWORK_CALL_TIMER.
 */
public class TaskManager implements ReadyForNetworkLoadingEvent {

    public static final String TAG = "TaskManager";
    private static TaskManager taskManagerInstance;
    boolean running = false;
    /**
     * 60 * 1000 = 60 000 ms between OTA calls; the countdown ticks every 1000 ms.
     */
    private final int NEXT_OTA_NETWORK_CALL_TIMER = (60 * 1000);
    private boolean mNetworkCallToOTAAllowed = true;
    private boolean mNetworkCallCountdownRunning = false;
    // A check asked for while a countdown already ran; it runs when that countdown ends.
    private boolean mConfigTaskRequested = false;

    private USPLogcatTailer mUSPLogcatTailer = null;

    private USPJSONObject conf = new USPJSONObject();

    // This is the list where we will store the Logging Levels
    List<String> logLevelValues = Arrays.asList("I", "V", "D", "E", "W", "F", "S");

    /**
     * When the countdown ends, OTA calls are allowed again. With start_config_task true, or a
     * check requested while it ran, the deferred check runs at that moment.
     */
    private void startNetworkCallCountdown(boolean start_config_task) {
        CountDownTimer mConfigCallDelayCounter = new CountDownTimer(NEXT_OTA_NETWORK_CALL_TIMER, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Logging how much time left until next allowed OTA BasicConfig network call in seconds!
                USPLogCheckConfig.logDebug("Time left until next allowed OTA BasicConfig network call " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                mNetworkCallCountdownRunning = false;
                mNetworkCallToOTAAllowed = true;
                if (start_config_task || mConfigTaskRequested) {
                    mConfigTaskRequested = false;
                    //In case we have requested for some data from OTA we do it now, off the main thread.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> startAndCheckConfigForTasks());
                }
            }
        };
        mConfigCallDelayCounter.start();
    }

    /**
     * Return which configs was added or changed.
     */
    private HashMap<String, String> changedConf(USPJSONObject newConf) {
        // Returns keys that are new or have unequal values; keys dropped from newConf are not
        // reported. A key whose read throws is skipped. Example: old {a:1,b:2}, new {a:1,b:3,c:4}
        // gives {b:"3", c:"4"}.
        HashMap<String, String> changedConf = new HashMap<String, String>();
        Iterator<String> it = newConf.keys();
        while (it.hasNext()) {
            String key = it.next();

            try {
                if (conf.has(key)) {
                    if (!newConf.get(key).equals(conf.get(key))) {
                        changedConf.put(key, newConf.get(key).toString());
                    }
                    continue;
                }
                changedConf.put(key, newConf.get(key).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return changedConf;
    }

    /**
     * Created on first use and subscribed to WebkitAppLoader at that moment, so later ready events
     * reach it.
     */
    public static TaskManager getInstance() {
        if (taskManagerInstance == null) {
            taskManagerInstance = new TaskManager();
            WebkitAppLoader.subscribe(taskManagerInstance);
        }
        return taskManagerInstance;
    }

    private TaskManager() {
    }

    private void runTasks(HashMap<String, String> changedConf) {

        // log_lvl is applied only if it is one of logLevelValues. conf still holds the previous
        // config here, so an empty conf means none was stored yet, and the BasicConfig level is
        // used instead.
        if (changedConf.containsKey("log_lvl") && logLevelValues.contains(changedConf.get("log_lvl"))) {
            //Start the log file thread!
            startLoggerBackgroundThread(changedConf.get("log_lvl"));
            USPLogCheckConfig.logInfo("Setting log_lvl: " + changedConf.get("log_lvl"));
        } else if (conf.length() == 0) {
            //Start the log file thread with the logging level from the BasicConfig!
            startLoggerBackgroundThread(USPConfig.getConfig().getLoggerConfig().getLogLevel());
            USPLogCheckConfig.logInfo("Setting log_lvl: " + USPConfig.getConfig().getLoggerConfig().getLogLevel());
        }

        // The reboot_at string is handed to RebootAlarm unchanged.
        if (changedConf.containsKey("reboot_at")) {
            new RebootAlarm().setAlarm(App.getContext(), changedConf.get("reboot_at"));
            USPLogCheckConfig.logInfo("Setting reboot_at: " + changedConf.get("reboot_at"));
        }
    }

    public void nextOTANetworkCalledAllowedCounter(boolean start_config_task) {
        // Only one countdown at a time. The flag is set before posting, so a call made while a
        // countdown runs starts none; one with start_config_task true has its check run when
        // the running countdown ends.
        if (mNetworkCallCountdownRunning) {
            mConfigTaskRequested |= start_config_task;
            return;
        } else {
            mNetworkCallCountdownRunning = true;
        }
        // The CountDownTimer is created on the main looper, since it needs a thread with a Looper.
        new Handler(Looper.getMainLooper()).post(() -> startNetworkCallCountdown(start_config_task));
    }

    @Override
    public void onReadyForNetworkLoadingEvent() {
        // In case we have done OTA call a short time ago,
        // there is no need to call OTA now!
        if (!mNetworkCallToOTAAllowed) {
            // Calling it so after the 1 minute we repeat the command and connect to OTA!
            nextOTANetworkCalledAllowedCounter(true);
        } else {
            startAndCheckConfigForTasks();
        }
    }


    synchronized public void startAndCheckConfigForTasks() {
        // Both exits below reset running to false.
        if (running) return; // avoid colliding with running thread?
        running = true;

        //We are in OTA call, we will prevent new OTA calls until we have finished this one
        mNetworkCallToOTAAllowed = false;

        //Start the countdown until the next OTA call is allowed.
        nextOTANetworkCalledAllowedCounter(false);

        Log.i(TAG, "startAndCheckConfigForTasks");
        String configUrl = USPFramework.addUSPIdentificationDataToURL(USPConfig.getConfig().getOtaConfig().getCheckConfigUrl());
        Log.d(TAG, "OTA check config url: " + configUrl);
        USPLogCheckConfig.logInfo("OTA check config executed! Url: " + configUrl);

        USPJSONObject newConfig;
        String newConfigStr = OTA_Client.netDoGet2(configUrl);

        Log.d(TAG, "OTA config response: " + newConfigStr);
        USPLogCheckConfig.logInfo("OTA config response: " + newConfigStr);

        try {
            if (newConfigStr != null && !newConfigStr.equals("")) {
                JSONObject jsonObg = new USPJSONObject(newConfigStr);
                // Only a response with a "configuration" key replaces conf. Anything else keeps
                // the previous conf and falls through to the empty-change path.
                if (jsonObg.has("configuration")) {
                    newConfig = new USPJSONObject(jsonObg.get("configuration").toString());
                    HashMap<String, String> changedConf = changedConf(newConfig);
                    runTasks(changedConf);

                    // We save new config as a member
                    conf = newConfig;
                    running = false;
                    return;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "Retrieving new config failed", e);
            USPLogCheckConfig.logError("Error: Retrieving new config failed: " + e.getMessage());
        }
        //In case we fail pass an empty HashMap so the runTasks method
        //finds no changes.
        HashMap<String, String> failedConf = new HashMap<String, String>();
        // With no stored config, even this empty map makes runTasks start the logger at the
        // BasicConfig level.
        runTasks(failedConf);

        running = false;
    }

    /**
     * Does nothing while logging is disabled. An existing tailer gets the new level and
     * stopTail(); a new tailer is created and started only when none exists.
     */
    public void startLoggerBackgroundThread(String logLvl) {

        //Do not call logger if it is disabled
        if (!USPConfig.getConfig().getLoggerConfig().isLoggingEnabled()) {
            return;
        }

        if (this.mUSPLogcatTailer != (null)) {
            this.mUSPLogcatTailer.setLogLvl(logLvl);
            this.mUSPLogcatTailer.stopTail();
        } else {
            this.mUSPLogcatTailer = new USPLogcatTailer();
            this.mUSPLogcatTailer.setLogLvl(logLvl);
            this.mUSPLogcatTailer.start();
        }
    }

}
