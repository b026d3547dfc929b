/*
 * Builds a separate AlertDialog whose only button, OK, starts SystemUpdateService through the
 * application context. show() displays that inner dialog as a system alert window rather than this
 * dialog itself.
 */
package com.lanvetix.cw.ota;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.lanvetix.android.ota_giec.SystemUpdateService;
import com.lanvetix.cw.R;
import com.lanvetix.cw.application.App;

public class UpdateConfirmationDialog extends AlertDialog {

    private AlertDialog alert;

    protected UpdateConfirmationDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        // The cancelable flag and the listener apply to this outer dialog only; the inner one is
        // always non-cancelable.
        super(context, cancelable, cancelListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setMessage("OTA update found!");

        // The dialog cannot be dismissed without pressing the button
        builder.setCancelable(false);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Context context = App.getContext();
                Intent intent = new Intent(context, SystemUpdateService.class);
                context.startService(intent);
            }
        });

        alert = builder.create();
    }

    @Override
    public void show() {
        // A system alert window lets the inner dialog appear from a non-activity context.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
    }
}
