/*
 * Supplies DASH chunk sources built on DefaultDashChunkSource that differ from it only in manifest
 * updates. The DASH media source calls Factory.createDashChunkSource for a set of tracks, and that
 * call opens a DataSource, attaches the transfer listener and hands everything to the constructor.
 * The constructor fixes the chunk extractor and reorders the arguments for the superclass.
 * Afterwards updateManifest keeps index errors from reaching the caller.
 */
package com.lanvetix.cw.players.system.exo_player;

import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.BundledChunkExtractor;
import com.google.android.exoplayer2.source.dash.DashChunkSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.PlayerEmsgHandler;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.List;

/**
 * DASH chunk source that logs and ignores index errors on manifest updates.
 */


public class ExoPlayerDashChunkSource extends DefaultDashChunkSource {

    /**
     * Holds only final settings, so createDashChunkSource keeps no state between calls.
     */
    public static final class Factory implements DashChunkSource.Factory {
        private final DataSource.Factory dataSourceFactory;
        /**
         * Number of segments one chunk load may span; the one-argument constructor sets it to 1,
         * and it goes to every chunk source this factory builds.
         */
        private final int maxSegmentsPerLoad;

        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, 1);
        }

        public Factory(DataSource.Factory dataSourceFactory, int maxSegmentsPerLoad) {
            this.dataSourceFactory = dataSourceFactory;
            this.maxSegmentsPerLoad = maxSegmentsPerLoad;
        }

        @Override
        public DashChunkSource createDashChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, DashManifest manifest, int periodIndex, int[] adaptationSetIndices, ExoTrackSelection trackSelection, int trackType, long elapsedRealtimeOffsetMs, boolean enableEventMessageTrack, List<Format> closedCaptionFormats, PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler, TransferListener transferListener) {
            // A new DataSource for each chunk source, so they never share one instance. The
            // bandwidth meter hears its transfers through the listener.
            DataSource dataSource = dataSourceFactory.createDataSource();
            // A null listener is skipped, so in that case the data source gets no listener
            // attached.
            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }

            return new ExoPlayerDashChunkSource(
                    dataSource,
                    manifestLoaderErrorThrower,
                    manifest,
                    periodIndex,
                    adaptationSetIndices,
                    trackSelection,
                    trackType,
                    elapsedRealtimeOffsetMs,
                    maxSegmentsPerLoad,
                    enableEventMessageTrack,
                    closedCaptionFormats,
                    playerEmsgHandler,
                    transferListener);
        }
    }

    private static final String TAG = "ExoPlayerEvent";

    /**
     * Chunk extraction is fixed to BundledChunkExtractor.FACTORY, and the data source moves to
     * eighth place for the superclass; the other arguments keep their order.
     */
    public ExoPlayerDashChunkSource(DataSource dataSource,
                                    LoaderErrorThrower manifestLoaderErrorThrower, DashManifest manifest, int periodIndex, int[] adaptationSetIndices, ExoTrackSelection trackSelection, int trackType, long elapsedRealtimeOffsetMs, int maxSegmentsPerLoad, boolean enableEventMessageTrack, List<Format> closedCaptionFormats, PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler, TransferListener listener) {
        super(
                BundledChunkExtractor.FACTORY,
                manifestLoaderErrorThrower,
                manifest,
                periodIndex,
                adaptationSetIndices,
                trackSelection,
                trackType,
                dataSource,
                elapsedRealtimeOffsetMs,
                maxSegmentsPerLoad,
                enableEventMessageTrack,
                closedCaptionFormats,
                playerEmsgHandler);
    }

    /**
     * Only IndexOutOfBoundsException is caught: it is logged and the method returns as if the
     * update had succeeded, while any other exception still reaches the caller.
     */
    @Override
    public void updateManifest(DashManifest newManifest, int periodIndex) {
        try
        {
            super.updateManifest(newManifest, periodIndex);

        }
        catch (IndexOutOfBoundsException iio) {
            // Logs the exception's class and message under TAG, without a stack trace.
            Log.e(TAG, iio.toString());
        }
    }

}
