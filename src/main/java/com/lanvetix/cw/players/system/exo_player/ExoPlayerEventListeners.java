/*
 * Turns one ExoPlayer content's media-source events into timed periods of an
 * ExoPlayerContentViewSession. zapStart opens the zap period, load callbacks open and close load
 * periods keyed by loadTaskId, and zapEnd closes the zap and logs the session once. Only the first
 * load of each period name is timed, and later loads of the same kind are ignored.
 */
package com.lanvetix.cw.players.system.exo_player;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.lanvetix.android.logger.events.USPLogZapDurationEvent;
import com.lanvetix.cw.players.system.Content;
import com.lanvetix.cw.players.system.ContentViewPeriodName;
import com.lanvetix.cw.players.system.ContentViewPeriodStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Times the zap of one content: from play() to the first rendered frame, with the loads on the
 * way (first manifest, media playlist, init segment, first media chunk) as the session's periods.
 * The zap time is logged once.
 */
public class ExoPlayerEventListeners implements Player.EventListener, MediaSourceEventListener, MetadataOutput {
    private static final String TAG = "ExoPlayerEvent";

    private final ExoPlayerMetaInterface mPlayer;
    private final ExoPlayerContentViewSession mSession;
    /**
     * Maps a running load's task id to the period it opened, so the matching completion, cancel or
     * error closes that period and no other.
     */
    private final Map<Long, ContentViewPeriodName> mLoadPeriods = new HashMap<>();
    /**
     * Set after the first logged zap and never reset, so each new content needs a new listener
     * instance.
     */
    private boolean mZapLogged = false;

    public ExoPlayerEventListeners(ExoPlayerMetaInterface player, Content content) {
        mPlayer = player;
        mSession = new ExoPlayerContentViewSession(content);
    }

    public void zapStart() {
        // Must run before zapEnd; without an open zap period, zapEnd does nothing.
        mSession.recordPeriodStart(ContentViewPeriodName.zap);
    }

    public void zapPassingTime(String event) {
        Log.v(TAG, "zap passing " + event + " at " + getSessionTimeString());
    }

    public void zapEnd() {
        if (mZapLogged || mSession.getPeriod(ContentViewPeriodName.zap) == null) {
            return;
        }
        mSession.recordPeriodEnd(ContentViewPeriodName.zap, ContentViewPeriodStatus.success);
        // Logged only after the period end is recorded, so the event sees the finished duration.
        USPLogZapDurationEvent.log(mSession);
        mZapLogged = true;
    }

    /**
     * Milliseconds since the session started, e.g. "+850ms".
     */
    public String getSessionTimeString() {
        long start = mSession.getSessionStart();
        // A start of 0 is treated as no session yet. Otherwise a start at 10000 ms elapsed
        // realtime with now at 10850 gives "+850ms", which holds only if the start uses the
        // elapsedRealtime clock.
        return start == 0 ? "+0ms" : "+" + (SystemClock.elapsedRealtime() - start) + "ms";
    }

    private ContentViewPeriodName periodOf(MediaLoadData mediaLoadData) {
        switch (mediaLoadData.dataType) {
            case C.DATA_TYPE_MANIFEST:
                // The first manifest load becomes play_list; once play_list exists, any later
                // manifest, such as an HLS media playlist after the master playlist, becomes
                // first_chunk_list.
                return mSession.getPeriod(ContentViewPeriodName.play_list) == null
                        ? ContentViewPeriodName.play_list : ContentViewPeriodName.first_chunk_list;
            case C.DATA_TYPE_MEDIA_INITIALIZATION:
                return ContentViewPeriodName.init;
            case C.DATA_TYPE_MEDIA:
                return ContentViewPeriodName.first_chunk;
            default:
                // Other data types, such as DRM or time sync loads, are not timed.
                return null;
        }
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        ContentViewPeriodName name = periodOf(mediaLoadData);
        // Skips a name already in the session, so a retried or later segment load neither restarts
        // its period nor gets a map entry.
        if (name != null && mSession.getPeriod(name) == null) {
            mSession.recordPeriodStart(name);
            mLoadPeriods.put(loadEventInfo.loadTaskId, name);
        }
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Loads that opened no period find no entry here and are ignored.
        ContentViewPeriodName name = mLoadPeriods.remove(loadEventInfo.loadTaskId);
        if (name != null) {
            mSession.recordPeriodEnd(name, ContentViewPeriodStatus.success);
        }
    }

    @Override
    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        ContentViewPeriodName name = mLoadPeriods.remove(loadEventInfo.loadTaskId);
        if (name != null) {
            mSession.recordPeriodEnd(name, ContentViewPeriodStatus.cancelled);
        }
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        ContentViewPeriodName name = mLoadPeriods.remove(loadEventInfo.loadTaskId);
        if (name != null) {
            // String.valueOf turns a null message into "null", so the error record always has
            // text.
            mSession.recordPeriodEndWithErrorMessage(name, ContentViewPeriodStatus.error, String.valueOf(error.getMessage()));
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Log.d(TAG, "metadata [" + getSessionTimeString() + ", " + metadata + "]");
    }
}
