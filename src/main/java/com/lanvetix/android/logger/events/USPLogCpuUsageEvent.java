/*
 * Builds one info-level sensor entry from a list of per-core CPU samples and attaches a child
 * entry with each item's time breakdown. The item named cpu also supplies the average idle
 * percentage, which replaces the generic message with a readable one.
 */
package com.lanvetix.android.logger.events;

import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.usp.services.sensors.cpu.Cpu;

import java.util.List;

public class USPLogCpuUsageEvent {
    private static final String TAG = "CPUSensor";

    public static void log(List<Cpu> cpuList) {
        String message = "cpu usage data";

        USPLog uspLog = USPLog.getInstance(TAG, "sensor", message );

        for (int index = 0; index < cpuList.size(); index++) {
            Cpu core = cpuList.get(index);

            String disk_gauge = core.getName();
            // Each child takes the core's name as its title and has no message.
            USPLog uspLogCpuCore = USPLog.getInstance(TAG,disk_gauge , null);
            uspLogCpuCore.add("user",core.getCpuUser());
            uspLogCpuCore.add("idle",core.getCpuIdle());
            uspLogCpuCore.add("iowait",core.getCpuIowait());
            uspLogCpuCore.add("irq",core.getCpuIrq());
            uspLogCpuCore.add("nice", core.getCpuNiced());
            uspLogCpuCore.add("softirq",core.getCpuSoftirqs());
            uspLogCpuCore.add("system",core.getCpuSystem());
            uspLog.add(uspLogCpuCore);

            if (disk_gauge.equals("cpu") ) {
                // average idle percentage of the aggregate "cpu" entry becomes the readable message
                int avg = (int)core.getAverageIdlePercentage();
                // The cast truncates, so 87.9 becomes 87; that value is stored on the child and
                // also shown as cpu idle=(87).
                uspLogCpuCore.add("avg_idle_percentage",avg);
                uspLog.setmHumanReadableMessage(String.format("cpu idle=(%d)",avg));
            }
        }

        uspLog.i();
    }

}
