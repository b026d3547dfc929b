package com.lanvetix.cw.util;

import android.app.AlertDialog;
import android.content.Context;

import com.lanvetix.cw.R;

/**
 * The launcher's message dialogs.
 */
public class MSDialogs {

    /**
     * Shows the message with an OK button; OK calls the listener back with the message.
     */
    public static AlertDialog MSDialogError(Context context, String message, IMSDialogs listener) {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.DialogTheme)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dlg_btn_ok, (d, which) -> {
                    if (listener != null) {
                        listener.onOkClick(message);
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
