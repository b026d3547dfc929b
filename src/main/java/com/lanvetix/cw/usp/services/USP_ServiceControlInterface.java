package com.lanvetix.cw.usp.services;

import net.lanvetix.download_manager.model.DownloadSpec;

import org.json.JSONObject;

/**
 * interface implemented by the class to be used as a USP Service
 */

public interface USP_ServiceControlInterface {

    /**
     * Services returning true are started by the manager on init and when started without a
     * config.
     */
    boolean doStartOnUSPInit();

    String getName();

    /**
     * The manager compares this with USP_Service.STATE_RUNNING and STATE_STOPPED.
     */
    int getRunningState();

    void setRunningState(int runningState);

    void setAutoStopAfter(int seconds);

    void setParameters(JSONObject params);

    void start(JSONObject params);

    void start(DownloadSpec downloadSpec);

    void stop(String reason);
}
