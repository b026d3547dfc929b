package com.lanvetix.cw.players;

import static com.lanvetix.cw.players.ExoPlaybackTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.bridge.player.USPPlayerJS_Legacy;
import com.lanvetix.cw.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class LegacyBridgeTest {

    @Test
    public void theConfiguredLegacyBridgePlaysOnTheDefaultPlayer() throws Exception {
        StubHttpServer streams = new StubHttpServer().directory("/stream/", StubHttpServer.data("stream")).start();
        Launcher launcher = new Launcher("{\"features\":{\"player\":{\"default_player_enabled\":true}},"
                + "\"player\":{\"legacy\":{\"enabled\":true}}}").launch();
        assertTrue(launcher.awaitWebApp());
        USPPlayerJS_Legacy player = (USPPlayerJS_Legacy) launcher.playerInterface();

        ShadowLog.clear();
        String url = streams.url("/stream/clip.mp4");
        Launcher.onBridgeThread(() -> player.play(url, "", "{\"channel_name\":\"News\"}"));
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnInfo", "\"what_code\": 3 "), 15000));
        assertEquals(4000, player.getDuration());
        assertEquals("[{\"name\": \"Auto\", \"value\": \"0\"},{\"name\": \"90p\", \"value\": \"90\"}]", player.getQualities());
        player.stop();
        assertTrue(AndroidHost.runUntil(() -> player.getDuration() == 0, 5000));
    }
}
