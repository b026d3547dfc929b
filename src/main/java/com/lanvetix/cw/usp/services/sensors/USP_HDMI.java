/*
 * Registers the service as an HDMI hotplug listener when started and logs each event's connection
 * state as an on/off event. start() gets the system HdmiControlManager through the application
 * context and adds itself as listener; the platform then calls onReceived for each hotplug, which
 * logs the connected flag under the keys "connected" and "hdmi".
 */
package com.lanvetix.cw.usp.services.sensors;

import android.content.Context;
import android.hardware.hdmi.HdmiControlManager;
import android.hardware.hdmi.HdmiHotplugEvent;

import com.lanvetix.android.logger.events.USPOnOffEvent;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.services.USP_Service;
import com.lanvetix.cw.usp.services.USP_ServiceControlInterface;

import net.lanvetix.download_manager.model.DownloadSpec;

import org.json.JSONObject;

public class USP_HDMI extends USP_Service implements USP_ServiceControlInterface,HdmiControlManager.HotplugEventListener {

    private String TAG = USP_HDMI.class.getSimpleName();


    public USP_HDMI() {
        super("hdmi_monitor", USP_HDMI.class.getSimpleName());
    }

    public void HDMIMonitor() {
        HdmiControlManager hdmiControlManager = (HdmiControlManager) App.getContext().getSystemService(Context.HDMI_CONTROL_SERVICE);
        // When the HDMI control service is absent, getSystemService returns null, nothing is
        // registered and no events are logged.
        if (hdmiControlManager != null) {
            hdmiControlManager.addHotplugEventListener(this);
        }
    }



    @Override
    public void onReceived(HdmiHotplugEvent event) {
        USPOnOffEvent.log("connected","hdmi",event.isConnected());
    }

    @Override
    protected void start() {
        this.HDMIMonitor();
    }

    @Override
    public void start(DownloadSpec downloadSpec) {
        // Ignores the download spec and forwards to the inherited start(JSONObject) overload with
        // null.
        start((JSONObject) null);
    }

    @Override
    protected void stop() {

    }
}
