/*
 * Starts an HTTPS server on port 443 that answers /healthcheck with the caller's address, points
 * the HTTP sensor at localhost through a system property, and launches with an empty
 * configuration. The test then waits for both the request and the ping monitor's public_ip log.
 * The request's query must carry the fixed authority_instance_id value, the app's UUID and
 * extended_response=true. The server is stopped in finally so that port 443 is freed even if an
 * assertion fails.
 */
package com.lanvetix.cw.usp.services;

import static com.lanvetix.cw.launcher.Launcher.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.StubHttpServer;
import stubs.Tls;

@RunWith(RobolectricTestRunner.class)
public class HealthCheckTest {

    @Test
    public void httpSensorChecksTheConfiguredTargetOverHttps() throws Exception {
        // The sensor always asks https://<target>/healthcheck, so the stand-in takes port 443.
        StubHttpServer health = new StubHttpServer(443, Tls.serverContext()).route("/healthcheck",
                request -> StubHttpServer.Response.json("{\"ip_address\":\"" + request.remoteAddress + "\"}")).start();
        // The target is set as a system property before launch so that the sensor finds it when it
        // starts.
        System.setProperty("cw.http_targets", "localhost");
        try {
            Launcher launcher = new Launcher("{}").launch();
            assertTrue(AndroidHost.runUntil(() -> !health.requests.isEmpty()
                    && logged("USP_PingMonitor", "public_ip"), 30000));
            // Only the first request is checked, since later ones may follow while the test runs.
            String query = health.requests.get(0).query;
            assertEquals("authority_instance_id=supernova_atv_prd&uuid=" + App.getUUID() + "&extended_response=true", query);
        } finally {
            health.stop();
        }
    }
}
