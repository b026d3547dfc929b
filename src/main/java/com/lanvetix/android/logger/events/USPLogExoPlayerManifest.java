/*
 * Formats selected fields of a DASH or HLS manifest into one debug-level line titled manifest,
 * under the caller's tag. The DASH line shows the publish time both raw and converted through
 * TimeHelper; the HLS line reads only from the media playlist.
 */
package com.lanvetix.android.logger.events;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.util.TimeHelper;

public class USPLogExoPlayerManifest {
    /**
     * Both formats pass through here, so they share the debug level and the title manifest.
     */
    private static void logManifest(String TAG, String message) {
        USPLog.getInstance(TAG,"manifest", message).d();
    }

    /**
     * The manifest must not be null, since its fields are read directly; nested objects such as
     * programInformation and utcTiming print through their toString.
     */
    public static void ManifestDASHLog(String TAG, DashManifest manifest) {
        String message = "";

        message = "[Manifest DASH]"
                + " timeShiftBufferDepthMs: " + manifest.timeShiftBufferDepthMs
                + ", "
                + "availabilityStartTimeMs: " + manifest.availabilityStartTimeMs
                + ", minBufferTimeMs: " + manifest.minBufferTimeMs
                + ", minUpdatePeriodMs: " + manifest.minUpdatePeriodMs
                + ", publishTimeMs: " + manifest.publishTimeMs
                + " (" + TimeHelper.convertMsToDate(manifest.publishTimeMs) + ")"
                + ", suggestedPresentationDelayMs: " + manifest.suggestedPresentationDelayMs
                + ", location uri: " + manifest.location
                + ", dynamic: " + manifest.dynamic
                + ", durationMs: " + manifest.durationMs
                + ", programInformation: " + manifest.programInformation
                + ", serviceDescription: " + manifest.serviceDescription
                + ", utcTiming: " + manifest.utcTiming;

        logManifest(TAG, message);
    }

    /**
     * Every value comes from manifest.mediaPlaylist, so the manifest and its media playlist must
     * both be non-null. durationUs is in microseconds, unlike the millisecond fields on the DASH
     * line.
     */
    public static void ManifestHLSLog(String TAG, HlsManifest manifest) {
        String message = "";

        message ="[Manifest HLS]"
                + " baseUri: " + manifest.mediaPlaylist.baseUri
                + ", "
                + "discontinuitySequence: " + manifest.mediaPlaylist.discontinuitySequence
                + ", hasDiscontinuitySequence: " + manifest.mediaPlaylist.hasDiscontinuitySequence
                + ", mediaSequence: " + manifest.mediaPlaylist.mediaSequence
                + ", playlistType: " + manifest.mediaPlaylist.playlistType
                + ", durationUs: " + manifest.mediaPlaylist.durationUs
                + ", hasEndTag: " + manifest.mediaPlaylist.hasEndTag
                + ", hasIndependentSegments: " + manifest.mediaPlaylist.hasIndependentSegments
                + ", hasProgramDateTime: " + manifest.mediaPlaylist.hasProgramDateTime;

        logManifest(TAG, message);
    }
}
