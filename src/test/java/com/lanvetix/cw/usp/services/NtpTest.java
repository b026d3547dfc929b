/*
 * Runs an SNTP server on port 123 and launches with NTP enabled for the local address. It then
 * pushes three configurations through the service manager: use_ntp off stops the client thread,
 * use_ntp on again restarts syncing, and enabled false stops ntp_service. The second test checks
 * that USPNTPClient alternates between its primary server and the fallback from the NTP_SERVER
 * global setting, and that it starts on the fallback when the primary is empty.
 */
package com.lanvetix.cw.usp.services;

import static com.lanvetix.cw.launcher.Launcher.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.Launcher;
import com.lanvetix.cw.usp.config.data.JSONConfigurationParser;
import com.lanvetix.cw.usp.services.sensors.ntp.USPNTPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;
import stubs.SntpServer;

@RunWith(RobolectricTestRunner.class)
public class NtpTest {


    @Test
    public void ntpSyncsWithTheConfiguredServerAndStopsWhenTheConfigurationTurnsItOff() throws Exception {
        // The launcher's SNTP client always asks port 123.
        SntpServer sntp = new SntpServer(123);
        try {
            Launcher launcher = new Launcher("{\"services\":{\"ntp\":{\"enabled\":true,\"use_ntp\":true,\"server\":\"127.0.0.1\",\"timeout\":2000}}}").launch();
            assertTrue(AndroidHost.runUntil(() -> logged("USPNTPClient", "Attempt setting GMT time"), 30000));
            // The server records the address of each client that queried it.
            assertTrue(sntp.clients.contains("127.0.0.1"));

            // With use_ntp turned off the service stays on but stops syncing; turned on, it syncs again.
            USP_ServiceManager.singleton().ensureServicesStarted(JSONConfigurationParser.JSONParser(
                    "{\"configuration\":{\"services\":{\"ntp\":{\"enabled\":true,\"use_ntp\":false,\"server\":\"127.0.0.1\"}}}}"));
            assertTrue(AndroidHost.runUntil(() -> logged("USPNTPClient", "Stop thread"), 10000));
            // The log is cleared so that the next wait needs a fresh sync attempt.
            ShadowLog.clear();
            USP_ServiceManager.singleton().ensureServicesStarted(JSONConfigurationParser.JSONParser(
                    "{\"configuration\":{\"services\":{\"ntp\":{\"enabled\":true,\"use_ntp\":true,\"server\":\"127.0.0.1\"}}}}"));
            assertTrue(AndroidHost.runUntil(() -> logged("USPNTPClient", "Attempt setting GMT time"), 30000));

            USP_ServiceManager.singleton().ensureServicesStarted(JSONConfigurationParser.JSONParser(
                    "{\"configuration\":{\"services\":{\"ntp\":{\"enabled\":false,\"use_ntp\":true,\"server\":\"127.0.0.1\"}}}}"));
            // This is checked without waiting, so the manager must log the stop before
            // ensureServicesStarted returns.
            assertTrue(logged("USP_ServiceManager", "stopping service: ntp_service"));
            assertTrue(AndroidHost.runUntil(() -> logged("USPNTPClient", "Stop thread"), 10000));
        } finally {
            // The server is stopped in finally so that port 123 is freed even if an assertion
            // fails.
            sntp.stop();
        }
    }

    @Test
    public void clientAlternatesBetweenThePrimaryAndTheSystemFallbackServer() {
        // The fallback address comes from this global setting, which the client reads when it
        // switches.
        Settings.Global.putString(App.getContext().getContentResolver(), Settings.Global.NTP_SERVER, "127.0.0.2");
        USPNTPClient client = new USPNTPClient("127.0.0.1", 0);
        assertFalse(client.ismIsFallback());
        // Each switch toggles between the two servers; moving to the fallback logs its address.
        client.doSwitchToNextServer();
        assertTrue(client.ismIsFallback());
        assertTrue(logged("USPNTPClient", "Using NTP fallback IP: 127.0.0.2"));
        client.doSwitchToNextServer();
        assertFalse(client.ismIsFallback());

        // With an empty primary, the client must start on the fallback.
        USPNTPClient withoutPrimary = new USPNTPClient("", 0);
        assertTrue(withoutPrimary.ismIsFallback());
    }
}
