/*
 * Mutable container for the parts of one task: a DownloadSpec, nine part objects from the part
 * package and a JSONObject of settings. Each getter returns the stored reference itself and each
 * setter replaces it. Changes made through a returned object, such as the JSONObject, therefore
 * show up in the task.
 */
package net.lanvetix.download_manager.model;

import net.lanvetix.download_manager.model.part.ConfigInfo;
import net.lanvetix.download_manager.model.part.FavoriteFlags;
import net.lanvetix.download_manager.model.part.LabelHolder;
import net.lanvetix.download_manager.model.part.RecordInfo;
import net.lanvetix.download_manager.model.part.RequestInfo;
import net.lanvetix.download_manager.model.part.ResponseData;
import net.lanvetix.download_manager.model.part.SessionInfo;
import net.lanvetix.download_manager.model.part.StatusInfo;
import net.lanvetix.download_manager.model.part.TaskDetails;

import org.json.JSONObject;

/**
 * No constructor sets anything, so every field is null until its setter runs, and no method here
 * checks for null.
 */
public class DownloadTask{
    /**
     * Several tasks can share one DownloadSpec, since setConfig stores the reference without
     * copying it.
     */
    private DownloadSpec config;
    private FavoriteFlags transport;
    private ResponseData headers;
    private StatusInfo destination;
    private ConfigInfo segment;
    private TaskDetails schedule;
    private RecordInfo storage;
    private SessionInfo status;
    private RequestInfo checksum;
    private LabelHolder callback;
    /**
     * The launcher settings of the configuration, handed out by USPConfig.getConfig().
     */
    private JSONObject settings;

    public JSONObject getSettings() {
        return settings;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public TaskDetails getSchedule() {
        return schedule;
    }

    public ResponseData getHeaders() {
        return headers;
    }

    public RequestInfo getChecksum() {
        return checksum;
    }

    public StatusInfo getDestination() {
        return destination;
    }

    public ConfigInfo getSegment() {
        return segment;
    }

    public SessionInfo getStatus() {
        return status;
    }

    public DownloadSpec getConfig() {
        return config;
    }

    public LabelHolder getCallback() {
        return callback;
    }

    public FavoriteFlags getTransport() {
        return transport;
    }

    public RecordInfo getStorage() {
        return storage;
    }

    public void setSchedule(TaskDetails v) {
        this.schedule = v;
    }

    public void setHeaders(ResponseData v) {
        this.headers = v;
    }

    public void setChecksum(RequestInfo v) {
        this.checksum = v;
    }

    public void setDestination(StatusInfo v) {
        this.destination = v;
    }

    public void setSegment(ConfigInfo v) {
        this.segment = v;
    }



    public void setStatus(SessionInfo status) {
        this.status = status;
    }

    public void setConfig(DownloadSpec config) {
        this.config = config;
    }

    public void setCallback(LabelHolder callback) {
        this.callback = callback;
    }

    public void setTransport(FavoriteFlags transport) {
        this.transport = transport;
    }

    public void setStorage(RecordInfo storage) {
        this.storage = storage;
    }
}
