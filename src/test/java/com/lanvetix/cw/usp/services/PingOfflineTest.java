package com.lanvetix.cw.usp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PingOfflineTest {

    /**
     * A local address that answers pings until it is taken away; its route to lo then drops them
     * unanswered. `ip` needs root, as CI runs.
     */
    private static int ip(String object, String action) throws Exception {
        return run("ip", object, action, "198.18.0.7/32", "dev", "lo");
    }

    private static int run(String... command) throws Exception {
        return new ProcessBuilder(command).start().waitFor();
    }

    @Test
    public void theMonitorGoesOfflineWhenItsTargetStopsAnswering() throws Exception {
        assertEquals(0, ip("route", "add"));
        assertEquals(0, ip("addr", "add"));
        // A subnet on a veth pair whose unused address the kernel answers with ICMP errors.
        assertEquals(0, run("ip", "link", "add", "cwa", "type", "veth", "peer", "name", "cwb"));
        assertEquals(0, run("sh", "-c", "ip addr add 198.18.2.1/24 dev cwa && ip link set cwa up && ip link set cwb up"));
        try {
            // With the network activity on, only the monitor tells the page of the network.
            Launcher launcher = new Launcher("{\"network\":{\"network_activity\":true},\"services\":{\"ping\":{\"enabled\":true,"
                    + "\"gateway\":false,\"dns\":false,\"targets\":[{\"name\":\"lost\",\"type\":\"general\",\"ip\":\"198.18.0.7\"},"
                    + "{\"name\":\"unreachable\",\"type\":\"general\",\"ip\":\"198.18.2.2\"}]},"
                    + "\"ntp\":{\"enabled\":true,\"use_ntp\":true,\"server\":\"127.0.0.1\",\"timeout\":2000},\"adb\":{\"enabled\":false}}}").launch();
            assertTrue(AndroidHost.runUntil(() -> "javascript: window.crossWalkNetworkAvailable()".equals(launcher.lastLoadedUrl()), 30000));
            ip("addr", "del");
            assertTrue(AndroidHost.runUntil(() -> "javascript: window.crossWalkNetworkUnavailable()".equals(launcher.lastLoadedUrl()), 80000));
            // Its summary carries "+N errors" before the loss.
            assertTrue(AndroidHost.runUntil(() -> ShadowLog.getLogsForTag("USP_PingMonitor").stream().anyMatch(item ->
                    item.msg.contains("198.18.2.2: transmitted=(5) received=(0) lost=(100%)")), 30000));
        } finally {
            run("ip", "link", "del", "cwa");
            ip("addr", "del");
            ip("route", "del");
        }
    }
}
