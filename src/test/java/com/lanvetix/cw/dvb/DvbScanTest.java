/*
 * Runs DVB scanning through the bridge: reading and writing the scan configuration, and a scan
 * that reports start, progress and merge. It also runs a scan that fails, a scan stopped early,
 * and scan status broadcasts that arrive without a scan having been started. Page calls are found
 * by page, which compares each log line under the WebView tag with "javascript: window." plus the
 * call. The log is cleared before each scan so calls from an earlier one do not count. CasTest
 * reuses page for its own checks.
 */
package com.lanvetix.cw.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvetix.cw.bridge.system.USPDVBJsInterface;
import com.lanvetix.cw.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class DvbScanTest {

    /**
     * An exact match, not a substring, so looking for "crossWalkDvbScanProgress(10)" does not
     * match a logged "crossWalkDvbScanProgress(100)".
     */
    static boolean page(String call) {
        return ShadowLog.getLogsForTag("WebView").stream().anyMatch(l -> l.msg.equals("javascript: window." + call));
    }

    /**
     * Sends a dvbc.scan.status broadcast with the three extras, any of which may be null. It then
     * runs the host for 100 ms so the receiver handles it before the caller checks the log.
     */
    private static void status(String status, String progress, String error) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("dvbc.scan.status").putExtra("status", status)
                .putExtra("progress", progress).putExtra("error", error));
        AndroidHost.run(100);
    }

    @Test
    public void scansOfTheConfiguredFrequencyReportStartProgressMergeOrTheirError() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        assertTrue(launcher.awaitStarted());
        USPDVBJsInterface dvb = (USPDVBJsInterface) shadowOf(launcher.appView()).getJavascriptInterface("dvbInterface");
        assertEquals("{\"scan_frequency\":674,\"scan_qam\":256,\"scan_symbolrate\":6900}", dvb.getScanConfig());

        dvb.setScanConfig(682, 64, 6875);
        assertEquals("{\"scan_frequency\":682,\"scan_qam\":64,\"scan_symbolrate\":6875}", dvb.getScanConfig());
        ShadowLog.clear();
        assertEquals(0, dvb.startScan());
        // The merge is awaited first; once it is logged, the start and progress calls are checked
        // without waiting.
        assertTrue(AndroidHost.runUntil(() -> page("crossWalkDvbScanMerge()"), 5000));
        for (String call : new String[] {"crossWalkDvbScanStart()", "crossWalkDvbScanProgress(25)", "crossWalkDvbScanProgress(75)",
                "crossWalkDvbScanProgress(100)"}) {
            assertTrue(call, page(call));
        }
        // The setting outlives the launcher: a new controller reads it back.
        assertEquals(dvb.getScanConfig(), new DVBTunerController(launcher.activity, launcher.appView()).getScanConfig());

        dvb.setScanConfig(700, 256, 6900);
        ShadowLog.clear();
        dvb.startScan();
        // A scan at 700 reports an error naming that frequency in MHz.
        assertTrue(AndroidHost.runUntil(() -> page("crossWalkDvbScanError(\"No signal at 700 MHz\")"), 5000));

        // Stopping ends the reports.
        dvb.setScanConfig(674, 256, 6900);
        ShadowLog.clear();
        dvb.startScan();
        assertEquals(0, dvb.stopScan());
        // A merge is given 1.5 s of host time to appear after the stop, and none may be logged.
        AndroidHost.run(1500);
        assertFalse(page("crossWalkDvbScanMerge()"));

        // Statuses the input app sends unasked: no start is reported, nor progress without a value;
        // broadcasts without a type are ignored.
        status("SCAN_STARTED", null, null);
        assertFalse(page("crossWalkDvbScanStart()"));
        // A status other than the scan ones, with a progress that is not a number, reports nothing
        // either.
        status("DVBLIVE", "x", null);
        status("SCAN_FINISHED", "", "");
        // A finished status with empty progress and error still ends in progress 100 and a merge.
        assertTrue(page("crossWalkDvbScanProgress(100)"));
        assertTrue(page("crossWalkDvbScanMerge()"));
        // Broadcasts on the CAS and SMS actions with no type extra must not finish the activity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("beacon.bm.cryptoguardmenu"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("beacon.bm.sms"));
        AndroidHost.run(100);
        assertFalse(launcher.activity.isFinishing());
    }
}
