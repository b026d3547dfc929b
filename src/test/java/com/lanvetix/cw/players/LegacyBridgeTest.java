package com.lanvetix.cw.players;

import static com.lanvetix.cw.players.ExoPlaybackTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.lanvetix.cw.bridge.player.USPPlayerJS_Legacy;
import com.lanvetix.cw.launcher.Launcher;

import java.util.Calendar;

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

        // The bridge inherits the page's alarm, whose body reaches the page when it fires.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertTrue(player.setAlarm("{\"title\":\"Film\"}", tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH), 19, 30));
        shadowOf((AlarmManager) launcher.activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().onAlarmListener.onAlarm();
        assertEquals("javascript: window.crossWalkCalendarAlarm({\"title\":\"Film\"})", launcher.lastLoadedUrl());
    }
}
