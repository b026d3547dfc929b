/*
 * Plays DVB channels, taken from the DVB JavaScript interface's channel list, on the default
 * player and checks what the page and the TV input side receive: track lists, default choice by
 * device language, subtitle and teletext selection, teletext page commands, pause and
 * signal-quality notices. The test uses channel URLs as the interface reports them; the radio
 * entry ends in ":true", and a TV URL is also replayed with its last field cut off. The last
 * checks cover non-DVB URLs: multicast UDP must move to the MediaPlayer interface, an MPD URL to
 * the ExoPlayer one, and the TV view must turn invisible.
 */
package com.lanvetix.cw.players;

import static com.lanvetix.cw.players.ExoPlaybackTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.bridge.system.USPDVBJsInterface;
import com.lanvetix.cw.launcher.Launcher;
import com.lanvetix.cw.players.system.exo_player.ExoPlayerMetaInterface;
import com.lanvetix.cw.players.system.media_player.MediaPlayerMetaInterface;

import java.util.Locale;

import org.beacon.inputsource.BEACONReceiver;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class TifPlaybackTest {
    private static final String ID = "DefaultPlayer";

    @Test
    public void dvbChannelsPlayOnTheTvViewWithTracksByLanguageTeletextAndSignalQuality() throws Exception {
        Launcher launcher = new Launcher("{\"features\":{\"player\":{\"default_player_enabled\":true}}}").launch();
        assertTrue(launcher.awaitWebApp());
        USPPlayerJS player = (USPPlayerJS) launcher.playerInterface();
        USPDVBJsInterface dvb = (USPDVBJsInterface) shadowOf(launcher.appView()).getJavascriptInterface("dvbInterface");
        JSONArray channels = new JSONArray(dvb.getChannels());
        // The locale is set after launch but before the first play, so the language-based track
        // choice must pick the "de" tracks.
        Locale.setDefault(Locale.GERMAN);
        // Notifications are turned on before playing so that the first tuner reading reaches the
        // page.
        player.doSignalQualityNotifications(true);

        // The log is cleared so that the rendering-start check matches only this play.
        ShadowLog.clear();
        String news = channels.getJSONObject(0).getString("url");
        Launcher.onBridgeThread(() -> player.play(ID, news, "", "{\"channel_name\":\"Stand-in News\"}"));
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnInfo", "MEDIA_INFO_VIDEO_RENDERING_START"), 5000));
        // The German tracks follow the device language.
        assertEquals("audio-1", player.getSelectedAudioTrack(ID));
        assertEquals("subtitle-1", player.getSelectedSubtitleTrack(ID));
        // audio-0 is English and audio-1 German; sample rate and channel count are both reported
        // as 0.
        assertEquals("[{ \"id\":\"audio-0\", \"sample_rate\":0, \"channel_count\":0, \"language_code\":\"en\"},"
                + "{ \"id\":\"audio-1\", \"sample_rate\":0, \"channel_count\":0, \"language_code\":\"de\"}]", player.getAudioTracks(ID));
        assertEquals(3, new JSONArray(player.getSubtitleTracks(ID)).length());
        player.selectSubtitleTrack(ID, "subtitle-2");
        assertTrue(AndroidHost.runUntil(() -> "subtitle-2".equals(player.getSelectedSubtitleTrack(ID)), 2000));
        // The tuner's readings reach the page once the first arrives.
        assertTrue(AndroidHost.runUntil(() -> page("crossWalkPlayerQualityNotify",
                "{\\\"quality\\\":{\\\"value\\\":\\\"85\\\",\\\"unit\\\":\\\"%\\\",\\\"level\\\":\\\"excellent\\\"},"
                + "\\\"strength\\\":{\\\"value\\\":\\\"55\\\",\\\"unit\\\":\\\"%\\\",\\\"level\\\":\\\"excellent\\\"}}"), 5000));

        player.selectTeletextTrack(ID, "ttx");
        // The teletext flag on the running receiver changes asynchronously, hence the wait for it
        // to reach 1.
        assertTrue(AndroidHost.runUntil(() -> BEACONReceiver.running().teletext == 1, 2000));
        player.sendTTXPageCommand(ID, "100");
        // The page number, sent as the string "100", must reach the TV input service's TTX_SETPAGE
        // command as the integer 100.
        assertEquals(100, AndroidHost.tvInputService.privateCommands.get("TTX_SETPAGE").getInt("Value"));
        player.pause(ID);
        assertTrue(AndroidHost.runUntil(() -> BEACONReceiver.running().paused, 2000));

        // A radio channel reports its start without video; stopping turns teletext off.
        ShadowLog.clear();
        String radio = channels.getJSONObject(2).getString("url");
        // The audio-only flag is the URL's last colon-separated field.
        assertTrue(radio.endsWith(":true"));
        Launcher.onBridgeThread(() -> player.play(ID, radio, "", "{\"channel_name\":\"Stand-in Radio\"}"));
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnInfo", "MEDIA_INFO_VIDEO_RENDERING_START"), 5000));
        // Even with the German locale, the radio channel must select audio-0.
        assertEquals("audio-0", player.getSelectedAudioTrack(ID));
        player.stop(ID);
        assertTrue(AndroidHost.runUntil(() -> BEACONReceiver.running().teletext == 0, 2000));

        // The documented three fields, without the audio-only flag, tune a TV channel.
        ShadowLog.clear();
        // Cutting at the last colon removes the audio-only flag and leaves the three documented
        // fields.
        Launcher.onBridgeThread(() -> player.play(ID, news.substring(0, news.lastIndexOf(':')), "", "{\"channel_name\":\"Stand-in News\"}"));
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnInfo", "MEDIA_INFO_VIDEO_RENDERING_START"), 5000));

        // Multicast goes to MediaPlayer, other URLs to ExoPlayer; the TV view is hidden.
        View tvView = (View) player.getAutoDefaultPlayer().getCurrentPlayerView();
        Launcher.onBridgeThread(() -> player.play(ID, "udp://239.1.1.1:1234", "", "{}"));
        assertTrue(AndroidHost.runUntil(() -> player.getAutoDefaultPlayer().getCurrentPlayer() instanceof MediaPlayerMetaInterface, 2000));
        assertEquals(View.INVISIBLE, tvView.getVisibility());
        Launcher.onBridgeThread(() -> player.play(ID, "http://127.0.0.1:9/live.mpd", "", "{}"));
        assertTrue(AndroidHost.runUntil(() -> player.getAutoDefaultPlayer().getCurrentPlayer() instanceof ExoPlayerMetaInterface, 2000));
    }
}
