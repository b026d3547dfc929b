/*
 * Screen shown while the device has no network. On each resume it shows an alert and a toast if
 * the device is offline, and it closes itself once the shared NetworkReceiver reports a network.
 * It registers as a listener in onCreate and unregisters in onDestroy, so callbacks arrive only
 * during the activity's lifetime.
 */
package com.lanvetix.android.network;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Network;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lanvetix.cw.R;

public class NetworkActivity extends AppCompatActivity implements NetworkReceiver.ActiveNetworkStateListener {
    private static final String TAG = "NetworkActivity";
    AlertDialog mAlertDialog;
    private Context mContext;
    private NetworkReceiver mNetworkReceiver;

    private void displayAlert() {
        // The dialog is raised as a system alert window only when that permission is granted,
        // otherwise as an ordinary application window.
        int windowType = ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getString(R.string.network_dialog_title));
        builder.setMessage(getString(R.string.network_dialog_message));

        builder.setCancelable(false);
        // The button has no action of its own; pressing it just closes the dialog, which cannot be
        // dismissed with back or an outside touch.
        builder.setPositiveButton(getString(R.string.network_dialog_button_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        mAlertDialog = builder.create();
        // The window type has to be set before show() for it to take effect.
        mAlertDialog.getWindow().setType(windowType);
        mAlertDialog.show();
        Toast.makeText(getApplicationContext(),
                getString(R.string.network_dialog_message), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);
        Log.d(TAG, "onCreate");
        mContext = this;

        mNetworkReceiver = NetworkReceiver.get();
        // addListener reports the current state right away, so if the network is already up,
        // onNetworkAvailable runs here and the activity finishes during creation.
        mNetworkReceiver.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mNetworkReceiver.removeListener(this);

        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onNetworkAvailable(Network network) {
        Log.d(TAG, "onNetworkAvailable");
        // Read once into a local so the check and the dismiss act on the same dialog; it is null
        // if no alert has been shown yet.
        Dialog alertDialog = mAlertDialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        finish();
    }

    @Override
    public void onNetworkUnavailable() {
        Log.d(TAG, "onNetworkUnavailable");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (!NetworkUtility.isOnline(this)) {
            displayAlert();
        }
    }
}
