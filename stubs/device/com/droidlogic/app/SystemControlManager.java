package com.droidlogic.app;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Amlogic vendor SystemControlManager, which reads and writes sysfs nodes with
 * system rights. Here the nodes are kept in memory: a write is read back, nothing touches /sys.
 */
public class SystemControlManager {
    private final Map<String, String> mNodes = new ConcurrentHashMap<>();

    public SystemControlManager(Context context) {
    }

    /** "" for a node never written. */
    public String readSysFs(String path) {
        return mNodes.getOrDefault(path, "");
    }

    public boolean writeSysFs(String path, String value) {
        mNodes.put(path, value);
        return true;
    }
}
