package com.lanvetix.cw.bridge.system;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanvetix.cw.dvb.DVBTunerController;
import com.lanvetix.cw.dvb.USP_DVBTunerControllerInterface;
import com.lanvetix.cw.dvb.content.tif.TIF_ChannelDatabase;
import com.lanvetix.cw.dvb.content.tif.TIF_EPGDatabase;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.webapp.AppView;

import org.json.JSONObject;

/**
 * DVB Support
 */
public class USPDVBJsInterface{

    private static final String TAG = "USPDVBJsInterface";

    private Context mContext;
    private MainActivity mMainActivity;
    private AppView mAppView;

    private USP_DVBTunerControllerInterface dvb_controller;
    private TIF_ChannelDatabase dvb_channels;
    private TIF_EPGDatabase dvb_epg;

    /** Instantiate the interface and set the context. */
    public USPDVBJsInterface(Context cntxt_a, MainActivity mainActivity_a, AppView a_webView) {
		this.mContext = cntxt_a;
		this.mMainActivity = mainActivity_a;
		this.mAppView = a_webView;
		// The controller, channel database and EPG database are created once per interface and
		// kept for its lifetime.
		this.dvb_controller = new DVBTunerController(this.mMainActivity, this.mAppView);
		this.dvb_channels = new TIF_ChannelDatabase(this.mMainActivity, "", "LIVE");
		this.dvb_epg = new TIF_EPGDatabase(this.mMainActivity);
		}


    // return codes for JavaScript calls
    public static final int OK = 0;
    /**
     * Positive values report scan state and negative values report a refusal or failure.
     */
    public static final int SCAN_STARTED = 1;
    public static final int SCAN_FINISHED = 2;
    public static final int SCAN_ALREADY_STARTED = -1;
    public static final int SCAN_FAILURE = -2;

    /*
     * Get the channels from the channel database.
     *
     * */
    @JavascriptInterface
    public String getChannels()
    {
        Log.i(TAG, "getChannels");
        return this.dvb_channels.getChannels();
    }
    
    /*
     * Get the current program of a channel from the EPG database.
     *
     * */
    @JavascriptInterface
    public String getCurrentProgram(String a_channel_id) {
        Log.i(TAG, "getCurrentProgram");
        return this.dvb_epg.getCurrentProgram(a_channel_id);
    }
    /**
     * There is an overload taking a start and end time at the end of the class.
     */
    @JavascriptInterface
    public String getEPG(String channelId) {
        Log.i(TAG, "getEPG");
        return this.dvb_epg.getEPG(channelId);
    }

    /*
     * Get DVB scan config.
     *
     * */
    @JavascriptInterface
    public String getScanConfig()
    {
        Log.i(TAG, "getScanConfig");
        return this.dvb_controller.getScanConfig();
    }

    /**
     * Notify the javascript framework of an scan error.
     *
     * @param errorMessage message describing the scan error
     *
     */
    public void notify_scan_error(String errorMessage)
    {
        // The message is quoted, so quotes or line breaks in it cannot end the injected script
        // early.
        Log.d(TAG, "notify_scan_error to wekbit");
        // the message is quoted as a JavaScript string literal
        mAppView.load("javascript: window.crossWalkDvbScanError(" + JSONObject.quote(errorMessage) + ")", null);
    }

    /**
     * Notify the javascript framework of an scan merge.
     *
     */
    public void notify_scan_merge()
    {
        Log.d(TAG, "notify_scan_merge to wekbit");
        // The page must define window.crossWalkDvbScanMerge() and window.crossWalkDvbScanStart(),
        // both without arguments.
        mAppView.load("javascript: window.crossWalkDvbScanMerge()", null);
    }

    /**
     * Notify the javascript framework of an scan progress.
     *
     * @param progress progress of the scan in percent
     *
     */
    public void notify_scan_progress(int progress)
    {
        Log.d(TAG, "notify_scan_progress to wekbit: " + Integer.toString(progress) + "%");
        // Progress is an int, so it needs no quoting. For 42, the call is
        // crossWalkDvbScanProgress(42).
        mAppView.load("javascript: window.crossWalkDvbScanProgress(" + Integer.toString(progress) + ")", null);
      }

    /**
     * Notify the javascript framework of an scan start.
     *
     */
    public void notify_scan_start()
    {
		Log.d(TAG, "notify_scan_start to wekbit");
	    mAppView.load("javascript: window.crossWalkDvbScanStart()", null);
    }

    /*
     * Set DVB scan config.
     *
     * */
    @JavascriptInterface
    public void setScanConfig(int scan_frequency_a, int scan_qam_a, int scan_symbolrate_a)
    {
        Log.i(TAG, "setScanConfig");
        this.dvb_controller.setScanConfig(scan_frequency_a, scan_qam_a, scan_symbolrate_a);
    }

    /*
     * Start DVB scan.
     *
     * */
    @JavascriptInterface
    public int startScan()
    {
        Log.i(TAG, "startScan");
        return this.dvb_controller.startScan();
    }

    /*
     * Stop DVB scan.
     *
     * */
    @JavascriptInterface
    public int stopScan()
    {
        Log.i(TAG, "stopScan");
        return this.dvb_controller.stopScan();
    }

    /*
     * Get the EPG of a channel for a time range.
     *
     * */
    @JavascriptInterface
    public String getEPG(String channelId, String startTime, String endTime) {
        Log.i(TAG, "getEPG");
        // The time range is passed on as the strings received, without parsing.
        return this.dvb_epg.getEPG(channelId, startTime, endTime);
    }

} // class
