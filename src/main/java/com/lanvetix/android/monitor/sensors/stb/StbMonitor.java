/*
 * Broadcast receiver for set-top-box system events. Boot completion is logged, and HDMI plug
 * changes are logged and also resume or suspend the framework state. Time, date and time zone
 * changes are only written to logcat. Each action is tested separately, and one intent matches at
 * most one branch.
 */
package com.lanvetix.android.monitor.sensors.stb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogHDMIEvent;
import com.lanvetix.android.logger.events.USPLogSTBBoot;
import com.lanvetix.cw.usp.USPFramework;

public class StbMonitor extends BroadcastReceiver {
    final static String TAG = "StbMonitor";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            USPLogSTBBoot.log();
        }

        if (intent.getAction().equals("android.intent.action.HDMI_PLUGGED")) {
            // A missing "state" extra counts as unplugged, so such a broadcast suspends the
            // framework.
            boolean isPlugged = intent.getBooleanExtra("state", false);
            USPLogHDMIEvent.log(isPlugged);
            if (isPlugged) {
                // HDMI connected: resume
                USPFramework.singleton().getState().resume(TAG);
            } else {
                // HDMI disconnected: suspend
                USPFramework.singleton().getState().suspend(TAG);
            }
        }

        if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            Log.i(TAG, Intent.ACTION_TIMEZONE_CHANGED);
        }
        if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
            Log.i(TAG, Intent.ACTION_TIME_CHANGED);
        }
        if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
            Log.i(TAG, Intent.ACTION_DATE_CHANGED);
        }
    }
}
