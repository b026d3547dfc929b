package com.lanvetix.cw.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.Launcher;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.wsclients.ITestWSClient;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidHost;
import stubs.RealtimeServer;

@RunWith(RobolectricTestRunner.class)
public class RealtimeMessagingTest {

    @Test
    public void theRealtimeServerSwitchesTheWebAppAndTheClientReconnectsWithBackoff() throws Exception {
        RealtimeServer server = new RealtimeServer();
        Launcher launcher = new Launcher("{\"messaging\":{\"realtime_enabled\":true,\"realtime_url\":\"" + server.url() + "\"},"
                + "\"credentials\":{\"username\":\"box\",\"password\":\"secret\"}}").launch();
        assertTrue(launcher.awaitWebApp());
        String id = App.getUUID();
        assertTrue(AndroidHost.runUntil(() -> server.registered.containsKey(id), 10000));
        JSONObject register = server.registered.get(id);
        assertEquals("RECEIVER", register.getString("type"));
        assertEquals("box", register.getString("username"));
        assertEquals("secret", register.getString("password"));

        server.switchWebApp(id, launcher.webApp.url("/other.html"), "Other");
        assertTrue(AndroidHost.runUntil(() -> launcher.lastLoadedUrl().startsWith(launcher.webApp.url("/other.html")), 10000));
        server.switchWebApp(id, "no-url", "Broken");
        assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));

        // Dropped, the client connects again after 2 s.
        server.drop(id);
        assertTrue(AndroidHost.runUntil(() -> server.registered.containsKey(id), 10000));

        // Each further close doubles the wait up to 128 s; an open starts again at 2 s.
        Field listenerField = MainActivity.class.getDeclaredField("intTestWSClient");
        listenerField.setAccessible(true);
        ITestWSClient listener = (ITestWSClient) listenerField.get(launcher.activity);
        Field backoff = listener.getClass().getDeclaredField("backoffOnReconnect");
        backoff.setAccessible(true);
        listener.onWSOpen();
        StringBuilder waits = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            listener.onWSClose(1006, "test", true);
            waits.append(backoff.getInt(listener)).append(' ');
        }
        assertEquals("2 4 8 16 32 64 128 128 ", waits.toString());
        listener.onWSOpen();
        assertEquals(1, backoff.getInt(listener));
        server.stop();
    }
}
