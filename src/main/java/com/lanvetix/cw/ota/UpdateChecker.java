/*
 * Runs a low-priority background thread that asks OTA_Client about once a day whether a system
 * update exists, then shows a countdown dialog and starts SystemUpdateService. The thread wakes
 * each minute and checks once the randomized period since the last check has passed or a recheck
 * is forced. A found update leads to a dialog on the main thread, whose buttons or countdown call
 * startUpdate. startUpdate shows a progress dialog fed by a one-second poll of the downloaded file
 * size. While a dialog is up or an update runs, two flags keep the thread idle, and a postpone
 * sets the next period to three hours.
 */
package com.lanvetix.cw.ota;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.lanvetix.android.logger.events.USPLogSensorDataEvent;
import com.lanvetix.android.ota_giec.SystemUpdateService;
import com.lanvetix.android.ota_server.OTA_Client;
import com.lanvetix.cw.R;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.USPConfig;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

public class UpdateChecker extends Thread {
    private static final String TAG = "OTA_Client";
    private static UpdateChecker mSingleton;

    private final float BASE_CHECK_FREQUENCY;
    /**
     * This is one fifth of the base period: 17,280,000 ms in production and 1000 ms in test mode.
     * The actual period varies by up to this amount either way.
     */
    private final float BASE_CHECK_FREQUENCY_RANDOMIZER_PART;
    private final float DEFAULT_POSTOPONE_CHECK_DELAY = 3 * 60 * 60 * 1000; // ms (three hours)
    /**
     * Set by the postpone button. When it is above zero, the next due check is skipped and the
     * period becomes this value, after which it is reset to 0.
     */
    private float postpone_check_delay = 0;
    private boolean doExit = false;
    private boolean forceRecheck = false;
    private final Random rnd;
    /**
     * This is the sleep of the thread loop, 60,000 ms, so checks run at least a minute apart, even
     * with the 5000 ms test period.
     */
    private final long PERIODIC_UPDATE_CHECK_FREQUENCY = 1000 * 60;

    private long mStartTime = 0;
    /**
     * Zero until the first period is scheduled. With it and mCheckPeriodLength both at zero, the
     * first loop pass checks at once.
     */
    private long mLastCheckTime = 0;
    private long mCheckPeriodLength = 0;
    private String mTimeSign;
    /**
     * Either flag makes the run loop idle. updateStarted is never reset, so no more checks run
     * after an update starts.
     */
    private boolean updateAvailableDialogShown = false;
    private boolean updateStarted = false;

    AlertDialog downloadProgress = null;
    AlertDialog postponePossibilityAlert = null;
    CountDownTimer postponePossibilitytimer = null;
    Handler  handler_download_percentage_status = new Handler(Looper.getMainLooper());
    Runnable update_download_percentage_status = new Runnable() {
        @Override
        public void run() {
            // The percentage uses long arithmetic with the multiply first, so 50,000,000 of
            // 200,000,000 bytes gives 25. A size of 0 or less leaves it at 0.
            long currentFileSize = getCurrentFileSize();
            int downloadPercentage = 0;

            if (OTA_Client.file_size > 0)
                downloadPercentage = (int) (currentFileSize * 100 / OTA_Client.file_size);

            // the downloaded size may exceed the expected size, clamp the percentage
            if (downloadPercentage > 100)
                downloadPercentage = 100;

            String percentageString = String.valueOf(downloadPercentage);
            String downloadProgressText = App.getContext().getText(R.string.upgrade_advice) + "\n\n" + App.getContext().getText(R.string.upgrade_download_progress) + " " + percentageString + "%.";
            USPLogSensorDataEvent.log(TAG, "update", "download_progress", downloadPercentage);
            UpdateChecker.this.downloadProgress.setMessage(downloadProgressText);

            // At 100 %, a good MD5 ends the polling and closes the dialog. Otherwise the
            // verification text is shown and polling goes on.
            if (downloadPercentage == 100) {
                if (OTA_Client.is_md5_ok) {
                    Log.i(TAG, String.valueOf(App.getContext().getText(R.string.upgrade_consistency_check_in_progress)));
                    UpdateChecker.this.downloadProgress.setMessage(App.getContext().getText(R.string.upgrade_consistency_check_ok));
                    UpdateChecker.this.downloadProgress.dismiss();
                    return;
                } else {
                    String verificationProgressText = String.valueOf(App.getContext().getText(R.string.upgrade_consistency_check_in_progress));
                    Log.i(TAG, verificationProgressText);
                    UpdateChecker.this.downloadProgress.setMessage(verificationProgressText);
                }
            }
            // The handler is on the main looper, so the dialog calls here run on the UI thread;
            // this repeats every second.
            handler_download_percentage_status.postDelayed(UpdateChecker.this.update_download_percentage_status, 1000);
        }
    };

