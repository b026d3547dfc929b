/*
 * Keeps one process-wide registry of named services and decides, at init and whenever a download
 * bundle's configuration arrives, which of them to start, stop or reconfigure. The constructor
 * fills the static map with fixed service instances keyed by getName(), and setServiceMap can add
 * more. USP_init starts auto-start services once configuration is running, while
 * ensureServicesStarted walks the map and, per service name, consults the bundle's adb, ntp and
 * ping sections through ensureStarted, ensureStopped and USPConfig.setConfigSettings. Every start
 * ends in the four-argument startService, which runs the service's start on the AsyncTask thread
 * pool, so callers only learn that the start was scheduled.
 */
package com.lanvetix.cw.usp.services;

import android.os.AsyncTask;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogConfigurationServiceEvent;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.usp.services.sensors.USP_HDMI;
import com.lanvetix.cw.usp.services.sensors.USP_SensorValueFromFileReader;
import com.lanvetix.cw.usp.services.sensors.cpu.USP_CpuMonitor;
import com.lanvetix.cw.usp.services.sensors.memory.USP_MemoryMonitor;
import com.lanvetix.cw.usp.services.sensors.ntp.USPNTPUpdater;
import com.lanvetix.cw.usp.services.sensors.signal.USP_SignalMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.lanvetix.download_manager.model.DownloadBundle;
import net.lanvetix.download_manager.model.DownloadSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for USP service
 * it initializes the services available in USP and allows other UI classes to start/stop
 * a specific service.
 * finally it maintains a list of required autorun services.
 */

public class USP_ServiceManager {

    /**
     * Log tag of the manager; it is also passed as the stop reason by stopService.
     */
    private static final String TAG = "USP_ServiceManager";
    /**
     * Static, so the registry outlives and is shared by any instance; putting a second service
     * under an existing name replaces the first. HashMap iteration order is not defined, so the
     * loops below visit services in no fixed order.
     */
    private static Map<String, USP_ServiceControlInterface> serviceMap = new HashMap<>();

    //variable that holds the boolean to check whether configuration is running or not
    public static boolean mConfigurationRunning = false;

    /**
     * Pushes the bundle's settings for one service name; used both before a start and for services
     * that are already running.
     */
    private USPConfig mConfigSettings = new USPConfig();

    //variable that holds to check whether service manager is already started or not
    private boolean mServiceManagerRunning = false;

    /**
     * this is the implementation of the singleton
     */
    private static USP_ServiceManager singleton;

    /**
     * avoid calling constructor externally
     */
    private USP_ServiceManager() {
        // adding service statically
        USP_MemoryMonitor memMon = new USP_MemoryMonitor();
        // Keyed by the name the service reports itself, the same way as the services in the loop
        // below.
        serviceMap.put(memMon.getName(), memMon);
        // A service in this list that reports the same name as another one silently overwrites it
        // in the map.
        for (USP_Service service : new USP_Service[] {new USPNTPUpdater(), new USP_HDMI(), new USP_SensorValueFromFileReader(),
                new USP_CpuMonitor(), new USP_SignalMonitor(), new DownloadManagerConnection()}) {
            serviceMap.put(service.getName(), service);
        }
    }

    /**
     * Returns null and logs an error when the name is unknown; execute, stopService and the
     * name-based startService check for that, while ensureStarted and ensureStopped use the result
     * directly and so expect the name to be registered.
     */
    private USP_ServiceControlInterface getService(String name){
        USP_ServiceControlInterface service = serviceMap.get(name);
        if (service ==  null){
            USPLogConfigurationServiceEvent.log(Log.ERROR, String.format("service '%s' not found", name));
            return null;
        } else {
            return service;
        }
    }

    /**
     * set the service to ServiceMap
     */
    public static void setServiceMap(USP_Service service) {
        serviceMap.put(service.getName(), service);
    }

    /**
     * returns the singleton instance, creating it on first use
     */
    public static USP_ServiceManager singleton() {
        // The first call builds the instance and, through the constructor, fills the static map;
        // later calls return that same instance.
        if (singleton != null) {
            return singleton;
        } else {
            singleton = new USP_ServiceManager();
            return singleton;
        }

    }

