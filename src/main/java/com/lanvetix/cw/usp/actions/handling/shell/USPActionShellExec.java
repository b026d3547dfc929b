package com.lanvetix.cw.usp.actions.handling.shell;

import android.util.Log;

import com.lanvetix.android.logger.events.USPLogShellExec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs a shell command of the box (reboot, su, service ...) by its plain name, as found on PATH.
 */
public class USPActionShellExec {
    private static final String TAG = "USPActionShellExec";

    /**
     * When waitForResult is set, waits for the command and logs its output and exit code, which
     * it returns; otherwise it returns at once with -1 and logs the start.
     */
    public int execute(String command, boolean waitForResult) {
        try {
            Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
            if (!waitForResult) {
                USPLogShellExec.log("", command, "", -1);
                return -1;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            int resultCode = process.waitFor();
            USPLogShellExec.log(output.toString().trim(), command, "", resultCode);
            return resultCode;
        } catch (Exception e) {
            Log.e(TAG, "Cannot run '" + command + "': " + e.getMessage());
            return -1;
        }
    }
}
