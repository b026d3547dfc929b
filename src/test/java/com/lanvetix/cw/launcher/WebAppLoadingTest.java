package com.lanvetix.cw.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.R;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.USPFramework;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class WebAppLoadingTest {

    @Test
    public void loaderShowsTheErrorDialogRetriesAndSwitchesApps() throws Exception {
        AtomicBoolean up = new AtomicBoolean(false);
        StubHttpServer app = new StubHttpServer().route("/", request -> up.get()
                ? new StubHttpServer.Response(200, "text/html", "<html>tv</html>".getBytes())
                : new StubHttpServer.Response(503, "text/plain", "down".getBytes())).start();
        Launcher launcher = new Launcher("{\"webkit_app\":{\"default_url\":\"" + app.url("/tv.html")
                + "\",\"default_name\":\"TV\",\"loader_enabled\":true,\"append_device_id\":true}}").launch();
        assertTrue(launcher.awaitStarted());

        assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.network_status) != null);
        int failedChecks = app.requests.size();
        up.set(true);
        String expected = app.url("/tv.html") + "?device=" + App.getUUID();
        assertTrue(AndroidHost.runUntil(() -> expected.equals(launcher.lastLoadedUrl()), 20000));
        assertTrue(failedChecks >= 1 && app.requests.size() > failedChecks);

        USPFramework.switchWebkitApp(app.url("/other.html"), "Other");
        assertTrue(AndroidHost.runUntil(() -> launcher.lastLoadedUrl().startsWith(app.url("/other.html?device=")), 20000));
        assertEquals("Other", USPFramework.getWebkitAppName());
        assertEquals(app.url("/other.html") + "?device=" + App.getUUID(), USPFramework.getWebkitAppUrl());
    }
}