    boolean isPostponable;

    public UpdateChecker() {
        // In test mode the base period is 5000 ms. Otherwise it is 86,400,000 ms.
        BASE_CHECK_FREQUENCY = USPConfig.getConfig().getOtaConfig().isTestMode() ? 5000 : 1000*60*60*24; // ms (should be one day in production)
        BASE_CHECK_FREQUENCY_RANDOMIZER_PART = BASE_CHECK_FREQUENCY / 5; // ms
        rnd = new Random(System.currentTimeMillis());
        // Postponing is offered only outside test mode.
        setPostponable(!USPConfig.getConfig().getOtaConfig().isTestMode());
    }

    /**
     * The dialogs are rebuilt on every startDialog call, so a change made with setPostponable
     * applies to the next dialog.
     */
    private void prepareDialogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(App.getContext(), R.style.DialogTheme);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(false);

        if (isPostponable) {
            builder.setPositiveButton(R.string.upgrade_start_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling first keeps onFinish from also calling startUpdate.
                    UpdateChecker.this.postponePossibilitytimer.cancel();
                    UpdateChecker.this.startUpdate();
                }
            }).setNegativeButton(R.string.upgrade_postpone_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag lets the run loop resume. mLastCheckTime was not updated
                    // when the update was found, so the next pass finds the period elapsed.
                    // Because postpone_check_delay is set, that pass skips the check and schedules
                    // the next one three hours later.
                    UpdateChecker.this.updateAvailableDialogShown = false;
                    UpdateChecker.this.postponePossibilitytimer.cancel();
                    UpdateChecker.this.postpone_check_delay = DEFAULT_POSTOPONE_CHECK_DELAY;
                    USPFramework.singleton().getState().resume(TAG);
                    Log.i(TAG, "User postponed the OTA update!");
                }
            });

            builder.setTitle(R.string.upgrade_available);
            builder.setMessage(R.string.upgrade_postpone_question);
        }
        else {
            builder.setTitle(R.string.upgrade_pending);
            builder.setMessage(R.string.upgrade_advice);
        }

        postponePossibilityAlert = builder.create();

        // A system alert window lets the dialog appear from the application context, which is not
        // an activity. A dim amount of 0 leaves the screen behind it undimmed.
        postponePossibilityAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        postponePossibilityAlert.getWindow().setDimAmount(0);
        postponePossibilityAlert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                View button = postponePossibilityAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null)
                    button.requestFocus();
                USPFramework.singleton().getState().suspend(TAG);
            }
        });

        AlertDialog.Builder downloadProgressBuilder = new AlertDialog.Builder(App.getContext(), R.style.DialogTheme);
        downloadProgressBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        downloadProgressBuilder.setTitle(R.string.do_not_switch_of_advice_warning);
        downloadProgressBuilder.setMessage("");
        downloadProgressBuilder.setCancelable(false);
        downloadProgress = downloadProgressBuilder.create();

        downloadProgress.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        downloadProgress.getWindow().setDimAmount(0);
        downloadProgress.setOnShowListener(new DialogInterface.OnShowListener()  {
            @Override
            public void onShow(DialogInterface arg0) {
                USPFramework.singleton().getState().suspend(TAG);
            }
        });

        // When postponable, the countdown is 25,000 ms with one-second ticks; otherwise it is
        // zero.
        long msInFuture = isPostponable ? 25000 : 0;
        postponePossibilitytimer = new CountDownTimer(msInFuture , 1000) {
            @Override
            public void onFinish() {
                // Disables both buttons so the user cannot act while the update starts;
                // startUpdate then dismisses the alert.
                if (postponePossibilityAlert.isShowing()) {
                    postponePossibilityAlert.setMessage(App.getContext().getText(R.string.upgrade_started));
                    postponePossibilityAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    postponePossibilityAlert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                }
                if (!updateStarted) startUpdate();
            }

            @Override
            public void onTick(long row) {
                String timeLeft = String.valueOf(row / 1000);
                postponePossibilityAlert.setMessage(App.getContext().getText(R.string.upgrade_pending_in) + " " + timeLeft + ".");
                return;
            }
        };
    }

    /**
     * The first call creates and starts the thread. If start() refuses because the update URL is empty,
     * the idle instance is still kept and returned.
     */
    public static UpdateChecker singleton() {
        if (mSingleton != null) {
            return mSingleton;
        }
        mSingleton = new UpdateChecker();
        mSingleton.start();
        return mSingleton;
    }

    private void startUpdate() {
        // Guards against a second start, for example from the button and then the countdown.
        if (updateStarted)
        {
            Log.w(TAG, "startUpdate called more than once!");
            return;
        }
        updateStarted = true;

        Log.i(TAG, "Starting OTA update...");
        this.postponePossibilityAlert.dismiss();

        // "do not switch off" dialogue
        if (ContextCompat.checkSelfPermission(App.getContext(), "android.permission.SYSTEM_ALERT_WINDOW") == PackageManager.PERMISSION_GRANTED) {
            this.downloadProgress.show();
        }
        handler_download_percentage_status.post(update_download_percentage_status);

        // actually starting the update
        Context context = App.getContext();
        Intent intent = new Intent(context, SystemUpdateService.class);
        context.startService(intent);
    }

    // MOVE to appropriate class
    public long calculateRemainingTime (long time, long elapsed) {
        // Returns the remaining time in the largest whole unit and stores the unit in mTimeSign.
        // For time 7,200,000 and elapsed 1,800,000, the remainder is 5,400,000 ms, which is 90
        // min, so it returns 1 with "h". Division truncates toward zero, so an overrun of under a
        // second returns the negative ms value, such as -500 with "ms".
        long res = time - elapsed;

        // ms to sec
        long sec = res / 1000;

        // sec to min
        long min = sec / 60;

        // min to hours
        long hours = min / 60;

        if (hours != 0) {
            mTimeSign = "h";
            return hours;
        }

        if (min != 0) {
            mTimeSign = "min";
            return min;
        }

        if (sec != 0) {
            mTimeSign = "sec";
            return sec;
        }

        mTimeSign = "ms";
        return res;
    }

    public boolean checkForUpdateAndStartDialog() {
        // Returns true only when an update exists and RECOVERY is granted. A missing permission
        // returns false, so the run loop schedules the next check as usual.
        boolean res = OTA_Client.isUpdateAvailable();
        if (res) {
            if (ContextCompat.checkSelfPermission(App.getContext(), "android.permission.RECOVERY") == PackageManager.PERMISSION_GRANTED) {
                updateAvailableDialogShown = true;
                // The run loop calls this on its own thread, so the dialog work is posted to the
                // main looper.
                if (Looper.getMainLooper().isCurrentThread()) startDialog();
                else new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startDialog();
                    }
                });
            } else {
                Log.e(TAG, "OTA update not attempted. android.permission.RECOVERY is NOT granted!");
                return false;
            }
        }
        return res;
    }

    public long getCurrentFileSize() {
        if (OTA_Client.FILE_UPDATE != null) {
            return OTA_Client.FILE_UPDATE.length();
        }
        return 0;
    }

    public boolean isForceRecheck() {
        return forceRecheck;
    }

    public void run() {
        Log.i(TAG, "Started!");
        Thread.currentThread().setName("OTA_Client");
        Thread.currentThread().setPriority(MIN_PRIORITY);
        long lastUpdateCheckTime = 0;
        do {
            // if an OTA update dialog is still visible or an update has started, just wait
            if (updateAvailableDialogShown || updateStarted) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                }
                continue;
            }

            try {
                mStartTime = Calendar.getInstance().getTimeInMillis();
                // This is the time since the last scheduled check. Before the first check it
                // equals the whole clock value, so the first pass always checks.
                lastUpdateCheckTime = mStartTime - mLastCheckTime;

                // This is used only for logging; the real decision is the comparison below.
                if (mLastCheckTime == 0 || calculateRemainingTime(mCheckPeriodLength, lastUpdateCheckTime) <= -1)
                    Log.d(TAG, "Next OTA update is now! Updating...");
                else
                    Log.d(TAG, "Next OTA update in: " + calculateRemainingTime(mCheckPeriodLength, lastUpdateCheckTime) + " " + mTimeSign);

                // The check is skipped while lastUpdateCheckTime is within the period.
                // forceRecheck is a one-shot flag that is cleared here.
                if (isForceRecheck() || lastUpdateCheckTime > mCheckPeriodLength) {
                    forceRecheck = false;

                    /*
                    If the check was postponed or no update is available, schedule the next check
                     */
                    if (postpone_check_delay > 0 || !checkForUpdateAndStartDialog()) {
                        // Reached only when no dialog was started, so after a found update
                        // mLastCheckTime stays unchanged.
                        mLastCheckTime = Calendar.getInstance().getTimeInMillis();

                        /*
                        Randomize checking frequency within +- BASE_CHECK_FREQUENCY_RANDOMIZER_PART ms
                         */
                        float checkFrequencyRandomizerDelay = BASE_CHECK_FREQUENCY_RANDOMIZER_PART * rnd.nextFloat();
                        // The sign follows the parity of the rounded delay. In production,
                        // nextFloat 0.5 gives 8,640,000, which is even, so it is negated and the
                        // period becomes 77,760,000 ms, logged as 21 h. The full range is
                        // 69,120,000 to 103,680,000 ms.
                        if (Math.round(checkFrequencyRandomizerDelay) % 2 == 0)
                            checkFrequencyRandomizerDelay = -checkFrequencyRandomizerDelay;

                        // A postpone overrides the randomized period and gives 10,800,000 ms.
                        int newCheckPeriod = Math.round((postpone_check_delay > 0 ? postpone_check_delay : BASE_CHECK_FREQUENCY + checkFrequencyRandomizerDelay));
                        Log.d(TAG, "Setting next check period: " + newCheckPeriod + " ms (" + newCheckPeriod / 1000 / 60 / 60 + " h)");

                        mCheckPeriodLength = newCheckPeriod;
                        postpone_check_delay = 0;
                    }
                }
                Thread.sleep(PERIODIC_UPDATE_CHECK_FREQUENCY);
            } catch (InterruptedException e) {
                Log.d(TAG, "OTA update checker thread was interrupted.");
                e.printStackTrace();
            }
        } while (!doExit);
        Log.i(TAG, "Exited!");
    }

    /**
     * The next loop pass, within about a minute, checks regardless of the period, unless a dialog
     * is shown or an update has started.
     */
    public void setForceRecheck(boolean forceRecheck) {
        this.forceRecheck = forceRecheck;
    }

    public void setPostponable(boolean isPostponable) {
        this.isPostponable = isPostponable;
    }

    public synchronized void start() {
        // The thread never starts when the update URL is empty.
        if (USPConfig.getConfig().getOtaConfig().getUpdateUrl().isEmpty()) {
            Log.i(TAG, "OTA update url is not set");
            return;
        }
        super.start();
    }

    public void startDialog() {
        Log.d(TAG, "OTA UI Thread called.");
        prepareDialogs();

        // Without the dialog (test mode or no overlay permission), onFinish finds the alert not
        // showing and starts the update at once.
        if (!USPConfig.getConfig().getOtaConfig().isTestMode() && ContextCompat.checkSelfPermission(App.getContext(), "android.permission.SYSTEM_ALERT_WINDOW") == PackageManager.PERMISSION_GRANTED) {
            postponePossibilityAlert.show();

            // start the countdown with a delay, unless the dialog was answered before
            handler_download_percentage_status.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Does not start the countdown if a button has already closed the dialog.
                    if (postponePossibilityAlert.isShowing()) postponePossibilitytimer.start();
                }
            }, 5000);
        } else {
            postponePossibilitytimer.onFinish();
        }

    }
}
