/*
 * Logs ping packet-loss figures from a PingSensor as one info network entry whose message repeats
 * the numbers and whose nested icmp child holds them as fields.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.usp.services.sensors.ping.PingSensor;

public class USPLogICMPPacketLossEvent {
    private static final String TAG = "USP_PingMonitor";
    public static void log(PingSensor sensor) {
        USPLog logLoss = USPLog.getInstance(TAG, "icmp", null)
                .add("ip", sensor.getmTarget().getmIP())
                .add("packets_transmitted", sensor.getPackets_sent())
                .add("packets_received", sensor.getResponses_received())
                .add("packet_loss_percent", sensor.getPacket_loss_percentage());

        // %d requires integer values from the sensor getters and %% prints a literal percent sign,
        // e.g. 10 sent, 9 received and a loss of 10 give "lost=(10%)".
        USPLog log = USPLog.getInstance(TAG, "network", String.format("ping loss stats for %s: transmitted=(%d) received=(%d) lost=(%d%%)",
                        sensor.getmTarget().getmIP(), sensor.getPackets_sent(),
                        sensor.getResponses_received(), sensor.getPacket_loss_percentage()))
                .add(logLoss);
        log.i();
    }

}
