/*
 * Launches the app with an empty configuration and waits for the ping monitor to log both its
 * packet-loss record and its round-trip record. It then checks the recorded target, that five
 * packets were sent and received, and that the last URL loaded into the web view is the
 * network-available callback.
 */
package com.lanvetix.cw.usp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.launcher.Launcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PingMonitorTest {

    /**
     * Returns the usp.network.icmp object of the first log line under the tag whose text holds the
     * fragment, or null while no line matches. A matching line that does not parse to that shape
     * fails the test at once instead of being skipped.
     */
    private static JSONObject usp(String tag, String contains) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(contains)) {
                try {
                    return new JSONObject(item.msg).getJSONObject("usp").getJSONObject("network").getJSONObject("icmp");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    @Test
    public void pingsTheConfiguredTargetLogsItsStatsAndTellsTheFrameworkItIsOnline() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        assertTrue(launcher.awaitWebApp());

        // The configuration's target is 127.0.0.1; its first reply turns the monitor online.
        assertTrue(AndroidHost.runUntil(() -> usp("USP_PingMonitor", "packet_loss_percent") != null
                && usp("USP_PingMonitor", "rtt_avg") != null, 30000));
        JSONObject loss = usp("USP_PingMonitor", "packet_loss_percent");
        assertEquals("127.0.0.1", loss.getString("ip"));
        assertEquals(5, loss.getInt("packets_transmitted"));
        assertEquals(5, loss.getInt("packets_received"));
        JSONObject rtt = usp("USP_PingMonitor", "rtt_avg");
        // The minimum round trip must be above zero and no more than the maximum. The average's
        // own value is not compared.
        assertTrue(rtt.getDouble("rtt_min") > 0 && rtt.getDouble("rtt_min") <= rtt.getDouble("rtt_max"));
        // The framework learns the network is up only through this call, so it must be the last
        // URL loaded.
        assertEquals("javascript: window.crossWalkNetworkAvailable()", launcher.lastLoadedUrl());
    }
}
