package com.lanvetix.cw.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.launcher.Launcher;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class ExoPlaybackTest {
    private static final String ID = "DefaultPlayer";

    /** Whether the page was called with this function and text since the log was cleared. */
    static boolean page(String function, String text) {
        return ShadowLog.getLogsForTag("WebView").stream()
                .anyMatch(l -> l.msg.startsWith("javascript: window." + function + "(") && l.msg.contains(text));
    }

    static boolean isPlaying(USPPlayerJS player) throws Exception {
        // The bridge waits for the player's thread, so it is asked from the bridge thread.
        AtomicReference<Boolean> playing = new AtomicReference<>();
        Launcher.onBridgeThread(() -> playing.set(player.isPlaying(ID)));
        AndroidHost.runUntil(() -> playing.get() != null, 5000);
        return playing.get();
    }

    private static void play(USPPlayerJS player, String url) throws Exception {
        ShadowLog.clear();
        Launcher.onBridgeThread(() -> player.play(ID, url, "", "{\"channel_id\":\"7\",\"channel_name\":\"News\"}"));
        assertTrue(url, AndroidHost.runUntil(() -> page("androidNativePlayerOnInfo", "\"what_code\": 3 ")
                && page("androidNativePlayerOnInfo", "\"duration\": 40"), 15000));
    }

    @Test
    public void exoPlayerPlaysDashHlsSmoothAndProgressiveStreamsWithTransportAndPageEvents() throws Exception {
        StubHttpServer streams = new StubHttpServer().directory("/stream/", StubHttpServer.data("stream")).start();
        Launcher launcher = new Launcher("{\"features\":{\"player\":{\"default_player_enabled\":true}}}").launch();
        assertTrue(launcher.awaitWebApp());
        USPPlayerJS player = (USPPlayerJS) launcher.playerInterface();

        play(player, streams.url("/stream/dash/manifest.mpd"));
        assertEquals(4000, player.getDuration(ID));
        player.pause(ID);
        AndroidHost.run(500);
        assertFalse(isPlaying(player));
        long paused = player.getCurrentVideoPosition(ID);
        AndroidHost.run(1000);
        assertEquals(paused, player.getCurrentVideoPosition(ID));
        player.resume(ID);
        AndroidHost.run(500);
        assertTrue(isPlaying(player));
        player.seek(ID, "3000");
        assertTrue(AndroidHost.runUntil(() -> player.getCurrentVideoPosition(ID) >= 3000, 5000));
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnInfo", "\"what_code\": 98888 "), 10000));

        play(player, streams.url("/stream/hls/index.m3u8"));
        play(player, streams.url("/stream/ss/Manifest"));
        play(player, streams.url("/stream/clip.mp4"));
        for (String path : new String[] {"/stream/dash/manifest.mpd", "/stream/hls/index.m3u8", "/stream/ss/Manifest", "/stream/clip.mp4"}) {
            assertTrue(path, streams.requests.stream().anyMatch(r -> r.path.equals(path)));
        }
        player.stop(ID);
        assertTrue(AndroidHost.runUntil(() -> player.getDuration(ID) == 0, 5000));

        ShadowLog.clear();
        Launcher.onBridgeThread(() -> player.play(ID, streams.url("/stream/missing.mp4"), "", "{}"));
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnError", "\"what\": \"MEDIA_ERROR_UNSUPPORTED\""), 15000));
    }
}
