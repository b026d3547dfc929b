/*
 * Single shared receiver that tracks whether a data network is available and tells registered
 * listeners. get() creates it lazily, caches the connectivity and Wi-Fi system services and
 * registers it for connectivity and Wi-Fi broadcasts. onReceive routes each action to a handler.
 * Connectivity changes re-query availability, log the active network and notify all listeners,
 * while Wi-Fi state, network state and signal changes are only logged. New listeners are told the
 * current state as soon as they are added.
 */
package com.lanvetix.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogActiveNetworkInfo;
import com.lanvetix.android.logger.events.USPLogWifiStateEvent;
import com.lanvetix.cw.application.App;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG       = "NetworkReceiver";
    private static       NetworkReceiver instance;

    private static WifiManager wifiManager;
    private static ConnectivityManager connectivityManager;

    /**
     * Copy-on-write list, so iteration runs over a snapshot and a listener may remove itself, for
     * example by finishing, while being notified.
     */
    protected CopyOnWriteArrayList<ActiveNetworkStateListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Null means not evaluated yet or reset; isNetworkAvailable treats null as false.
     */
    protected Boolean mConnected;
    /**
     * Set to null by resetState; isDeviceOnline reports false while it is null.
     */
    protected Boolean mOnline;

    /**
     * Assigned only by the connectivity handler, so it stays null until the first connectivity
     * broadcast. It is the value onNetworkAvailable receives.
     */
    private Network activeNetwork;


    /**
     * Synchronized so that concurrent first calls share one registered instance. The system
     * services are cached in static fields first because the handlers read them.
     */
    public static synchronized NetworkReceiver get() {
        if (instance == null) {

            if (App.getContext() != null) {
                connectivityManager = (ConnectivityManager)App.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                wifiManager = (WifiManager)App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            instance = new NetworkReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
            intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

            App.getContext().registerReceiver(instance, intentFilter);
        }
        return instance;
    }

    public NetworkReceiver() {
        // Evaluates availability at construction, so the first listener added gets a real state
        // rather than the null default.
        reevaluateConnectionAvailability();
    }

    /**
     * Tells listener if network available or unavailable depending mConnected value
     *
     * @param listener ActiveNetworkStateListener
     */
    private void notifyActiveNetworkState(ActiveNetworkStateListener listener) {
        if (listener == null) return;
        Boolean connected = isNetworkAvailable();
        Log.d(TAG, "Notify " + listener + " network connected: " + connected);
        if (connected) {
            listener.onNetworkAvailable(activeNetwork);
        } else {
            listener.onNetworkUnavailable();
        }
    }

    private void notifyListeners() {
        // Serializes notification passes against each other.
        synchronized (mListeners) {
            for (ActiveNetworkStateListener l : mListeners) {
                notifyActiveNetworkState(l);
            }
        }
    }

    /**
     * Re-evaluates connectivity, logs the active network and notifies listeners
     *
     * @param context
     * @param intent
     */
    private void process_ConnectivityManager_CONNECTIVITY_ACTION(Context context, Intent intent) {
        // Availability is refreshed before listeners are notified so they see the new value.
        reevaluateConnectionAvailability();

        if (connectivityManager != null) {
            // If the connectivity service was never obtained, the previous network is kept.
            activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                Log.w(TAG, "NO active network!");
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkInfo != null) {
                    USPLogActiveNetworkInfo.log(networkInfo, networkCapabilities);
                } else {
                    Log.w(TAG, "Active network null on request!");
                }
            }
        }

        notifyListeners();
    }


    /**
     * Method is called when network state has changed like disconnected for example
     *
     * @param context
     * @param intent
     */
    private void process_WifiManager_NETWORK_STATE_CHANGED_ACTION(Context context, Intent intent) {
        // The extra carries the Wi-Fi NetworkInfo as of the broadcast and is logged without
        // querying the connectivity service.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        USPLogActiveNetworkInfo.log(networkInfo);

    }

    private void process_WifiManager_RSSI_CHANGED_ACTION(Context context, Intent intent) {
        // Logs the current connection info, with no state names, each time signal strength
        // changes.
        USPLogWifiStateEvent.log(wifiManager.getConnectionInfo());
    }

    private void process_WifiManager_WIFI_STATE_CHANGED_ACTION(Context context, Intent intent) {
        int currentWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        String state = getWifiStateByName(currentWifiState);
        String prev_state = getWifiStateByName(intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        USPLogWifiStateEvent.log(wifiManager.getConnectionInfo(), state, prev_state);

        // Every recognised state just breaks; only a value outside the five Wi-Fi state constants
        // is reported as an error, after being logged as "[invalid state]".
        switch (currentWifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_ENABLED:
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_UNKNOWN:
                break;
            default:
                Log.e(TAG, "WIFI_STATE_CHANGED_ACTION invalid state");
        }

    }

    /**
     * Listen connection to WIFI networks changes
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts count only when delivered with a context of the App, on which the receiver
        // is registered.
        if (!(context.getApplicationContext() instanceof App)) return;
        // Broadcasts without extras are ignored entirely, including connectivity changes.
        if (intent == null || intent.getExtras() == null) return;
        Log.i(TAG, "intent: " + intent.toString());

        // Four actions have handlers; scan result and network id changes, though registered in
        // get(), fall to the default branch and are only written to logcat.
        switch (intent.getAction()) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                process_ConnectivityManager_CONNECTIVITY_ACTION(context, intent);
                break;

            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                process_WifiManager_WIFI_STATE_CHANGED_ACTION(context, intent);
                break;

            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                process_WifiManager_NETWORK_STATE_CHANGED_ACTION(context, intent);
                break;

            case WifiManager.RSSI_CHANGED_ACTION:
                process_WifiManager_RSSI_CHANGED_ACTION(context, intent);
                break;

            default:
                Log.d(TAG, "action: " + intent.getAction());
                break;
        }
    }

    public void addListener(ActiveNetworkStateListener listener) {
        // Duplicates are refused with a warning, so a listener is called at most once per
        // notification pass.
        if (mListeners.contains(listener)) {
            Log.w(TAG, "Adding same listener twice! Skipping...");
            return;
        }
        Log.v(TAG, "addListener: " + listener);
        mListeners.add(listener);
        // Reports the current state immediately, so callers must be ready for a callback from
        // inside addListener.
        notifyActiveNetworkState(listener);
    }

    public void externalNotifyThatDeviceIsOnline(boolean online) {
        if (mOnline != null) {
        }
    }

    public boolean isDeviceOnline() {
        return mOnline == null ? false : mOnline;
    }

    /**
     * Check is network available
     *
     * @return true if network available
     */
    public boolean isNetworkAvailable() {
        return mConnected == null ? false : mConnected;
    }

    /**
     * Re-queries availability rather than trusting the cached value, and updates the cache used by
     * notifications.
     */
    public boolean isNetworkAvailableReevaluateHard() {
        reevaluateConnectionAvailability();
        return isNetworkAvailable();
    }

    public void removeListener(ActiveNetworkStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * After a reset, isNetworkAvailable and isDeviceOnline return false until availability is
     * re-evaluated by a connectivity broadcast or a hard check.
     */
    public void resetState() {
        Log.i(TAG, "resetState()");
        mConnected = null;
        mOnline = null;
    }

    /**
     * Checks are we connected on available data network
     *
     * @return is some data connection available
     */
    private boolean reevaluateConnectionAvailability() {
        // The result is cached for isNetworkAvailable and for the listener notifications.
        mConnected = NetworkUtility.isOnline(App.getContext());

        return mConnected;
    }

    /**
     * For example, WIFI_STATE_ENABLED maps to "enabled", and any value outside the five Wi-Fi
     * state constants maps to "[invalid state]".
     */
    public String getWifiStateByName(int state) {
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING:
                return "disabling";
            case WifiManager.WIFI_STATE_DISABLED:
                return "disabled";
            case WifiManager.WIFI_STATE_ENABLING:
                return "enabling";
            case WifiManager.WIFI_STATE_ENABLED:
                return "enabled";
            case WifiManager.WIFI_STATE_UNKNOWN:
                return "unknown state";
            default:
                return "[invalid state]";
        }
    }

    /**
     * Receives changes of the active network availability
     */
    public interface ActiveNetworkStateListener {
        /**
         * Receives the network seen by the last connectivity broadcast, which is null before the
         * first one.
         */
        void onNetworkAvailable(Network network);

        void onNetworkUnavailable();
    }


}
