/*
 * Reads /proc/stat line by line into a new StatFile, sorting each line by its first token: every
 * line starting with cpu becomes a Cpu, intr and softirq lines become lists of counts, and ctxt,
 * btime, processes, procs_running and procs_blocked fill single fields. Lines with any other first
 * token are skipped. Reading ends when readLine returns null, signalled by throwing and catching
 * an EOFException, and the opened file is closed in a finally block.
 */
package com.lanvetix.cw.usp.services.sensors.cpu;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Parse /proc/stat file for
 * 1) cpu times
 * 2) interrupts
 * 3) context switches
 * 4) boot time
 * 5) process counts and softirqs
 */
public class CpuUtils {


    private static final String TAG = "CpuUtils";
    /**
     * Token positions after splitting a cpu line on single spaces; index 0 is the name.
     */
    private static final int CPU_NICE = 2;
    private static final int CPU_IDLE = 4;
    private static final int CPU_USER = 1;
    private static final int CPU_SYSTEM = 3;
    private static final int CPU_IOWAIT = 5;
    private static final int CPU_IRQ = 6;
    private static final int CPU_SOFTIRQS = 7;

    // cpu name user nice system idle iowait irq softirq
    private static Cpu parseCpuTokens(String[] cpuTokens) {
        // Needs at least eight tokens; a shorter cpu line throws ArrayIndexOutOfBoundsException
        // and a non-numeric counter NumberFormatException, and parseStatsFile catches neither.
        return new Cpu(
                cpuTokens[0]
                , Long.parseLong(cpuTokens[CPU_USER])
                , Long.parseLong(cpuTokens[CPU_NICE])
                , Long.parseLong(cpuTokens[CPU_SYSTEM])
                , Long.parseLong(cpuTokens[CPU_IDLE])
                , Long.parseLong(cpuTokens[CPU_IOWAIT])
                , Long.parseLong(cpuTokens[CPU_IRQ])
                , Long.parseLong(cpuTokens[CPU_SOFTIRQS]));

    }

    public static StatFile parseStatsFile() {

        RandomAccessFile reader;
        StatFile statFile = new StatFile();
        String line = null;
        String[] cpuStatsTokens = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // An unopenable file surfaces as an unchecked IllegalStateException rather than as an
            // empty StatFile.
            throw new IllegalStateException("Unable to access the stats");
        }
        try {
            do {
                line = reader.readLine();
                if (line == null) {
                    throw new EOFException("File end reached");
                }
                // Collapses double spaces so the aggregate line, e.g. "cpu  10 20", splits into
                // "cpu", "10", "20" with no empty token at index 1.
                line = line.replace("  ", " ");
                cpuStatsTokens = line.split(" ");
                if (cpuStatsTokens[0].startsWith("cpu")) {
                    Cpu cpu = parseCpuTokens(cpuStatsTokens);
                    statFile.getCpus().add(cpu);
                } else if (cpuStatsTokens[0].startsWith("intr")) {
                    for (int pos = 1; pos < cpuStatsTokens.length; pos++) {
                        statFile.getInterruptions().add(Long.parseLong(cpuStatsTokens[pos]));
                    }
                } else if (cpuStatsTokens[0].startsWith("ctxt")) {
                    statFile.setCtxt(Long.parseLong(cpuStatsTokens[1]));
                } else if (cpuStatsTokens[0].startsWith("btime")) {
                    // btime is in seconds since the epoch and Date takes milliseconds, hence the
                    // factor 1000.
                    statFile.setBtime(new Date(Long.parseLong(cpuStatsTokens[1]) * 1000));
                } else if (cpuStatsTokens[0].startsWith("processes")) {
                    statFile.setProcesses(Long.parseLong(cpuStatsTokens[1]));
                } else if (cpuStatsTokens[0].startsWith("procs_running")) {
                    statFile.setProcs_running(Long.parseLong(cpuStatsTokens[1]));
                } else if (cpuStatsTokens[0].startsWith("procs_blocked")) {
                    statFile.setProcs_blocked(Long.parseLong(cpuStatsTokens[1]));
                } else if (cpuStatsTokens[0].startsWith("softirq")) {
                    for (int pos = 1; pos < cpuStatsTokens.length; pos++) {
                        statFile.getSoftirq().add(Long.parseLong(cpuStatsTokens[pos]));
                    }
                }
            } while (true);

        } catch (EOFException e) {
            //End of file, exiting
        } catch (IOException e) {
            // Other read errors leave whatever was parsed so far in the returned StatFile.
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return statFile;
    }

}
