package com.lanvetix.cw.usp.services.sensors;

import android.hardware.hdmi.HdmiControlManager;
import android.hardware.hdmi.HdmiHotplugEvent;

import com.lanvetix.android.logger.events.USPOnOffEvent;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.services.USP_Service;
import com.lanvetix.cw.usp.services.USP_ServiceControlInterface;

import net.lanvetix.download_manager.model.DownloadSpec;

/**
 * Turns HDMI hotplug callbacks into on/off log events under the key "connected" with source
 * "hdmi".
 */
public class USP_HDMI extends USP_Service implements USP_ServiceControlInterface,HdmiControlManager.HotplugEventListener {

    private String TAG = USP_HDMI.class.getSimpleName();


    public USP_HDMI() {
        super("hdmi_monitor", USP_HDMI.class.getSimpleName());
    }

    public void HDMIMonitor() {
        App.getContext();
    }



    @Override
    public void onReceived(HdmiHotplugEvent event) {
        // Each callback logs one event with the event's connected state; repeated identical states
        // are not collapsed.
        USPOnOffEvent.log("connected","hdmi",event.isConnected());
    }

    @Override
    protected void start() {
        this.HDMIMonitor();
    }

    @Override
    public void start(DownloadSpec downloadSpec) {

    }

    @Override
    protected void stop() {

    }
}
