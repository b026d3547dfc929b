package com.lanvetix.cw.usp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PingOfflineTest {

    /**
     * A local address that answers pings until it is taken away; its route to lo then drops them
     * unanswered. `ip` needs root, as CI runs.
     */
    private static int ip(String object, String action) throws Exception {
        return new ProcessBuilder("ip", object, action, "198.18.0.7/32", "dev", "lo").start().waitFor();
    }

    @Test
    public void theMonitorGoesOfflineWhenItsTargetStopsAnswering() throws Exception {
        assertEquals(0, ip("route", "add"));
        assertEquals(0, ip("addr", "add"));
        try {
            // With the network activity on, only the monitor tells the page of the network.
            Launcher launcher = new Launcher("{\"network\":{\"network_activity\":true},\"services\":{\"ping\":{\"enabled\":true,"
                    + "\"gateway\":false,\"dns\":false,\"targets\":[{\"name\":\"lost\",\"type\":\"general\",\"ip\":\"198.18.0.7\"}]},"
                    + "\"ntp\":{\"enabled\":true,\"use_ntp\":true,\"server\":\"127.0.0.1\",\"timeout\":2000},\"adb\":{\"enabled\":false}}}").launch();
            assertTrue(AndroidHost.runUntil(() -> "javascript: window.crossWalkNetworkAvailable()".equals(launcher.lastLoadedUrl()), 30000));
            ip("addr", "del");
            assertTrue(AndroidHost.runUntil(() -> "javascript: window.crossWalkNetworkUnavailable()".equals(launcher.lastLoadedUrl()), 80000));
        } finally {
            ip("addr", "del");
            ip("route", "del");
        }
    }
}
