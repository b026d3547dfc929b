/*
 * Turns the active network's NetworkInfo and, when given, its NetworkCapabilities into one
 * info-level USPLog entry titled network. NetworkInfo values become flat fields, with the text
 * "null" put in place of absent strings and states. Capabilities become a nested child entry that
 * is attached to the parent before the parent is emitted. The one-argument overload passes null
 * capabilities, which skips the child entry.
 */
package com.lanvetix.android.logger.events;

import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.lanvetix.android.logger.USPLog;

public class USPLogActiveNetworkInfo {
    private static final String TAG = "USPLogActiveNetworkInfo";

    public static void log(NetworkInfo networkInfo, NetworkCapabilities capabilities) {
        // networkInfo must not be null, since its getters are called below without a check; a null
        // capabilities object simply prints as "null" in this message.
        String message = String.format("ActiveNetwork=(%s) ,capabilities=(%s)", networkInfo, capabilities);

        USPLog log = USPLog.getInstance(TAG, "network", message);
        log.add("type",networkInfo.getTypeName() != null ? networkInfo.getTypeName(): "null");
        log.add("subtype",networkInfo.getSubtypeName() != null ? networkInfo.getSubtypeName(): "null");
        log.add("state",networkInfo.getState() != null ? networkInfo.getState(): "null");
        log.add("detailed_state",networkInfo.getDetailedState() != null ? networkInfo.getDetailedState(): "null");
        log.add("available",networkInfo.isAvailable());
        log.add("connected",networkInfo.isConnected());
        log.add("connected_or_connecting",networkInfo.isConnectedOrConnecting());
        log.add("failover",networkInfo.isFailover());
        log.add("roaming",networkInfo.isRoaming());
        log.add("extra_info",networkInfo.getExtraInfo() != null ? networkInfo.getExtraInfo(): "null");
        log.add("description",networkInfo.toString() != null ? networkInfo.toString(): "null");

        if (capabilities != null) {
            boolean internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            boolean notRestricted = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
            boolean trusted = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
            // This child entry has no message of its own and only carries capability flags; it
            // reaches the output through log.add(capabilitiesLog).
            USPLog capabilitiesLog = USPLog.getInstance(TAG, "capabilites", null);
            capabilitiesLog.add("internet", internet);
            capabilitiesLog.add("validated", validated);
            capabilitiesLog.add("not_restricted", notRestricted);
            capabilitiesLog.add("trusted", trusted);
            // Integer division turns Kbps into whole Mbps and truncates the remainder, so 2500
            // Kbps logs as 2 and 900 Kbps logs as 0.
            capabilitiesLog.add("downstream_bandwidth",capabilities.getLinkDownstreamBandwidthKbps()/1000);
            capabilitiesLog.add("upstream_bandwidth",capabilities.getLinkUpstreamBandwidthKbps()/1000);
            capabilitiesLog.add("description", capabilities.toString());
            log.add(capabilitiesLog);
        }

        log.i();
    }

    public static void log(NetworkInfo info) {
        log(info, null);
    }

}
