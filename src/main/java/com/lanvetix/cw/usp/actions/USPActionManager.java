package com.lanvetix.cw.usp.actions;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogActionEvent;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.actions.handling.shell.USPActionShellExec;
import com.lanvetix.cw.usp.services.USP_ConfigurationService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the remote actions that arrive as {"type":"action","action":name,...} messages. Each
 * action is one entry point of the launcher:
 * execute_update (fetch the configuration now), set_advanced_config_url {url},
 * switch_webkit_app {url, app_name} and shell_exec {command}. Others are logged and ignored.
 */
public class USPActionManager {
    private static final String TAG = "USPActionManager";
    private static USPActionManager singleton;

    public static synchronized USPActionManager singleton() {
        if (singleton == null) {
            singleton = new USPActionManager();
        }
        return singleton;
    }

    public void handleAction(String name, JSONObject params) {
        JSONObject result = new JSONObject();
        try {
            switch (name) {
                case "execute_update":
                    USP_ConfigurationService service = USP_ConfigurationService.getInstance();
                    if (service == null) {
                        result.put("error", "configuration service not running");
                    } else {
                        service.execute_update();
                    }
                    break;
                case "set_advanced_config_url":
                    USP_ConfigurationService.setAdvancedConfigURL_Keystore(params.getString("url"));
                    break;
                case "switch_webkit_app":
                    String url = params.getString("url");
                    String appName = params.optString("app_name", null);
                    // The switch touches the web view, so it runs on the UI thread.
                    new Handler(Looper.getMainLooper()).post(() -> USPFramework.switchWebkitApp(url, appName));
                    break;
                case "shell_exec":
                    result.put("result_code", new USPActionShellExec().execute(params.getString("command"), true));
                    break;
                default:
                    Log.w(TAG, "Unknown action ignored: " + name);
                    result.put("error", "unknown action");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Action " + name + " misses a parameter: " + e.getMessage());
            try {
                result.put("error", e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        USPLogActionEvent.log(name, params, result);
    }
}
