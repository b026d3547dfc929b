/*
 * Queries an NTP server and, on success, sets the system clock through AlarmManager. The current
 * server alternates between a primary given to the constructor and a fallback read from Android
 * global settings, framework resources or system properties. The constructor selects the primary
 * first. A caller then repeats doRequestTime() and calls doSwitchToNextServer() after failures to
 * move to the other server.
 */
package com.lanvetix.cw.usp.services.sensors.ntp;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.SntpClient;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.lanvetix.cw.application.App;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class USPNTPClient {

    // Timeout (in milliseconds) to wait for a response.
    public static final int NTP_TIMOUT_DEFAULT = 5000;
    /**
     * Also used as the log tag of USPNTPUpdater.
     */
    public static String TAG = "USPNTPClient";
    private final String mPrimaryServer;
    private final int mPrimaryTimeout;
    Context mContext;
    private String mCurrentServer;
    private int mCurrentTimeout;
    private String mFallbackServer;
    private int mFallbackTimeout;
    /**
     * Starts true so that the constructor's call to doSwitchToNextServer() picks the primary
     * first.
     */
    private boolean mIsFallback = true;
    /**
     * Reused for every request; getNtpTime() reads the result of the last successful one.
     */
    private SntpClient mClient = new SntpClient();

    public USPNTPClient(String primaryServer, int primaryTimeout){
        mContext = App.getContext();
        mPrimaryServer = primaryServer;
        // A zero or negative timeout becomes NTP_TIMOUT_DEFAULT, 5000 ms.
        mPrimaryTimeout = (primaryTimeout > 0 ? primaryTimeout : NTP_TIMOUT_DEFAULT);
        doSwitchToNextServer();
    }

    /**
     * The server comes from Settings.Global NTP_SERVER, otherwise from the framework
     * config_ntpServer resource, which is "" when absent. The timeout comes from Settings.Global
     * NTP_TIMEOUT, otherwise from config_ntpTimeout. If the server is still empty, the ntp.address
     * and ntp.timeout system properties replace both, and the timeout then defaults to 5000 ms.
     */
    private void rereadFallbackParamsFromSystem() {
        Log.v(TAG, "rereadFallbackParamsFromSystem");
        final Resources res = mContext.getResources();
        final ContentResolver resolver = mContext.getContentResolver();
        final int defaultServerId = res.getIdentifier("config_ntpServer", "string", "android");
        final String defaultServer = defaultServerId != 0 ? res.getString(defaultServerId) : "";
        final int defaultTimeout = res.getInteger(com.android.internal.R.integer.config_ntpTimeout);
        String secureServer = Settings.Global.getString(resolver, Settings.Global.NTP_SERVER);
        mFallbackTimeout = Settings.Global.getInt(resolver, Settings.Global.NTP_TIMEOUT, defaultTimeout);
        mFallbackServer = (secureServer != null ? secureServer : defaultServer);

        // use android system properties defaults if asecured system configuration are not set
        if (mFallbackServer.isEmpty()){
            mFallbackServer = SystemProperties.get("ntp.address", "");
            mFallbackTimeout = SystemProperties.getInt("ntp.timeout", NTP_TIMOUT_DEFAULT);
        }
    }

    /**
     * 
     * @return the state whether the ntp synch was successful
     */
    public boolean doRequestTime(){
        // With no usable server it fails at once without using the network, as when neither server
        // was configured at construction.
        if (mCurrentServer == null || mCurrentServer.isEmpty()){
            Log.e(TAG, "No NTP servers configured!");
            return false;
        }

        Log.i(TAG, "Requesting NTP time to "+(mIsFallback ? "fallback" : "primary")+" IP: "+mCurrentServer+" timeout: "+mCurrentTimeout+"ms");
        boolean result;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any failure here, including a name that doesn't resolve, is caught and reported as
            // false.
            result = mClient.requestTime(InetAddress.getByName(mCurrentServer), SntpClient.STANDARD_NTP_PORT, mCurrentTimeout,
                    connectivityManager.getActiveNetwork());
        } catch (Exception e) {
            Log.e(TAG, "NTP request failed: " + e.getMessage());
            result = false;
        }
        if (result) {
            // Setting the clock can fail, for example without permission, but the result stays
            // true because the NTP query itself succeeded.
            try {
                long gmt_time = mClient.getNtpTime();
                long time_ref = mClient.getNtpTimeReference();
                String sGMTDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date(gmt_time));
                String sReferenceTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date(time_ref));
                Log.i(TAG,"Attempt setting GMT time:" + sGMTDate + " time_ref:" + sReferenceTime);
                AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
                am.setTime(gmt_time);
            } catch (SecurityException e) {
                Log.e(TAG, "Missing permission to set system time: "+ e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Unable to set system time: "+ e.getMessage());
            }
        }

        return result;
    }

    /**
     * Toggles between primary and fallback. From the fallback with a primary set, it picks the
     * primary and returns. With an empty primary, mIsFallback is already false, so the second
     * block runs and picks the fallback. From the primary, it picks the fallback after rereading
     * the system settings. If the fallback is empty, mIsFallback still becomes true while
     * mCurrentServer keeps its old value, so the next call returns to the primary.
     */
    public void doSwitchToNextServer(){
        if (mIsFallback){
            mIsFallback = false;
            if (mPrimaryServer != null && !mPrimaryServer.isEmpty()){
                mCurrentServer = mPrimaryServer;
                mCurrentTimeout = mPrimaryTimeout;
                Log.i(TAG, "Using NTP primary IP: "+mPrimaryServer);
                return;
            }else{
                Log.w(TAG, "Primary NTP is not setup!");
            }
        }
        if (!mIsFallback){
            mIsFallback = true;
            // Rereads on every switch, so changed system settings take effect without a new
            // client.
            this.rereadFallbackParamsFromSystem();
            if (mFallbackServer != null && !mFallbackServer.isEmpty()){
                mCurrentServer = mFallbackServer;
                mCurrentTimeout = mFallbackTimeout;
                Log.i(TAG, "Using NTP fallback IP: "+mFallbackServer);
                return;
            }else{
                Log.w(TAG, "Fallback NTP is not setup!");
            }
        }
    }

    public boolean ismIsFallback() { return mIsFallback; }

}
