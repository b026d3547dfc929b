/*
 * Logs ping round-trip statistics (min, avg, max, mdev) for the sensor's target as an info network
 * entry that nests an icmp child carrying the same values as fields.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.usp.services.sensors.ping.PingSensor;

public class USPLogICMPRTTStatsEvent {
    private static final String TAG = "USP_PingMonitor";
    public static void log(PingSensor sensor) {
        USPLog logStats = USPLog.getInstance(TAG, "icmp", null)
                .add("ip", sensor.getmTarget().getmIP())
                .add("rtt_min", sensor.getRtt_stats_min())
                .add("rtt_avg", sensor.getRtt_stats_avg())
                .add("rtt_max", sensor.getRtt_stats_max())
                .add("rtt_mdev", sensor.getRtt_stats_mdev());


        // %.2f requires floating values and rounds to two decimals, e.g. an average of 12.3456
        // prints as avg(12.35) while the nested field keeps the full value.
        USPLog log = USPLog.getInstance(TAG, "network", String.format("ping rtt stats for %s: min(%.2f),avg(%.2f)," +
                                "max(%.2f),mdev(%.2f)",sensor.getmTarget().getmIP(),
                        sensor.getRtt_stats_min(),sensor.getRtt_stats_avg(),sensor.getRtt_stats_max(),
                        sensor.getRtt_stats_mdev()))
                .add(logStats);
        log.i();

    }
}
