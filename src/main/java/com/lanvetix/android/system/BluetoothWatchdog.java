package com.lanvetix.android.system;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.lanvetix.cw.usp.actions.handling.shell.USPActionShellExec;

/** Listen to broadcasted information about the state of bluetooth service and
 *  take recovery actions when the adapter is not enabled on startup or
 *  the bluetooth adapter is disabled during operation.
 *  The recovery actions are done by issuing shell commands to kill the
 *  bluetooth service and/or disable/enable bluetooth service via bluetooth manager
 */
public class BluetoothWatchdog extends BroadcastReceiver {
    static final String         TAG = "USPBluetoothWatchdog";
    /**
     * Ten seconds, used both as the delay before the first recovery attempt and as the interval
     * between repeated attempts.
     */
    final int                   RECOVERY_DELAY = 10*1000;

    // Define recovery method descriptions
    final String                RECOVERY_METHOD_KILL_SERVICE = "RECOVERY_METHOD_KILL_SERVICE";
    final String                RECOVERY_METHOD_DISABLE_ENABLE_SERVICE = "RECOVERY_METHOD_DISABLE_ENABLE_SERVICE";
    String                      mLastRecoveryMethodUsed = "";

    // Detection methods
    final String                DETECTION_METHOD_ADAPTER_NOT_ENABLED_ON_STARTUP = "DETECTION_METHOD_ADAPTER_NOT_ENABLED_ON_STARTUP";
    final String                DETECTION_METHOD_BLUETOOTH_ADAPTER_STATE_OFF = "DETECTION_METHOD_BLUETOOTH_ADAPTER_STATE_OFF";
    String                      mLastDetectionMethodUsed = "";

    /**
     * Set only while a recovery runnable is posted, so at most one recovery loop is scheduled. It
     * is cleared only by stopRecovery().
     */
    boolean                     mRecoveryOngoing = false;
    int                         mRecoveryAttempt = 0;
    /**
     * Starts false and changes only through broadcasts, so the runnable keeps acting until a
     * STATE_ON broadcast arrives. TURNING_ON leaves it unchanged.
     */
    boolean                     mStateOn = false;

    /**
     * Bound to the looper of the thread that constructs the receiver, so the recovery runnable
     * runs on that thread.
     */
    Handler                 handler = new Handler();
    USPActionShellExec      cmd = new USPActionShellExec();

    /**
     * Recovery starts here only when an adapter exists but is disabled. A device without an
     * adapter is logged and gets no recovery.
     */
    public BluetoothWatchdog() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                if (!adapter.isEnabled()) {
                    mLastDetectionMethodUsed = DETECTION_METHOD_ADAPTER_NOT_ENABLED_ON_STARTUP;
                    startDelayedRecovery(RECOVERY_DELAY);
                }
            } else {
                throw new Exception("Bluetooth adapter not available");
            }
        } catch (Exception e) {
            Log.e(TAG, "Enabling Bluetooth adapter error", e);
        }
    }

    /* Recovery methods
     *
     * 1. Issue shell command: su -c killall com.android.bluetooth
     * This command kills off the bluetooth service.
     *
     * 2. Issue bluetooth manager command to disable the bluetooth service
     * The command is: su -c service call bluetooth_manager 8
     * here the "8" is the disable command; "6" enables the service again.
     */

    /** Kill bluetooth service */
    private void killBluetoothService(){

        mLastRecoveryMethodUsed = RECOVERY_METHOD_KILL_SERVICE;
        Log.i(TAG, "Kill the bluetooth service");
        String cmdStr = "su -c killall com.android.bluetooth";
        cmd.execute(cmdStr, true);
    }

    /** Disable bluetooth service from the bluetooth manager */
    private void disableBluetoothService() {

        mLastRecoveryMethodUsed = RECOVERY_METHOD_DISABLE_ENABLE_SERVICE;
        Log.i(TAG, "Disable bluetooth service via manager");
        String cmdStr = "su -c service call bluetooth_manager 8";
        cmd.execute(cmdStr, true);
    }

    /** Start recovery timer/thread */
    private void startDelayedRecovery(int delayInMilliSeconds) {
        // Locked so start and stop cannot interleave. Repeated OFF or TURNING_OFF broadcasts while
        // recovery is ongoing post nothing new, but callers still overwrite the detection method
        // first.
        synchronized(this) {
            if (!mRecoveryOngoing) {
                mRecoveryOngoing = true;
                Log.i(TAG, "Start bluetooth service recovery. Detected by: " + mLastDetectionMethodUsed);
                handler.postDelayed(runnableCode, delayInMilliSeconds);
            }
        }
    }

    /** Stop recovery timer/thread */
    private void stopRecovery() {
        synchronized(this) {
            if (mRecoveryOngoing) {
                mRecoveryOngoing = false;
                // Empty means STATE_ON arrived before the runnable made any attempt, so the log
                // credits the system.
                String recoveryMethodUsed = mLastRecoveryMethodUsed.isEmpty() ? "SYSTEM" : mLastRecoveryMethodUsed;
                Log.i(TAG, "Stop bluetooth service recovery. Recovered by: " + recoveryMethodUsed);
                mLastRecoveryMethodUsed = "";
                mLastDetectionMethodUsed = "";
                mRecoveryAttempt = 0;
                // The runnable reposts itself on every run, so removing the callback is the only
                // thing that ends the loop.
                handler.removeCallbacks(runnableCode);
            }
        }
    }

    /** Track bluetooth adapter state and start recovery actions if state error occurs */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // Integer.MIN_VALUE marks a broadcast without a state extra.
            int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            if (adapterState != Integer.MIN_VALUE) {
                switch (adapterState) {
                    case BluetoothAdapter.STATE_ON:
                        mStateOn = true;
                        Log.i(TAG, "Bluetooth on");
                        stopRecovery();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i(TAG, "Bluetooth turning on");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        mStateOn = false;
                        Log.i(TAG, "Bluetooth off");
                        mLastDetectionMethodUsed = DETECTION_METHOD_BLUETOOTH_ADAPTER_STATE_OFF;
                        startDelayedRecovery(RECOVERY_DELAY);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        mStateOn = false;
                        Log.i(TAG, "Bluetooth turning off");
                        mLastDetectionMethodUsed = DETECTION_METHOD_BLUETOOTH_ADAPTER_STATE_OFF;
                        startDelayedRecovery(RECOVERY_DELAY);
                        break;
                }
            } else {
                Log.e(TAG, "Bluetooth error");
            }
        }
    }


    Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            /** Bluetooth state is not ON, do recovery actions */
            if (!mStateOn) {
                // Reset to 0 in stopRecovery(). Attempt 1 kills the service, attempt 2 disables
                // it, attempt 3 kills it again, and so on.
                mRecoveryAttempt++;
                Log.i(TAG, "Bluetooth service recovery attempt: " + mRecoveryAttempt );

                /** Alternate between the recovery methods on each attempt */
                switch (mRecoveryAttempt % 2) {
                    case 0: disableBluetoothService(); break;
                    case 1: killBluetoothService(); break;
                }

                /** Issue a bluetooth manager enable bluetooth service command */
                Log.i(TAG, "Enable bluetooth service via manager");
                // The enable command follows either method, so every attempt ends by asking the
                // manager to turn the service back on.
                String cmdStr = "su -c service call bluetooth_manager 6";
                cmd.execute(cmdStr, true);
            }

            /** Restart the repeating handler timer */
            handler.postDelayed(this, RECOVERY_DELAY);
        }
    };
}
