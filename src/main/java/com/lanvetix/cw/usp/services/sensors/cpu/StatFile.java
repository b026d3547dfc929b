/*
 * Collects the values parsed from one /proc/stat read: the Cpu entries, interrupt and softirq
 * counts, context switches, boot time and process counters. CpuUtils fills it by appending to the
 * lists the getters return and by calling the scalar setters.
 */
package com.lanvetix.cw.usp.services.sensors.cpu;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatFile {
    private List<Cpu> cpus = null;
    private long ctxt = 0;
    private Date btime = null;
    private long processes = 0;
    private long procs_running = 0;
    private long procs_blocked = 0;
    private List<Long> softirq = null;
    private List<Long> interruptions = null;

    /**
     * Starts with empty lists so the parser can append without null checks, and with btime set to
     * the moment of construction, which stays if the input has no btime line.
     */
    public StatFile() {
        this.cpus = new ArrayList<>();
        this.ctxt = 0;
        this.btime = new Date();
        this.processes = 0;
        this.procs_running = 0;
        this.procs_blocked = 0;
        this.softirq = new ArrayList<>();
        this.interruptions = new ArrayList<>();
    }

    public Date getBtime() {
        return btime;
    }

    public List<Cpu> getCpus() {
        return cpus;
    }

    public long getCtxt() {
        return ctxt;
    }

    public List<Long> getInterruptions() {
        return interruptions;
    }

    public long getProcesses() {
        return processes;
    }

    public long getProcs_blocked() {
        return procs_blocked;
    }

    public long getProcs_running() {
        return procs_running;
    }

    public List<Long> getSoftirq() {
        return softirq;
    }

    public void setBtime(Date btime) {
        this.btime = btime;
    }

    /**
     * Replaces the list object itself, so a list taken earlier from getCpus no longer belongs to
     * this StatFile.
     */
    public void setCpus(List<Cpu> cpus) {
        this.cpus = cpus;
    }

    public void setCtxt(long ctxt) {
        this.ctxt = ctxt;
    }

    public void setInterruptions(List<Long> interruptions) {
        this.interruptions = interruptions;
    }

    public void setProcesses(long processes) {
        this.processes = processes;
    }

    public void setProcs_blocked(long procs_blocked) {
        this.procs_blocked = procs_blocked;
    }

    public void setProcs_running(long procs_running) {
        this.procs_running = procs_running;
    }

    public void setSoftirq(List<Long> softirq) {
        this.softirq = softirq;
    }
}
