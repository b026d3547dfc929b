package com.lanvetix.cw.players;

import static com.lanvetix.cw.players.ExoPlaybackTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.launcher.Launcher;
import com.lanvetix.cw.usp.USPFramework;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class ExoTracksTest {
    private static final String ID = "DefaultPlayer";

    @Test
    public void qualitiesAudioTracksAndPictureFormatsAreListedAndSetWithinTheContentsBitrateLimits() throws Exception {
        StubHttpServer streams = new StubHttpServer().directory("/stream/", StubHttpServer.data("stream")).start();
        Launcher launcher = new Launcher("{\"features\":{\"player\":{\"default_player_enabled\":true}}}").launch();
        assertTrue(launcher.awaitWebApp());
        USPPlayerJS player = (USPPlayerJS) launcher.playerInterface();
        Object exoPlayer = player.getAutoDefaultPlayer().getCurrentPlayer();
        Field field = exoPlayer.getClass().getDeclaredField("mTrackSelector");
        field.setAccessible(true);

        // Before the first play no track is known.
        assertEquals("[{\"name\": \"Auto\", \"value\": \"0\"}]", player.getQualities(ID));
        assertNull(player.getSelectedAudioTrack(ID));

        ShadowLog.clear();
        String url = streams.url("/stream/dash/manifest.mpd");
        Launcher.onBridgeThread(() -> player.play(ID, url, "", "{\"channel_name\":\"News\",\"bitrate\":{\"min\":50,\"max\":100}}"));
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnInfo", "\"what_code\": 3 "), 15000));
        assertTrue(player.getAudioTracks(ID).contains("\"language_code\": \"de\""));
        // The video group is no audio track.
        assertEquals(2, new JSONArray(player.getAudioTracks(ID)).length());
        DefaultTrackSelector trackSelector = (DefaultTrackSelector) field.get(exoPlayer);
        assertEquals(50000, trackSelector.getParameters().minVideoBitrate);
        assertEquals(100000, trackSelector.getParameters().maxVideoBitrate);

        assertEquals("[{\"name\": \"Auto\", \"value\": \"0\"},{\"name\": \"90p\", \"value\": \"90\"},{\"name\": \"180p\", \"value\": \"180\"}]",
                player.getQualities(ID));
        // An unknown height takes the nearest track.
        player.setQuality(ID, 170);
        AndroidHost.run(200);
        TrackGroupArray videoGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0);
        assertEquals(1, trackSelector.getParameters().getSelectionOverride(0, videoGroups).tracks[0]);
        player.setQuality(ID, 0);
        AndroidHost.run(200);
        assertFalse(trackSelector.getParameters().hasSelectionOverride(0, videoGroups));

        assertEquals("[{\"name\": \"Fit\", \"value\": \"0\"},{\"name\": \"Fill\", \"value\": \"5\"},{\"name\": \"Zoom 1\", \"value\": \"1\"},"
                + "{\"name\": \"Zoom 2\", \"value\": \"2\"},{\"name\": \"Zoom 3\", \"value\": \"3\"},{\"name\": \"Zoom 4\", \"value\": \"4\"}]",
                player.getPictureFormats(ID));
        View view = (View) player.getAutoDefaultPlayer().getCurrentPlayerView();
        int width = view.getResources().getDisplayMetrics().widthPixels;
        player.setPictureFormat(ID, 2);
        AndroidHost.run(200);
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(width + 240, layout.width);
        assertEquals(-120, layout.leftMargin);
        assertEquals("0x1", USPFramework.getSystemControlManager().readSysFs("/sys/class/video/screen_mode"));
    }
}
