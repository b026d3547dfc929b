/*
 * Launches the launcher against two stub HTTP servers: one collects shipped logs, the other
 * answers the check-config request with log level D. It checks that filtered tags never ship, that
 * a batch refused with 500 is sent again unchanged, that each body carries the device fields, that
 * the tailer's read position is saved, and that every logcat tail started afterwards runs at the
 * check-config level.
 */
package com.lanvetix.android.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class LogShippingTest {

    @Test
    public void tailerShipsFilteredLogLinesRetriesUntilAcceptedAndKeepsTheCheckConfigLevel() throws Exception {
        Path calls = Path.of("target", "stubs-bin.log");
        // The command log may hold lines from earlier tests, so its current size marks where this
        // test's lines begin.
        long before = Files.exists(calls) ? Files.size(calls) : 0;
        AtomicInteger posts = new AtomicInteger();
        // The first POST is refused with 500 and every later one is accepted with 204, forcing one
        // retry.
        StubHttpServer collector = new StubHttpServer().route("/logs", request -> posts.incrementAndGet() == 1
                ? new StubHttpServer.Response(500, "text/plain", new byte[0])
                : new StubHttpServer.Response(204, "text/plain", new byte[0])).start();
        StubHttpServer checkConfig = new StubHttpServer().route("/check_config",
                request -> StubHttpServer.Response.json("{\"configuration\":{\"log_lvl\":\"D\"}}")).start();
        AndroidHost.captureLog();
        // Logged before launch under a tag listed in filtered_tags, so it must never reach the
        // collector.
        Log.i("Noise", "filtered out");
        Launcher launcher = new Launcher("{\"logger\":{\"enabled\":true,\"level\":\"I\",\"filtered_tags\":\"Noise|\","
                + "\"entry_point\":\"" + collector.url("/logs") + "\"},"
                + "\"ota\":{\"check_config_url\":\"" + checkConfig.url("/check_config") + "\"}}").launch();

        // Three requests: the refused batch, its retry and at least one more.
        assertTrue(AndroidHost.runUntil(() -> collector.requests.size() >= 3, 30000));
        List<StubHttpServer.Request> sent = collector.requests;
        // The retry carries the same body as the refused batch.
        assertEquals(sent.get(0).body, sent.get(1).body);
        JSONObject first = new JSONObject(sent.get(0).body);
        assertEquals(App.getUUID(), first.getString("uuid"));
        assertEquals("usp", first.getString("log_source"));
        assertNotNull(first.getJSONObject("usp"));
        // level_num is the Android priority matching the level letter, D or I.
        assertEquals(first.getString("level").equals("D") ? Log.DEBUG : Log.INFO, first.getInt("level_num"));
        // The date has six fractional-second digits.
        assertTrue(first.getJSONObject("datetime").getString("date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{6}"));
        for (StubHttpServer.Request request : sent) {
            assertFalse(request.body.contains("\"tag\":\"Noise\""));
        }
        // The tailer's saved read position has to show up in the app preferences under this key.
        assertTrue(AndroidHost.runUntil(() -> App.getSelf().getAppPreferences()
                .readString("USPLogcatTailer_position_supernova_atv_prd", null) != null, 10000));

        // The level the check-config set is the one logcat keeps running with.
        AndroidHost.run(3000);
        List<String> tails = new String(Files.readAllBytes(calls)).substring((int) before).lines()
                .filter(line -> line.startsWith("logcat -v usec")).collect(Collectors.toList());
        assertFalse(tails.isEmpty());
        // Each logcat command after launch ends with "*:D", the level from check-config rather
        // than the "I" in the launcher's own config.
        assertTrue(tails.toString(), tails.stream().allMatch(line -> line.endsWith("*:D")));
        // An empty batch waits its second instead of being sent at once, over and over.
        assertFalse(Launcher.logged("USPLogcatSender", "send_batch: 0 lines"));
    }
}
