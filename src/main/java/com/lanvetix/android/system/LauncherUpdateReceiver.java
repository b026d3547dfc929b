/*
 * Handles two broadcasts from the download manager. An update request shows a non-cancelable
 * dialog whose OK button counts down and is clicked automatically after 20 seconds. Cancel records
 * a postponement in the app preferences, and after three postponements the next dialog disables
 * Cancel. Either choice is answered with an UPDATE_RESPONSE broadcast carrying a boolean "update"
 * extra. A restart request shows a buttonless, non-cancelable notice that closes itself after
 * about 20 seconds.
 */
package com.lanvetix.android.system;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Button;

import com.lanvetix.cw.R;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.usp.services.USP_ConfigurationService;

import java.util.concurrent.TimeUnit;

public class LauncherUpdateReceiver extends BroadcastReceiver {
	private String TAG = LauncherUpdateReceiver.class.getSimpleName();
	private final int AUTO_SELECT_INTERVAL = 20000;
	private final int RESTART_DIALOG_INTERVAL = 20300;
	private CountDownTimer mDialogCountdown;
	private boolean mUpdateApproved = true;
	private AlertDialog.Builder mRestartDialogBuilder;
	private AlertDialog mRestartDialog;
	private AlertDialog mUpdateDialog;

	/**
	 * Preference key counting postponements; cancelUpdate adds one and forceUpdate resets it to 0
	 * once it reaches 3.
	 */
	private String m_update_postponed_times = "update_postponed_times";


	public void storePostponedTimes() {
		int times = App.getSelf().getAppPreferences().readInteger(m_update_postponed_times, 0);
		App.getSelf().getAppPreferences().storeInteger(m_update_postponed_times, times + 1);
	}
	/**
	 * Sends a positive response and cancels the countdown, so onFinish cannot click OK a second
	 * time. On emulator builds, detected by a "generic" fingerprint or an "emulator" model, it
	 * also brings MainActivity to the front in a new task, clearing the activities above it.
	 */
	private void confirmUpdate(Context context, DialogInterface dialog, int id) {
		mDialogCountdown.cancel();
		dialog.dismiss();
		mUpdateApproved = true;
		Log.d(TAG, "---- LAUNCHER UPDATE CONFIRMED ----");
		Intent intent = new Intent("net.lanvetix.download_manager.UPDATE_RESPONSE");
		intent.putExtra("update",mUpdateApproved);
		context.sendBroadcast(intent);

		if(Build.FINGERPRINT.startsWith("generic") || Build.MODEL.startsWith("emulator")){
			Intent startMain = new Intent(context, MainActivity.class);
			startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startMain);
		}
	}

	/**
	 * Stores the postponement first, then answers with update=false and passes false to
	 * setLauncherPrompt. mUpdateApproved is then set back to true, so the next dialog
	 * auto-confirms again.
	 */
	private void cancelUpdate(Context context, DialogInterface dialog, int id) {

		storePostponedTimes();

		mDialogCountdown.cancel();
		dialog.dismiss();
		mUpdateApproved = false;
		Log.d(TAG, "xxxx LAUNCHER UPDATE CANCELED xxxx");
		Intent intent = new Intent("net.lanvetix.download_manager.UPDATE_RESPONSE");
		intent.putExtra("update",mUpdateApproved);
		context.sendBroadcast(intent);


		USP_ConfigurationService.setLauncherPrompt(mUpdateApproved);
		mUpdateApproved = true;
	}

	private void startCountdown(DialogInterface dialog) {
		mDialogCountdown.start();
	}

	/**
	 * Called after show(), so mUpdateDialog and its Cancel button exist. For example, after three
	 * cancels the counter reads 3, so the fourth request resets it to 0, disables Cancel and shows
	 * the forced message, leaving only OK or the timeout.
	 */
	public void forceUpdate() {
		int times = App.getSelf().getAppPreferences().readInteger(m_update_postponed_times, 0);
		if (times >= 3) {
			App.getSelf().getAppPreferences().storeInteger(m_update_postponed_times, 0);

			Button button = mUpdateDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			button.setEnabled(false);

			mUpdateDialog.setMessage(App.getContext().getText(R.string.dlg_message_update_forced));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("net.lanvetix.download_manager.REQUEST_UPDATE")) {
		//********* Handle prompt dialog
		mUpdateDialog =  new AlertDialog.Builder(context,R.style.DialogTheme)
				.setTitle(R.string.dlg_title_launcher_update)
				.setMessage(R.string.dlg_message_launcher_update_notification).setCancelable(false)
				.setIcon(R.drawable.logo_update_setting)
				.setPositiveButton(R.string.dlg_btn_ok, (dialog, id) -> confirmUpdate(context, dialog, id))
				.setNegativeButton(R.string.dlg_btn_cancel, (dialog, id) -> cancelUpdate(context, dialog, id))
				.create();

		//********** Countdown logic /start
		mUpdateDialog.setOnShowListener((dialogInterface -> startCountdown(dialogInterface)));
		mUpdateDialog.show();

		// The show listener set above starts this timer, so the timer has to be assigned before
		// that listener fires.
		mDialogCountdown = new CountDownTimer(AUTO_SELECT_INTERVAL,1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Shows whole seconds left, truncated: at 19,800 ms the label ends in "(19)".
				mUpdateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(App.getContext().getText(R.string.dlg_btn_ok) + " (" + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + ")");
			}

			@Override
			public void onFinish() {
				// Auto-confirms only while mUpdateApproved is true; the click runs confirmUpdate.
				if(mUpdateApproved)
					mUpdateDialog.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();

			}
		};
		//********** Countdown logic /end


		forceUpdate();
		}
		if(intent.getAction().equals("net.lanvetix.download_manager.REQUEST_RESTART_DIALOG")) {
			mRestartDialogBuilder = new AlertDialog.Builder(context,R.style.DialogTheme)
					.setTitle(R.string.dlg_title_launcher_update)
					.setMessage(R.string.dlg_message_restart_launcher).setCancelable(false)
					.setIcon(R.drawable.logo_update_setting);
			mRestartDialog = mRestartDialogBuilder.create();
			mRestartDialog.show();

			// Its only effect is closing the notice once 20,300 ms have passed. Each tick just
			// logs the seconds remaining.
			CountDownTimer mRestartCounter = new CountDownTimer(RESTART_DIALOG_INTERVAL, 1000) {
				@Override
				public void onFinish() {
					mRestartDialog.dismiss();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					Log.i(TAG, "Tick " + millisUntilFinished / 1000 + " sec before restart dialog disappears.");
				}
			};

			mRestartCounter.start();
		}
	}
}
