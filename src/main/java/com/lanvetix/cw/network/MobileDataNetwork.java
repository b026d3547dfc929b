/*
 * Classifies the active network into a mobile generation by its telephony subtype. The result is
 * UNKNOWN when there is no connectivity service or active network, when the active network is not
 * mobile, or when the subtype is not listed. Each enum constant carries the short label its
 * toString returns.
 */
package com.lanvetix.cw.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The generation of the active mobile data network.
 */
public class MobileDataNetwork {

    /**
     * Because toString gives the label, TYPE_4G prints as "4G" when it is concatenated or sent on
     * as text.
     */
    public enum ConnectionType {
        TYPE_2G("2G"), TYPE_3G("3G"), TYPE_4G("4G"), TYPE_5G("5G"), UNKNOWN("unknown");

        private final String name;

        ConnectionType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static ConnectionType getConnectionType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // Only a mobile active network is classified; with Wi-Fi or Ethernet active the answer is
        // UNKNOWN, even if a cellular radio is also up.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return ConnectionType.UNKNOWN;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return ConnectionType.TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return ConnectionType.TYPE_3G;
            // IWLAN is counted as 4G together with LTE.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return ConnectionType.TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return ConnectionType.TYPE_5G;
            // Any subtype not listed, such as NETWORK_TYPE_UNKNOWN or a constant added in a later
            // platform, falls through to UNKNOWN.
            default:
                return ConnectionType.UNKNOWN;
        }
    }
}
