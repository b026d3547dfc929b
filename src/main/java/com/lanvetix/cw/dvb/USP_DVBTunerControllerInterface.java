/*
 * Declares access to the scan configuration and asynchronous scan start and stop.
 */
package com.lanvetix.cw.dvb;

public interface USP_DVBTunerControllerInterface {
    String getScanConfig();
    void setScanConfig(int freq, int qam, int symbolrate);
    int startScan();
    int stopScan();
}
