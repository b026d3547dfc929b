/*
 * Holds one CPU line of /proc/stat as built by CpuUtils: a name such as the aggregate "cpu" or a
 * per-core "cpu0", plus seven cumulative time counters in the order user, nice, system, idle,
 * iowait, irq, softirq.
 */
package com.lanvetix.cw.usp.services.sensors.cpu;

public class Cpu {
    private String name = "";
    private long cpu_user = 0;
    private long cpu_niced = 0;
    private long cpu_system = 0;
    private long cpu_idle = 0;
    private long cpu_iowait = 0;
    private long cpu_irq = 0;
    private long cpu_softirqs = 0;

    public Cpu(String name, long cpu_user, long cpu_niced, long cpu_system, long cpu_idle, long cpu_iowait, long cpu_irq, long cpu_softirqs) {
        this.name = name;
        this.cpu_user = cpu_user;
        this.cpu_niced = cpu_niced;
        this.cpu_system = cpu_system;
        this.cpu_idle = cpu_idle;
        this.cpu_iowait = cpu_iowait;
        this.cpu_irq = cpu_irq;
        this.cpu_softirqs = cpu_softirqs;
    }

    public double getAverageIdlePercentage() {
        // The division is done on long values before widening to double, so the percentage is
        // truncated: idle 333 of a total 1000 gives 33.0; if all seven counters are 0 it throws
        // ArithmeticException.
        return (100 * (this.cpu_idle)) / (this.cpu_user + this.cpu_niced + this.cpu_system + this.cpu_idle + this.cpu_iowait + this.cpu_irq + this.cpu_softirqs);
    }

    public long getCpuIdle() {
        return cpu_idle;
    }

    public long getCpuIowait() {
        return cpu_iowait;
    }

    public long getCpuIrq() {
        return cpu_irq;
    }

    public long getCpuNiced() {
        return cpu_niced;
    }

    public long getCpuSoftirqs() {
        return cpu_softirqs;
    }

    public long getCpuSystem() {
        return cpu_system;
    }

    public long getCpuUser() {
        return cpu_user;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {

        // Emits the name and counters in constructor order, each followed by a space, e.g. "cpu0
        // 10 0 5 85 0 0 0 ".
        String out = "";
        out += this.name + " ";
        out += this.cpu_user + " ";
        out += this.cpu_niced + " ";
        out += this.cpu_system + " ";
        out += this.cpu_idle + " ";
        out += this.cpu_iowait + " ";
        out += this.cpu_irq + " ";
        out += this.cpu_softirqs + " ";

        return out;
    }
}
