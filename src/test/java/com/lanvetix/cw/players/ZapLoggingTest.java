/*
 * Feeds ExoPlayerEventListeners a zap start, four load cycles and two zap ends with no player
 * attached, then collects the USPPlayer log lines that contain "ZAP ". Exactly one such line must
 * appear. It must name the channel from the content's metadata, every load period and the error
 * text of the failed load.
 */
package com.lanvetix.cw.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.lanvetix.cw.players.system.Content;
import com.lanvetix.cw.players.system.exo_player.ExoPlayerEventListeners;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZapLoggingTest {

    /**
     * Reports one load through the listener callbacks: a start, then either completed or error.
     * The id also forms the URI path, so each load has its own spec; window index 0 and a null
     * media period id are used every time.
     */
    private static void load(ExoPlayerEventListeners listeners, long id, int dataType, IOException error) {
        LoadEventInfo info = new LoadEventInfo(id, new DataSpec(Uri.parse("http://127.0.0.1/" + id)), 0);
        MediaLoadData data = new MediaLoadData(dataType);
        listeners.onLoadStarted(0, null, info, data);
        if (error == null) {
            listeners.onLoadCompleted(0, null, info, data);
        } else {
            listeners.onLoadError(0, null, info, data, error, false);
        }
    }

    @Test
    public void theZapIsLoggedOnceWithItsLoadPeriodsAndTheirErrors() {
        Content content = new Content("http://127.0.0.1/live.m3u8", "", "{\"channel_id\":\"7\",\"channel_name\":\"News\"}");
        ExoPlayerEventListeners listeners = new ExoPlayerEventListeners(null, content);
        listeners.zapStart();
        // The log must name play_list, first_chunk_list, init and first_chunk; they come from two
        // manifest loads, one initialization load and one media load that fails.
        load(listeners, 1, C.DATA_TYPE_MANIFEST, null);
        load(listeners, 2, C.DATA_TYPE_MANIFEST, null);
        load(listeners, 3, C.DATA_TYPE_MEDIA_INITIALIZATION, null);
        load(listeners, 4, C.DATA_TYPE_MEDIA, new IOException("read timed out"));
        listeners.zapEnd();
        // The second zapEnd must not add a second log line.
        listeners.zapEnd();

        List<String> zaps = ShadowLog.getLogsForTag("USPPlayer").stream().map(l -> l.msg)
                .filter(m -> m.contains("ZAP ")).collect(Collectors.toList());
        assertEquals(1, zaps.size());
        assertTrue(zaps.get(0), zaps.get(0).contains("ms for 'News'"));
        for (String period : new String[] {"\"play_list\"", "\"first_chunk_list\"", "\"init\"", "\"first_chunk\""}) {
            assertTrue(period, zaps.get(0).contains(period));
        }
        assertTrue(zaps.get(0), zaps.get(0).contains("read timed out"));
    }
}
