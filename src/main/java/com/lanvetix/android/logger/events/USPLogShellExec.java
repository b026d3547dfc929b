/*
 * Logs the result of a shell command at info level with the command and result code, adding the
 * action id and output only when each is not an empty string.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

public class USPLogShellExec {
    private static final String TAG = "USPLogShellExec";
    public static void log(String output, String command, String actionID, int resultCode) {
        String tag = "ShellAction";
        USPLog u = USPLog.getInstance(TAG, tag,
                String.format("Action Output"));
        u.add("command", command).
            add("result_code", resultCode);

        // Comparing from the literal side means a null actionID is not equal to empty, so null
        // still reaches add.
        if (!"".equals(actionID)){
            u.add("action_id", actionID);
        }

        if (!"".equals(output)){
            u.add("output", output);
        }

        u.i();
    }
}
