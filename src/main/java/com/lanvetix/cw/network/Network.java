/*
 * Tracks whether the device is on Wi-Fi, mobile data or offline, and reports changes to a single
 * listener. setConnectionStatusListener must come first: on its first call it records the current
 * status and registers StateChangeReceiver for connectivity broadcasts on the application context.
 * Each broadcast is handled off the main thread and mapped to a ConnectionStatus. It is passed on
 * only when it differs from the last status, which is kept in a static field shared by the whole
 * process. getConnectionStatus can also be called directly to read the active network's status at
 * any time.
 */
package com.lanvetix.cw.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.lanvetix.cw.application.App;

public class Network {

    private static String TAG = "Network";

    // Broadcast receiver tracking network connection status changes. A network that goes down
    // reports the status of the active one, which may be another network still up.
    public static class StateChangeReceiver extends ReentrantBroadcastReceiver {
        /**
         * Holds the status last reported. Null means the receiver has not been registered yet, and
         * setConnectionStatusListener relies on that.
         */
        private static ConnectionStatus lastConnectionStatus = null;
        /**
         * Only one listener is held, so a new one replaces the old.
         */
        private static ConnectionStatusListener mListener = null;

        private void handleMobileDataEvent(NetworkInfo networkInfo) {
            if (networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                // Null makes getConnectionStatus fall back to App.getContext(). The event's extra
                // info is passed on as the SSID argument for mobile events as well.
                notifyStatusChange(getConnectionStatus(null), networkInfo.getExtraInfo());
            } else {
                notifyStatusChange(ConnectionStatus.MOBILE_DATA_CONNECTION, networkInfo.getExtraInfo());
            }
        }

        private void handleWifiEvent(NetworkInfo networkInfo) {
            if (networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                notifyStatusChange(getConnectionStatus(null), networkInfo.getExtraInfo());
            } else {
                notifyStatusChange(ConnectionStatus.WIFI_CONNECTION, networkInfo.getExtraInfo());
            }
        }

        private void notifyStatusChange(ConnectionStatus networkConnectionStatus, String wifiInfoSSID) {
            // The comparison is by enum identity, so a mobile connection whose description changed
            // still counts as no change. For example, WIFI followed by WIFI reports nothing, while
            // WIFI followed by NO_CONNECTION reports once.
            if (lastConnectionStatus == networkConnectionStatus) return;
            Log.d(TAG, "Network status changed: networkConnectionStatus = " + networkConnectionStatus);
            // The listener gets the previous status first and the new one second. The field is
            // updated only after the call, so during the callback it still holds the old value.
            if (mListener != null) mListener.onStatusChanged(lastConnectionStatus, networkConnectionStatus, wifiInfoSSID);
            lastConnectionStatus = networkConnectionStatus;
        }

        @Override
        public void onReceiveAsync(Context context, Intent intent) {
            // This runs on an AsyncTask background thread, so the listener is called off the main
            // thread too.
            NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null) return;

            // Network types other than mobile and Wi-Fi are ignored.
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    handleMobileDataEvent(networkInfo);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    handleWifiEvent(networkInfo);
                    break;
            }
        }
    }

    public enum ConnectionStatus {

        WIFI_CONNECTION(0),
        MOBILE_DATA_CONNECTION(1),
        NO_CONNECTION(-1);

        private String data;
        private String desc;

        private int val;

        ConnectionStatus(int val) {
            this.val = val;
            // Builds a readable name, so WIFI_CONNECTION becomes "wifi connection".
            this.data = this.name().replaceAll("_", " ").toLowerCase();
        }

        /**
         * Stores the text on the shared constant, so it stays until the next call and is seen by
         * every holder of that constant.
         */
        public ConnectionStatus addDescription(String desc) {
            this.desc = desc;
            return this;
        }

        public String getDetailsString() {
            // With no description set, the concatenation yields for example "wifi connection
            // (null)".
            return data + " (" + desc + ")";
        }

        public String getString() {
            return data;
        }

        @Override
        public String toString() { return getDetailsString(); }
    }

    public interface ConnectionStatusListener {
        void onStatusChanged(ConnectionStatus oldNetworkConnectionStatus, ConnectionStatus newNetworkConnectionStatus, String info);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) return null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static ConnectionStatus getConnectionStatus(Context context) {
        // A null context falls back to the application context. If that is also null, the status
        // is NO_CONNECTION.
        if (context == null) context = App.getContext();
        if (context == null) return ConnectionStatus.NO_CONNECTION;

        NetworkInfo networkInfo = getActiveNetwork(context);
        if (networkInfo == null) return ConnectionStatus.NO_CONNECTION;

        // Any other active type, such as Ethernet, is reported as NO_CONNECTION.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                // The mobile constant gets its description from
                // MobileDataNetwork.getConnectionType before it is returned.
                return ConnectionStatus.MOBILE_DATA_CONNECTION.addDescription(MobileDataNetwork.getConnectionType(context).toString());
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionStatus.WIFI_CONNECTION;
        }

        return ConnectionStatus.NO_CONNECTION;
    }

    private static void initBroadcastReceiver(Context context) {
        // Seeds the status and registers the receiver once, on the application context.
        StateChangeReceiver.lastConnectionStatus = getConnectionStatus(context);
        // The context must be non-null here, because getApplicationContext is called on it.
        context.getApplicationContext().registerReceiver(new StateChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Log.d(TAG, "Broadcast receiver initialized: current connection status [" + StateChangeReceiver.lastConnectionStatus + "]");
    }

    public static void openWifiChooser(Context context) {
        // Opens the system Wi-Fi settings screen with the caller's context.
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void removeConnectionStatusListener() {
        // The receiver stays registered and keeps updating the last status; only the notification
        // stops.
        StateChangeReceiver.mListener = null;
    }

    public static void setConnectionStatusListener(Context context, ConnectionStatusListener listener) {
        // Make sure broadcast receiver has been initialized (i.e. initial connection status is known).
        if (StateChangeReceiver.lastConnectionStatus == null) {
            // This runs once per process: getConnectionStatus never returns null, so the field
            // stays set afterwards.
            initBroadcastReceiver(context);
        }

        // Replaces any earlier listener.
        StateChangeReceiver.mListener = listener;
    }
}
