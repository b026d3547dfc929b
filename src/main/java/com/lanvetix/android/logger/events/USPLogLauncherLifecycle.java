package com.lanvetix.android.logger.events;

import android.util.Log;

import com.lanvetix.android.logger.USPLog;

public class USPLogLauncherLifecycle {
    private static final String TAG = "LauncherLifecycle";

    public static void log(String action) {
        String tag = "lifecycle";
        USPLog.getInstance(TAG, tag,
                String.format("Launcher %s", action))
                    .add("value_string", action)
                    .i();
    }

    // logs the exit reason of the app, if one is given
    public static void logExit(String appEventExitReason) {
        // A null or empty reason logs nothing.
        if (appEventExitReason != null && !appEventExitReason.isEmpty()) {
            USPLog.getInstance(TAG, "lifecycle",
                    String.format("App exiting with reason: %s", appEventExitReason))
                    .i();
        }
    }

    // section to handle arbitrary state logging
    // the methods below allow to log a state defined via a string with optional string and integer parameters
    // the log will show the string as message and the parameters as add string values with keys value_str and int_value
    // and user_loglevel value
    public static void logState(String msg, int user_loglevel) {
        logState(msg,null,user_loglevel);
    }

    public static void logState(String msg,String param1,int user_loglevel){
        logState(msg,param1,null,user_loglevel);
    }

    public static void logState(String msg,String param1,String param2,int user_loglevel){
        logState(msg,param1,param2,null,user_loglevel);
    }

    /**
     * Key naming rule: with both strings given, they become value_str_1 and value_str_2. With only
     * one given, it is value_str. For example, ("a", "b") gives value_str_1=a and value_str_2=b,
     * while (null, "b") gives value_str=b.
     */
    public static void logState(String msg,String param1,String param2,Long param3, int user_loglevel) {
        String tag = "USPState";
        USPLog u = USPLog.getInstance(tag, "lifecycle",msg);
        String value = "value_str";
        int count = 0;
        if (param1 != null) {
            if (param2 != null) { value = value + "_" + ++count; }
            u.add(value,param1);

        }
        if (param2 != null) {
            value = "value_str";
            if (++count>1) { value = value + "_" + count; }
            u.add(value,param2);
        }
        if (param3 != null){
            value = "int_value";
            u.add(value,param3);
        }
        // A level outside the five Log constants builds the entry but never emits it.
        if (user_loglevel == Log.WARN) { u.w(); }
        else if (user_loglevel == Log.ERROR) { u.e(); }
        else if (user_loglevel == Log.INFO) { u.i(); }
        else if (user_loglevel == Log.DEBUG) { u.d(); }
        else if (user_loglevel == Log.VERBOSE) { u.v(); }
    }
}
