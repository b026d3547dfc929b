/*
 * Reports memory pressure. log() maps a ComponentCallbacks2 trim level to its constant name, reads
 * current system memory from ActivityManager, and logs both at error level when the system reports
 * low memory and at info otherwise. logFreeMemory() reports free and total memory in megabytes.
 * Both read memory through getAvailableMemory(), which relies on App.getContext() returning a
 * context.
 */
package com.lanvetix.android.logger.events;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;

import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.application.App;

public class USPLogLowMemoryEvent {

    private static final String TAG = "USPLogLowMemoryEvent";

    /**
     * Fills a fresh MemoryInfo on each call, so the figures are current at the moment of reading.
     */
    public static ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static void log(int level) {
        String levelString;
        // Cases match by value, so their order here has no effect.
        switch(level) {

            //level 10
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                levelString = "TRIM_MEMORY_RUNNING_LOW"; break;
                //level 15
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                levelString = "TRIM_MEMORY_RUNNING_CRITICAL"; break;

            //level 20
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                levelString = "TRIM_MEMORY_UI_HIDDEN"; break;

            //level 80
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                levelString = "TRIM_MEMORY_COMPLETE"; break;

            //level 40
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                levelString = "TRIM_MEMORY_BACKGROUND"; break;

            //level 5
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                levelString = "TRIM_MEMORY_RUNNING_MODERATE"; break;

            //level 60
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                levelString = "TRIM_MEMORY_MODERATE"; break;

            // Levels outside the seven listed are still logged, with the numeric level kept in
            // trim_level.
            default:
                levelString = "TRIM_MEMORY_LEVEL_UNKNOWN";
        }
        ActivityManager.MemoryInfo memoryInfo = getAvailableMemory();

        USPLog log = USPLog.getInstance(TAG, "memory",
                        String.format("lowMemory: level=%s availMem:%d lowMemory:%b",
                                levelString, memoryInfo.availMem, memoryInfo.lowMemory))
                .add("trim_level", level)
                .add("trim_level_string", levelString)
                .add("available_memory", memoryInfo.availMem)
                .add("is_low_on_memeroy", memoryInfo.lowMemory);

        // The level follows the system's lowMemory flag, not the trim level, so
        // TRIM_MEMORY_COMPLETE is logged at info when the flag is false.
        if (memoryInfo.lowMemory) {
            log.e();
        } else {
            log.i();
        }
    }

    public static void logFreeMemory() {
        /*
         * we are using a log tag that is based on "low" but we are
         * logging free memory, not low memory
         */
        String tag = TAG.replace("Low", "Free");
        ActivityManager.MemoryInfo memoryInfo = getAvailableMemory();
        // Integer division truncates to whole megabytes, e.g. 1,600,000,000 bytes gives 1525.
        long freeMb = memoryInfo.availMem / (1024 * 1024);
        long totalMb = memoryInfo.totalMem / (1024 * 1024);
        USPLog.getInstance(tag, "memory", "free " + freeMb + "M from " + totalMb + "M")
            .add("free_memory", freeMb)
            .i();
    }

}
