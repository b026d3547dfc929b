/*
 * Logs a single ping reply for the sensor's target, marking either a timeout or the round-trip
 * time, and leaves the choice of level to logWhenAboveLimit with fixed thresholds.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.usp.services.sensors.ping.PingSensor;

public class USPLogICMPResponseEvent {

    private static final String TAG = "USP_PingMonitor";

    /**
     * Thresholds passed to logWhenAboveLimit; RTT_INFO equals the timeout value the sensor
     * reports.
     */
    private static final int RTT_INFO = Integer.MAX_VALUE;
    private static final int RTT_WARN = 100;
    private static final int RTT_ERROR = 500;

    public static void log(PingSensor sensor) {

        double res = sensor.getIcmp_rtt();
        // the sensor reports a timeout as Integer.MAX_VALUE
        boolean timeout = (res == Integer.MAX_VALUE);
        // String.valueOf on a double keeps a decimal part, e.g. 42 prints as 42.0.
        String res_str = (timeout ? "timeout" : String.valueOf(res));
        String msg = String.format("ping %s: rtt=(%s)",
                sensor.getmTarget().getmIP(), res_str);

        USPLog r = USPLog.getInstance(TAG, "icmp", null)
                .add("ip", sensor.getmTarget().getmIP());
        // A timeout carries a timeout flag instead of an rtt field, so the timeout value is never
        // stored as an rtt.
        if (timeout) r.add("timeout", true);
        else r.add("rtt", res);

        USPLog log = USPLog.getInstance(TAG, "network", msg).add(r);
        log.logWhenAboveLimit(sensor.getIcmp_rtt(), RTT_INFO, RTT_WARN, RTT_ERROR);
    }
}
