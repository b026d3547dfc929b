/*
 * Reacts to screen broadcasts. Screen off logs sleep, clears wasScreenOn and resets the
 * NetworkReceiver state. Screen on logs wake, sets wasScreenOn, and restarts the "media" service
 * when the system config asks for it.
 */
package com.lanvetix.android.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvetix.android.logger.events.USPLogSTBSleep;
import com.lanvetix.android.network.NetworkReceiver;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.util.AndroidSystemService;

public class ScreenReceiver extends BroadcastReceiver {

	static final String TAG = "USPScreenReceiver";

	/**
	 * Static, so other code can read the last screen event; it starts true until a screen-off
	 * broadcast arrives.
	 */
	public static boolean wasScreenOn = true;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

		USPLogSTBSleep.log(true);
		wasScreenOn = false;

			NetworkReceiver.get().resetState();
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

			USPLogSTBSleep.log(false);
			wasScreenOn = true;

			if(USPConfig.getConfig().getSystemConfig().isRestartMediaOnScreenOn()) {
			/* Restart media service after returning from sleep */
				AndroidSystemService.restart("media");
			}
		}
	}
}