    /**
     * initialize the service manager
     */
    public void USP_init() {
        // start auto start services
        for (Map.Entry<String,USP_ServiceControlInterface> curServiceEntry: serviceMap.entrySet()) {
            USP_ServiceControlInterface curPartnerService = curServiceEntry.getValue();
            // The service named configuration is only marked running here and its start is not
            // called. Every other auto-start service is started with auto stop cleared, but only
            // while mConfigurationRunning is set and before this method has completed once.
            if(curPartnerService.getName() == "configuration" && curPartnerService.doStartOnUSPInit() && (curPartnerService.getRunningState() != USP_Service.STATE_RUNNING)) {
                curPartnerService.setRunningState(USP_Service.STATE_RUNNING);
            } else if (mConfigurationRunning && curPartnerService.doStartOnUSPInit() && (curPartnerService.getRunningState() != USP_Service.STATE_RUNNING) && !mServiceManagerRunning){
                curPartnerService.setAutoStopAfter(0);
                startService(curPartnerService,"required on USP init");
            }
        }
        // Once set, the second branch above never fires again, so a later USP_init call starts
        // nothing new.
        mServiceManagerRunning = true;
    }

    /**
     * ensure that the services are started with the proper configuration settings
     * @param downloadBundle update download bundle
     */
    public void ensureServicesStarted(DownloadBundle downloadBundle) {
        // start auto start services
        for (Map.Entry<String, USP_ServiceControlInterface> curServiceEntry: serviceMap.entrySet()) {
            USP_ServiceControlInterface curPartnerService = curServiceEntry.getValue();
            //Check each and every service, if a service needs to start according to the config
            switch (curPartnerService.getName()){
                // These four services need no bundle section of their own: each is handed to
                // ensureStarted only when not running, and an already running one is left alone.
                case "hdmi_monitor":
                case "sensor_file_reader":
                case "cpu_monitor":
                case "download_manager_service_lib":
                    if (curPartnerService.getRunningState() != USP_Service.STATE_RUNNING) {
                        ensureStarted(curPartnerService.getName(), downloadBundle);
                    }
                    break;
                // With an adb section: enabled and stopped pushes settings and then starts,
                // enabled and running lets ensureStarted push the settings, so each path pushes
                // once; disabled and running pushes settings and stops; disabled and stopped only
                // pushes settings. Without a bundle or section, settings are pushed and a stopped
                // service is offered to ensureStarted, which may still decline it.
                case "adb_remote_access":
                    //Check if Adb is to be enabled or disabled and follow
                    if(downloadBundle != null && downloadBundle.getTask().getConfig().getAdb() != null) {
                        if(downloadBundle.getTask().getConfig().getAdb().isEnabled()) {
                            if (curPartnerService.getRunningState() != USP_Service.STATE_RUNNING) {
                                mConfigSettings.setConfigSettings(downloadBundle,curPartnerService.getName());
                            }
                            ensureStarted(curPartnerService.getName(),downloadBundle);
                        } else if(!downloadBundle.getTask().getConfig().getAdb().isEnabled() && curPartnerService.getRunningState() == USP_Service.STATE_RUNNING) {
                            mConfigSettings.setConfigSettings(downloadBundle,curPartnerService.getName());
                            ensureStopped(curPartnerService.getName());
                        } else {
                            USPLogConfigurationServiceEvent.log(Log.DEBUG,"ADB - probably stopped: send config");
                            mConfigSettings.setConfigSettings(downloadBundle,curPartnerService.getName());

                        }
                    } else {
                        mConfigSettings.setConfigSettings(downloadBundle,curPartnerService.getName());
                        if(curPartnerService.getRunningState() == USP_Service.STATE_STOPPED) {
                            ensureStarted(curPartnerService.getName(), downloadBundle);
                        }
                    }
                    break;
                // Same decision table as adb, driven by the bundle's ntp section.
                case "ntp_service":
                    //Check if Ntp is to be enabled or disabled and follow
                    if(downloadBundle != null && downloadBundle.getTask().getConfig().getNtp() != null) {
                        if(downloadBundle.getTask().getConfig().getNtp().isEnabled()) {
                            if (curPartnerService.getRunningState() != USP_Service.STATE_RUNNING) {
                                mConfigSettings.setConfigSettings(downloadBundle,curPartnerService.getName());
                            }
                            ensureStarted(curPartnerService.getName(),downloadBundle);
                        } else if(!downloadBundle.getTask().getConfig().getNtp().isEnabled() && curPartnerService.getRunningState() == USP_Service.STATE_RUNNING) {
                            mConfigSettings.setConfigSettings(downloadBundle,curPartnerService.getName());
                            ensureStopped(curPartnerService.getName());
                        }  else {
                            USPLogConfigurationServiceEvent.log(Log.DEBUG,"NTP - probably stopped: send config");
                            mConfigSettings.setConfigSettings(downloadBundle,curPartnerService.getName());

                        }
                    } else {
                        mConfigSettings.setConfigSettings(downloadBundle,curPartnerService.getName());
                        if(curPartnerService.getRunningState() == USP_Service.STATE_STOPPED) {
                            ensureStarted(curPartnerService.getName(), downloadBundle);
                        }
                    }
                    break;
                // Same decision table as adb, driven by the ping section, with one extra case when
                // the section is missing.
                case "ping_service":
                        //Set ping service
                        if (downloadBundle != null && downloadBundle.getTask().getConfig().getPing() != null) {
                            if (downloadBundle.getTask().getConfig().getPing().isEnabled()) {
                                if (curPartnerService.getRunningState() != USP_Service.STATE_RUNNING) {
                                    mConfigSettings.setConfigSettings(downloadBundle, curPartnerService.getName());
                                }
                                ensureStarted(curPartnerService.getName(), downloadBundle);
                            } else if (!downloadBundle.getTask().getConfig().getPing().isEnabled() && curPartnerService.getRunningState() == USP_Service.STATE_RUNNING) {
                                mConfigSettings.setConfigSettings(downloadBundle, curPartnerService.getName());
                                ensureStopped(curPartnerService.getName());
                            } else {
                                USPLogConfigurationServiceEvent.log(Log.DEBUG, "PING - probably stopped: send config");
                                mConfigSettings.setConfigSettings(downloadBundle, curPartnerService.getName());
                            }
                        } else if(MainActivity.mPingerStartedBeforeConfig) {
                            //Don't start ping service since it is already started as a part of splash activity if config has the ping settings stored
                            MainActivity.mPingerStartedBeforeConfig = false;
                        } else {
                            mConfigSettings.setConfigSettings(downloadBundle, curPartnerService.getName());
                            if (curPartnerService.getRunningState() == USP_Service.STATE_STOPPED) {
                                ensureStarted(curPartnerService.getName(), downloadBundle);
                            }
                        }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Check only if a particular service is started
     * @param serviceName check if this service is started
     * @param downloadBundle update download bundle
     */
    public void ensureStarted(String serviceName, DownloadBundle downloadBundle) {
        // A stopped service has its auto stop cleared. With a bundle config, the adb, ntp and ping
        // services return early when their own section is absent, and otherwise the config is
        // passed as the DownloadSpec. Without a config, the start depends on doStartOnUSPInit. A
        // running service only has its settings pushed.
        USP_ServiceControlInterface curPartnerService = getService(serviceName);

        if (curPartnerService.getRunningState() != USP_Service.STATE_RUNNING) {
            curPartnerService.setAutoStopAfter(0);
            if(downloadBundle != null && downloadBundle.getTask() != null && downloadBundle.getTask().getConfig() != null) {
                if(downloadBundle.getTask().getConfig().getAdb() == null && serviceName == "adb_remote_access") {
                    return;
                } else if(downloadBundle.getTask().getConfig().getNtp() == null && serviceName == "ntp_service") {
                    return;
                } else if(downloadBundle.getTask().getConfig().getPing() == null && serviceName == "ping_service") {
                    return;
                }
                startService(curPartnerService, "required on USP service start - with config", downloadBundle.getTask().getConfig());
            } else {
                if (curPartnerService.doStartOnUSPInit()) {
                    startService(curPartnerService, "required on USP service start");
                }
            }
        } else if(curPartnerService.getRunningState() == USP_Service.STATE_RUNNING) {
            mConfigSettings.setConfigSettings(downloadBundle,serviceName);
        }
    }
    public void ensureStopped(String serviceName) {
        // Stopping is skipped for a service that is already stopped, so stop is not called twice.
        if(getService(serviceName).getRunningState() == USP_Service.STATE_RUNNING) {
            stopService(serviceName);
        }
    }
    /**
     * invoke a declared method without arguments on a specific service
     * @param serviceName name of the service
     * @param functionName name of the method to invoke
     */
    public boolean execute(String serviceName, String functionName) {
        // An unknown service name yields false before any reflection is attempted.
        USP_ServiceControlInterface curPartnerService = getService(serviceName);
        if (curPartnerService == null) return false;
        Class serviceClass = curPartnerService.getClass();

        try {
            // getDeclaredMethod finds only a no-argument method declared on the service's own
            // class, not one inherited from USP_Service. Since accessibility is not changed, a
            // private method ends in IllegalAccessException. Each caught exception is printed and
            // turned into false, and true means the method ran without throwing.
            Method method = serviceClass.getDeclaredMethod(functionName);
            method.invoke(curPartnerService);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean startService(USP_ServiceControlInterface usp_service, String reason) {
        // Without params or spec the service receives start(null); for a USP_Service that applies
        // no parameter overrides and keeps its current auto stop value.
        return startService(usp_service, null, reason, null);
    }

    public boolean stopService(String serviceName) {
        USP_ServiceControlInterface usp_service = getService(serviceName);
        if(usp_service == null){
            USPLogConfigurationServiceEvent.log(Log.ERROR,"unable to stop service " + serviceName);
            return false;
        } else {
            Log.i(TAG, "stopping service: " + serviceName);
            // For a USP_Service this marks it stopped, logs the reason, cancels any auto stop
            // timer and then calls its own stop.
            usp_service.stop(TAG);
            return true;
        }
    }

    public boolean startService(USP_ServiceControlInterface usp_service, String reason, DownloadSpec downloadSpec) {
        return startService(usp_service,null,reason,downloadSpec);
    }

    /**
     * Returns true as soon as the task is queued; a failure inside the service's start is not
     * reported back to the caller.
     */
    public boolean startService(USP_ServiceControlInterface usp_service,final JSONObject params, final String reason, DownloadSpec downloadSpec) {
        if(usp_service == null) {
            Log.e(TAG, "start service called with service object = null!");
            return false;
        } else {

            // THREAD_POOL_EXECUTOR lets several services start in parallel instead of queueing
            // behind each other on AsyncTask's serial executor.
            new AsyncTask() {
                //for each service start a new AsyncTask
                @Override
                protected Object doInBackground(Object[] voids) {
                    JSONObject service_parameters = null;
                    Log.i(TAG, "start service: " + usp_service.getName() + ", reason: " + reason);
                    try {
                        // Example: params {"auto_stop_after":30,"service_parameters":{...}} sets a
                        // 30 second auto stop, and a USP_Service then posts a 30 s countdown to
                        // the main activity's UI thread when it starts. A missing key throws
                        // JSONException, which leaves the previous value in place.
                        if (params != null) {
                            usp_service.setAutoStopAfter(params.getInt("auto_stop_after"));
                        }
                    } catch (JSONException e) {
                        //do nothing
                    }
                    // Kept in its own try block so that a missing auto_stop_after does not prevent
                    // reading service_parameters.
                    try {
                        if (params != null) {
                            service_parameters = params.getJSONObject("service_parameters");
                        }
                    } catch (JSONException e) {
                        //do nothing
                    }
                    // A non-null spec takes precedence: service_parameters are then read but not
                    // passed, although auto_stop_after was already applied.
                    if(downloadSpec != null) {
                        usp_service.start(downloadSpec);
                    } else {
                        usp_service.start(service_parameters);
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        }
    }
    /**
     * start a service looked up by its name
     *
     * @return true, if the service was found and its start was scheduled
     */
    public boolean startService(String serviceName, final JSONObject params, final String reason) {
        // An unknown name is logged and returns false without scheduling anything; a found service
        // goes through the asynchronous start with no DownloadSpec.
        USP_ServiceControlInterface usp_service = getService(serviceName);
        if(usp_service == null){
            USPLogConfigurationServiceEvent.log(Log.ERROR,"unable to start service " + serviceName);
            return false;
        } else {
            return startService(usp_service, params, reason,null);
        }
    }
}
