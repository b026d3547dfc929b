/*
 * Logs the public IP address reported by an HTTP ping sensor, but only when it differs from the
 * last one logged, so repeated pings from the same address produce one entry.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.usp.services.sensors.http.HTTPSensor;

public class USPLogHTTPResponse {

    private static final String TAG = "USP_PingMonitor";

    public static class PublicIP {
        /**
         * Last address logged, shared by all callers and empty until the first call.
         */
        private static String mOldPublicIP = "";

        public static void log(HTTPSensor sensor) {
            // Only the part before the first colon is used, and an empty value becomes "unknown".
            String[] publicIp = sensor.getmPublicIP().split(":");
            if (publicIp[0].isEmpty()) publicIp[0] = "unknown";
            // publicIp[0] is never empty here, so the first call always logs because mOldPublicIP
            // starts empty.
            if (!mOldPublicIP.equals(publicIp[0]) || mOldPublicIP.isEmpty()) {
                USPLog.getInstance(TAG, "network", "http ping response: public_ip => " + publicIp[0])
                        .add("public_ip", publicIp[0])
                        .i();
                mOldPublicIP = publicIp[0];
            }
        }
    }
}
