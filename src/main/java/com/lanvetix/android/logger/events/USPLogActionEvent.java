/*
 * Records a named action with its JSON parameters and result as one info-level USPLog entry titled
 * action, carrying name, parameters and result as separate fields.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;

import org.json.JSONObject;

public class USPLogActionEvent {
    private static final String TAG = "USPActionEvent";

    public static void log(String name, JSONObject params, JSONObject result) {
        // Both JSON objects must be non-null, because toString is called on each without a check.
        String message = String.format("%s: params:%s result:%s", name, params.toString(), result.toString());
        USPLog uspLog = USPLog.getInstance(TAG,"action", message );

        uspLog.add("name", name);
        uspLog.add("parameters",params);
        uspLog.add("result",result);

        uspLog.i();
    }
}
