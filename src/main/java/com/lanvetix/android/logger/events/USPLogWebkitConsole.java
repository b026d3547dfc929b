/*
 * Filters a WebView console message against the webkit console configuration and, if the message
 * passes, logs it as a structured "console" record at a level matching the console's error level.
 * A message is dropped when the current web app name is non-empty and excluded, when the current
 * web app URL is excluded, or when its level is not enabled.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.USPConfig;

public class USPLogWebkitConsole
{
    public static final String TAG = "webkit";

    public static void log(String message, int line_number, String source_id, String error_level)
    {
        // see if the event should be logged or not
        String appName = USPFramework.getWebkitAppName();
        if (!appName.isEmpty() && USPConfig.getConfig().getWebkitConsoleConfig().getExcludedAppNames().contains(appName)) return;
        if (USPConfig.getConfig().getWebkitConsoleConfig().getExcludedAppUrls().contains(USPFramework.getWebkitAppUrl())) return;
        // A level counts as enabled only if its name followed by a pipe is found in the configured
        // levels, so "ERROR" needs "ERROR|".
        if (!USPConfig.getConfig().getWebkitConsoleConfig().getLogLevels().contains(error_level+"|")) return;

        USPLog log = USPLog.getInstance(
                TAG,
                "console",
                String.format("%s:(%s):%s",TAG,error_level,message));

        log.add("app_name", appName)
                .add("message", message)
                .add("source", source_id)
                .add("line", line_number);

        // Sends to the correct level
        if ("ERROR".equals(error_level)) {
            log.e();
        }else if ("WARNING".equals(error_level)){
            log.w();
        }else if ("LOG".equals(error_level)){
            log.i();
        }else if ("INFO".equals(error_level)){
            log.i();
        }else if ("DEBUG".equals(error_level)){
            log.d();
        }
    }
}
