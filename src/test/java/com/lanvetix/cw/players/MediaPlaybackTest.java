/*
 * Drives the native default player through a whole session from the bridge thread, with the test
 * playing the device's media player. It waits for the VideoView to receive each URL, then fires
 * the view's prepared, completion, info and error listeners itself and checks what reaches the
 * page and the system. Three plays in a row share one launcher, one view and one prepared
 * MediaPlayer, so their order matters: each play replaces the URL on the same view. The checks
 * cover the RTP setting written to the sync-mode sysfs file, seeking, pause and resume, the
 * delayed rendering start for listed channels, error reporting and the VCAS server property.
 */
package com.lanvetix.cw.players;

import static com.lanvetix.cw.players.ExoPlaybackTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemProperties;
import android.widget.VideoView;

import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.launcher.Launcher;
import com.lanvetix.cw.players.system.media_player.MediaPlayerView;
import com.lanvetix.cw.usp.USPFramework;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {
    private static final String ID = "DefaultPlayer";

    /** The device's player for a URL, prepared as VideoView prepares it. */
    private static MediaPlayer prepared(String url) throws Exception {
        // Registers a 60000 ms duration for this data source with the shadow so that prepare() can
        // succeed, and so that the duration matches the one given to the VideoView shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepare();
        return mediaPlayer;
    }

    @Test
    public void nativePlayerPlaysRtpWithTheSyncModeFixAndReportsEventsToThePage() throws Exception {
        // The config enables the default player, makes native its type, turns on the RTP jitter
        // fix and lists "Slow" for a delayed rendering start; later plays pick their channel names
        // to hit or miss that list.
        Launcher launcher = new Launcher("{\"features\":{\"player\":{\"default_player_enabled\":true}},"
                + "\"player\":{\"default_player_type\":\"native\"},"
                + "\"player_config\":{\"rtp\":{\"jitter_fix\":true},\"delayed_rendering_start_channels\":[\"Slow\"]}}").launch();
        assertTrue(launcher.awaitWebApp());
        USPPlayerJS player = (USPPlayerJS) launcher.playerInterface();
        MediaPlayerView view = (MediaPlayerView) player.getAutoDefaultPlayer().getCurrentPlayerView();
        // Robolectric's VideoView holds no media player: the test plays the device's part.
        ShadowVideoView device = shadowOf(view);
        // The view's duration is set here so that the page's info report can carry 60000 alongside
        // the position.
        device.setDuration(60000);

        Launcher.onBridgeThread(() -> player.play(ID, "rtp://239.1.1.1:5004", null, "{\"channel_name\":\"News\"}"));
        // The play is posted from the bridge thread, so the test polls for up to 5000 ms until the
        // URL reaches the view.
        assertTrue(AndroidHost.runUntil(() -> "rtp://239.1.1.1:5004".equals(device.getVideoURIString()), 5000));
        // With the jitter fix on, an RTP play writes "2" here; the second play checks that the
        // file goes back to "0".
        assertEquals("2", USPFramework.getSystemControlManager().readSysFs("/sys/class/tsync/startsync_mode"));
        MediaPlayer mediaPlayer = prepared("rtp://239.1.1.1:5004");
        // Handing the view a prepared MediaPlayer through its listener is what starts playback, so
        // isPlaying can then be asserted.
        device.getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(mediaPlayer.isPlaying());

        // A non-numeric position is sent first; the numeric seek after it must still leave the
        // position at 30000 once the looper has run.
        player.seek(ID, "soon");
        player.seek(ID, "30000");
        AndroidHost.run(200);
        assertEquals(30000, player.getCurrentVideoPosition(ID));
        // The log is cleared first so that the page check sees only the info sent after resume.
        ShadowLog.clear();
        player.resume(ID);
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnInfo", "\"data\": { \"current_position\": 30000 ,\"duration\": 60000}"), 5000));
        assertEquals(60000, player.getDuration(ID));
        assertTrue(ExoPlaybackTest.isPlaying(player));
        player.pause(ID);
        AndroidHost.run(200);
        assertFalse(ExoPlaybackTest.isPlaying(player));
        // Completion must reach the page as a rendering-stop info event.
        device.getOnCompletionListener().onCompletion(mediaPlayer);
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnInfo", "\"what\": \"MEDIA_INFO_VIDEO_RENDERING_STOP\""), 5000));

        // Other URLs play natively too when native is the default, with the sync mode back to none;
        // a channel in the delayed list gets its rendering start 2 s late.
        Launcher.onBridgeThread(() -> player.play(ID, "http://127.0.0.1:9/slow.ts", "", "{\"channel_name\":\"Slow\"}"));
        assertTrue(AndroidHost.runUntil(() -> "http://127.0.0.1:9/slow.ts".equals(device.getVideoURIString()), 5000));
        assertEquals("0", USPFramework.getSystemControlManager().readSysFs("/sys/class/tsync/startsync_mode"));
        // The test reads VideoView's info listener from its private field by reflection so that it
        // can fire the rendering start as the device would.
        Field infoListener = VideoView.class.getDeclaredField("mOnInfoListener");
        infoListener.setAccessible(true);
        ShadowLog.clear();
        ((MediaPlayer.OnInfoListener) infoListener.get(view)).onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The looper runs 50 ms of program time per step of at least 20 ms: at most 1.5 s here.
        AndroidHost.run(600);
        // Since 1.5 s is under the 2 s delay for "Slow", the start must not have reached the page
        // yet; the next wait lets the rest of the delay pass.
        assertFalse(page("androidNativePlayerOnInfo", "MEDIA_INFO_VIDEO_RENDERING_START"));
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnInfo", "MEDIA_INFO_VIDEO_RENDERING_START"), 2000));
        // The expected page call shows how the codes are mapped: 1 and -1004 are sent as names and
        // also as raw codes, with the extra code quoted as a string.
        device.getOnErrorListener().onError(mediaPlayer, 1, -1004);
        assertTrue(AndroidHost.runUntil(() -> page("androidNativePlayerOnError",
                "{ \"what\": \"MEDIA_ERROR_UNKNOWN\" ,\"what_code\": 1 ,\"extra_info\": \"MEDIA_ERROR_IO\" ,\"extra_info_code\": \"-1004\"}"), 5000));

        // A VCAS licence server named without a port sets its address and plays.
        Launcher.onBridgeThread(() -> player.play(ID, "http://127.0.0.1:9/pay.ts", "vmx://vcas.example", "{\"channel_name\":\"Pay\"}"));
        assertTrue(AndroidHost.runUntil(() -> "http://127.0.0.1:9/pay.ts".equals(device.getVideoURIString()), 5000));
        // The licence host, given without a port, must appear unchanged in the system property.
        assertEquals("vcas.example", SystemProperties.get("media.vmx.iptv.serveraddr"));
    }
}
