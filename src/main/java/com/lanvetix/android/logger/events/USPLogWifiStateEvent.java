/*
 * Turns a WifiInfo snapshot, with optional state names, into a "wifi" record. That record is
 * nested inside a "network" record whose message is the WifiInfo text, and the result is sent at
 * info level.
 */
package com.lanvetix.android.logger.events;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanvetix.android.logger.USPLog;

public class USPLogWifiStateEvent {
    private static final String TAG = "USPLogWifi";

    private static final int INVALID_RSSI = -127;

    public static void log(WifiInfo wifiInfo) {
        log(wifiInfo, null, null);
    }

    public static void log(WifiInfo wifiInfo, String state, String previous_state) {
        String ssid = wifiInfo.getSSID();
        int ip = wifiInfo.getIpAddress();
        // The address int holds the first octet in its low byte, so 0x0101A8C0 prints as
        // 192.168.1.1.
        String ipAdr = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        int link_speed = wifiInfo.getLinkSpeed();
        int rssi = wifiInfo.getRssi();
        // Buckets the RSSI into five levels, 0 to 4.
        int signal_level = WifiManager.calculateSignalLevel(rssi, 5);

        USPLog log = USPLog.getInstance(
                TAG,
                "wifi",
                null);


        if (state != null)
            log.add("state", state);

        if (previous_state != null)
            log.add("previous_state", previous_state);

        // RSSI is left out when it equals the invalid sentinel, while the remaining fields are
        // always added.
        if (rssi != INVALID_RSSI)
            log.add("rssi", rssi);

        log
                .add("ssid", ssid)
                .add("link_speed", link_speed)
                .add("signal_frequency", wifiInfo.getFrequency())
                .add("signal_level", signal_level)
                .add("ip", ipAdr);

        USPLog.getInstance(
                TAG,
                "network",
                String.format("wifiInfo: %s", wifiInfo.toString())
        ).add(log)
                .i();

    }
}
