/*
 * Bridges a JavaScript web page to one ExoPlayer instance. The JavaScript-exposed methods take
 * play, pause, seek, quality and picture-format requests and move them onto the UI thread, where
 * startPlayback builds the player once or reuses it, then prepares a media source chosen from the
 * URL. Player, renderer and DRM callbacks come back into this same object and are turned into JSON
 * strings that sendEvent passes to window functions through AppView.load. A self-reposting 250 ms
 * progress task feeds cached position and duration, buffer logging and a one-time deferred bitrate
 * raise. Per-content bitrate settings are applied to the shared track selector on every track
 * change, and the plain getters read cached fields rather than the player.
 */
package com.lanvetix.cw.players.system.exo_player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.droidlogic.app.SystemControlManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.lanvetix.android.logger.events.USPLogExoPlayerBuffer;
import com.lanvetix.android.logger.events.USPLogVideoQualityChangeEvent;
import com.lanvetix.cw.R;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.meta.MetaPlayer;
import com.lanvetix.cw.players.meta.MetaPlayerInterface;
import com.lanvetix.cw.players.meta.PlayContentMetaDataContext;
import com.lanvetix.cw.players.meta.PlayerPerformanceMeasurement;
import com.lanvetix.cw.players.system.Content;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.webapp.AppView;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * One instance is registered as the player listener, the video listener and the DRM event
 * listener, so every callback below lands on this object and shares its fields.
 */
public class ExoPlayerMetaInterface implements MetaPlayerInterface, DrmSessionEventListener, Player.EventListener, VideoListener, VideoRendererEventListener {

    /**
     * Sent as what_code with the rendering-stop info event when playback reaches STATE_ENDED.
     */
    public static final int MEDIA_INFO_VIDEO_RENDERING_STOP = 98888;
    /**
     * Doubles as a pseudo playback state: the progress task passes it to onPlayerStateChanged, so
     * it must stay distinct from the Player.STATE_* values that method also switches on.
     */
    public static final int MEDIA_INFO_VIDEO_PROGRESS = 98889;

    static final String TAG = "ExoPlayerMeta";

    private MetaPlayer mMetaPlayer;
    private AppView mAppView;
    private MainActivity mMainActivity;
    private Context mContext;
    /**
     * Built once in the constructor with the bandwidth meter that exists then; Smooth Streaming
     * chunks and progressive sources reuse it on every play.
     */
    private DataSource.Factory mediaDataSourceFactory = null;
    /**
     * Rebuilt only when a play supplies a licence URL and otherwise keeps its last value; only
     * DASH sources receive it.
     */
    private DefaultDrmSessionManager drmSessionManager = null;
    /**
     * Null until initializePlayer builds it, then kept and reused across plays; the JavaScript
     * getters reach it only through getPlayerThread.
     */
    SimpleExoPlayer mPlayer = null;
    private DefaultTrackSelector mTrackSelector = null;
    /**
     * Static, so it is shared by all instances; setAutoEstimate replaces it on an instance's first
     * initializePlayer, and anything built earlier keeps the meter it captured.
     */
    private static DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Initial estimate in bits per second (10,000,000) given to the replacement meter before any
     * real measurement exists.
     */
    private final long BANDWIDTH_ESTIMATE = 10000000; // Bandwidth estimate 10 Mbps

    /**
     * Static, so the warm-up prepare in the constructor happens once per process even if several
     * instances are created.
     */
    private static boolean mPlayerBoxStartupBugAvoided = false;

    private ExoPlayerView mPlayerView;
    /**
     * Per instance, so each new instance replaces the shared static meter on its own first
     * initializePlayer.
     */
    private boolean mFirstRun = true;
    /**
     * Screen width and height from the default display form the base size that every picture
     * format starts from.
     */
    private int mPictureWidth;
    private int mPictureHeight;
    /**
     * Last format requested; setPictureFormat writes it on the UI thread before applying it.
     */
    private int mPictureFormat = PICTURE_FORMAT_FIT;
    static public final int PICTURE_FORMAT_FIT = 0;
    static public final int PICTURE_FORMAT_FILL = 5;
    /**
     * Zoom values 1 to 4 also serve as multipliers of PICTURE_FORMAT_ZOOM_STEP, which is why FILL
     * uses 5 and stays outside that range.
     */
    static public final int PICTURE_FORMAT_ZOOM_1 = 1;
    static public final int PICTURE_FORMAT_ZOOM_2 = 2;
    static public final int PICTURE_FORMAT_ZOOM_3 = 3;
    static public final int PICTURE_FORMAT_ZOOM_4 = 4;
    /**
     * Pixels added to the width per zoom level, e.g. ZOOM_3 adds 360.
     */
    static public final int PICTURE_FORMAT_ZOOM_STEP = 120;
    /**
     * Order in which getPictureFormats lists the formats to the page.
     */
    private int[] mPictureFormats =
            {
                    PICTURE_FORMAT_FIT,
                    PICTURE_FORMAT_FILL,
                    PICTURE_FORMAT_ZOOM_1,
                    PICTURE_FORMAT_ZOOM_2,
                    PICTURE_FORMAT_ZOOM_3,
                    PICTURE_FORMAT_ZOOM_4
            };
    /**
     * Cached by the progress case of onPlayerStateChanged and reset to 0 on STATE_IDLE, so
     * getDuration and getCurrentVideoPosition never touch the player from the bridge thread.
     */
    private long mDuration = 0;
    private long mPosition = 0;

    /**
     * Base margins that each picture format starts from; zoom moves the view up and left from
     * these.
     */
    private int mPictureMarginTop;
    private int mPictureMarginLeft;
    /**
     * Shared lock: isPlaying waits on it and the runnable posted by getPlayerThread notifies it.
     */
    final Object mMonitor = new Object (); // to monitor changes in background thread.

    /**
     * JSON array text rebuilt at each playing READY and reset to "[]" on STATE_IDLE;
     * getAudioTracks returns it as is.
     */
    private String mAudioTracksDataOutput = "[]";

    /**
     * Set by pause and consumed at the next STATE_READY, where playback is switched back on.
     */
    boolean shouldResumeSource;
    /**
     * Set when the player reports an error and cleared once startPlayback has prepared a new
     * source.
     */
    boolean shouldRetrySource;
    /**
     * One-shot: lets the first track change of a smallest-first play cap the video at its lowest
     * bitrate.
     */
    boolean mSmallestBitrateOnPlaySet = false;
    /**
     * One-shot: allows a single upward bitrate change to be posted per smallest-first play.
     */
    boolean mScheduleBitrateChange = false;
    /**
     * Bound to the looper of the thread that constructs this object; raiseBitrateToLargest runs
     * there after its delay.
     */
    private final android.os.Handler hndMaxVideoBitrateChange = new android.os.Handler();

    /**
     * Assigned by buildDataSourceFactory(true); the bitrate raise compares its estimate with the
     * bitrate currently played.
     */
    private DefaultBandwidthMeter bandwidthMeter;
    private DefaultLoadControl loadControl = null;
    /**
     * Bitrates of renderer 0's first track group, filled by getVideoTracksInfo and sorted in
     * place; it keeps the previous values when a later mapping yields no group.
     */
    private int[] mVideoTrackBitrateArray;
    /**
     * Both in bits per second, taken from the ends of the sorted array.
     */
    private int mSmallestBitrate = 0;
    private int mLargestBitrate = 0;
    /**
     * Read only when loadControl is first built, so values chosen on later plays are recorded here
     * but never reach the player.
     */
    private int mBufferForPlaybackMs = 2000;
    private int mBufferForPalaybackAfterRebufferMs = 5000;

    /**
     * Created lazily once and shared by the track selector for the life of the instance.
     */
    private AdaptiveTrackSelection.Factory videoTrackSelectionFactory = null;

    /**
     * Stays false through the constructor's warm-up and until the first startPlayback prepares
     * successfully, so sendEvent drops every event before that.
     */
    boolean shouldSendEvent;
    /**
     * Passed to setPlayWhenReady in startPlayback.
     */
    boolean shouldAutoPlay;
    /**
     * Created on the constructing thread; it runs the progress loop and receives media source
     * events.
     */
    private Handler mainHandler;
    private Timeline.Window window;
    /**
     * Created once by updatePlayerProgress; keeping it set is what stops a second progress loop
     * from starting.
     */
    private Runnable progressRunnable = null;
    /**
     * Cleared to unset values in the constructor; startPlayback seeks to this window and position
     * only when resumeWindow is set.
     */
    int resumeWindow;
    long resumePosition;
    /**
     * Cleared by raiseBitrateToLargest so the rebuffer caused by stepping up to a higher bitrate
     * is not reported to the page as buffering.
     */
    private boolean mShowBuffering = true;
    /**
     * Compared in initializePlayer to tell a channel change from a replay of the same title;
     * mPreviousChannel is updated after that comparison.
     */
    private String mCurrentChannel = "";
    private String mPreviousChannel = "";
    /**
     * Set to 1 when keys load with offline licences enabled and a key set id present. Set back to
     * streaming playback on key removal or a session error. It is read only when a DRM session
     * manager is built.
     */
    private int drmSessionManagerMode = DefaultDrmSessionManager.MODE_PLAYBACK;
    /**
     * Passed together with the mode to setMode when a DRM session manager is built; the
     * keys-loaded callback switches mode only when this is non-null.
     */
    private byte[] drmOfflineKeySetId = null;
    /**
     * Replaced on every play; the bitrate rules, buffer logging and event logger all read from the
     * current instance.
     */
    Content content;
    /**
     * Height of the last reported video size, reset to 0 at each startPlayback.
     */
    int mCurrentQuality;
    /**
     * True while a manual quality override is applied; getQuality returns 0 otherwise.
     */
    boolean mOverrideQuality;

    MediaSource mMediaSource;
    /**
     * Recreated on each play for zap timing and source events, but the player-level listener and
     * metadata output stay the instance registered when the player was built.
     */
    ExoPlayerEventListeners eventLogger;

    /**
     * Runs on the constructing thread. The first instance in the process prepares and immediately
     * stops a bundled clip on a throwaway player, then nulls mPlayer so the first real play builds
     * a new one.
     */
    public ExoPlayerMetaInterface(MetaPlayer aMetaPlayer, AppView aAppView, MainActivity aMainActivity, ExoPlayerView aPlayerView) {

        mMetaPlayer = aMetaPlayer;
        mAppView = aAppView;
        mMainActivity = aMainActivity;
        mPlayerView = aPlayerView;
        mContext = mMainActivity.getApplicationContext();

        mPictureWidth = mMainActivity.getWindowManager().getDefaultDisplay().getWidth();
        mPictureHeight = mMainActivity.getWindowManager().getDefaultDisplay().getHeight ();
        mPictureMarginTop = 0;
        mPictureMarginLeft = 0;
        shouldSendEvent = false;
        shouldAutoPlay = true;
        clearResumePosition();
        // Built before initializePlayer runs setAutoEstimate, so this factory and the
        // bandwidthMeter field hold the meter that existed at construction.
        mediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        window = new Timeline.Window();

        try {
            if (!mPlayerBoxStartupBugAvoided) {

                // A Content must exist before initializePlayer, which reads its bitrate settings
                // and title.
                content = new Content("file:///android_asset/vod/black.mp4", "", "{}");
                eventLogger = new ExoPlayerEventListeners(this, content);
                // No licence URL is passed, so no DRM session manager is built for the warm-up
                // clip.
                initializePlayer();

                MediaSource mediaSource = this.buildMediaSource("file:///android_asset/vod/black.mp4");
                mPlayer.setPlayWhenReady(true);
                mPlayer.prepare(mediaSource, false, false);
                mPlayer.stop();
                mPlayerBoxStartupBugAvoided = true;
                // Drop the warm-up player so the first real play creates a new one
                mPlayer = null;
            }

            // Cleared so a DASH play without a licence URL does not get a session manager left
            // from construction.
            drmSessionManager = null;
        }
        catch (Exception e) {
            logException(e);
        }
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getPlayerVersion() {
        return "2.13.2";
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void play(String url, String drm_license, PlayContentMetaDataContext metaDataContext, String metaData) {

        Log.i(TAG, "Play URL: " + url);
        Log.d(TAG, "Licence URL: " +  drm_license);
        Log.d(TAG, "Meta data: " +  metaData);

        content = new Content(url, drm_license, metaData);

        // Must be set before initializePlayer compares it with mPreviousChannel to decide on
        // smallest-first start.
        mCurrentChannel = content.getContentTitle();
        // A fresh logger per play, so zap timing starts at this call and ends at the first
        // rendered frame.
        eventLogger = new ExoPlayerEventListeners(this, content);
        eventLogger.zapStart();

        final String drmLicenseUrl = drm_license;
        final String contentUrl = url;
        final PlayContentMetaDataContext drmSessionScheme = metaDataContext;

        mMainActivity.runOnUiThread(() -> {
            startPlayback(drmLicenseUrl, contentUrl, drmSessionScheme);
        });
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void stop() {

        Log.i(TAG, "stop");
        mMainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mPlayer != null) {
                        mPlayer.stop();
                    }
                } catch (Exception e) {
                    logException(e);
                }
            }
        });
    }

    /**
     * Called on every track change. Explicit min or max settings take precedence over
     * start_from_smallest, and within start_from_smallest a start_min value takes precedence over
     * capping at the smallest track. Because each builder starts from the current parameters, caps
     * from earlier calls remain.
     */
    public void selectVideoTracksByBitrate(){
        // Refreshes mVideoTrackBitrateArray; with no mapped tracks it returns early and the
        // previous array is kept.
        getVideoTracksInfo();

        if(mVideoTrackBitrateArray == null)
            return;

        // Sorting puts the extremes at the ends, e.g. [3000000, 800000, 1500000] becomes [800000,
        // 1500000, 3000000], giving smallest 800000 and largest 3000000.
        Arrays.sort(mVideoTrackBitrateArray);
        mSmallestBitrate = mVideoTrackBitrateArray[0];
        mLargestBitrate = mVideoTrackBitrateArray[mVideoTrackBitrateArray.length - 1];

        Log.i(TAG, "[Bitrate info] Smallest bitrate: " + mSmallestBitrate + ", Largest bitrate: " + mLargestBitrate);

        // Settings are in kbps and are converted to bps; zero or negative values become 0, which
        // the checks below treat as unset.
        int videoTrackMin = convertToBps(content.getVideoTrackBitrateInfo().getMin_bitrate());
        int videoTrackMax = convertToBps(content.getVideoTrackBitrateInfo().getMax_bitrate());
        int videoTrackStartMin = convertToBps(content.getVideoTrackBitrateInfo().getStart_min_bitrate());

        // Get data from APP for settings bitrates (first check for min/max bitrates, then for start_from_smallest)
        if (videoTrackMin > 0 || videoTrackMax > 0) {

            // Only used to build the log line below.
            String tempBitrates = "";

            // set tracks to max or min
            if (videoTrackMin > 0) {
                // Starts from the current parameters so that a max set next is added on top of
                // this min, e.g. min 500 kbps and max 4000 kbps become a 500000 to 4000000 bps
                // window.
                DefaultTrackSelector.ParametersBuilder parametersMin = mTrackSelector.buildUponParameters();
                parametersMin.setMinVideoBitrate(videoTrackMin);
                mTrackSelector.setParameters(parametersMin);

                tempBitrates = "min: " + videoTrackMin;
            }

            if (videoTrackMax > 0) {
                DefaultTrackSelector.ParametersBuilder parametersMax = mTrackSelector.buildUponParameters();
                parametersMax.setMaxVideoBitrate(videoTrackMax);
                mTrackSelector.setParameters(parametersMax);

                tempBitrates += " max: " + videoTrackMax;
            }

            Log.d(TAG, "[Bitrate info] Bitrate State: " + tempBitrates);
        }
        else {

            if (content.getVideoTrackBitrateInfo().isStart_from_smallest_bitrate()) {

                // A start_min value only raises the floor; the cap-then-raise path below is
                // skipped entirely.
                if (videoTrackStartMin > 0) {
                    DefaultTrackSelector.ParametersBuilder parametersMin = mTrackSelector.buildUponParameters();
                    parametersMin.setMinVideoBitrate(videoTrackStartMin);
                    mTrackSelector.setParameters(parametersMin);

                    Log.d(TAG, "[Bitrate info] Bitrate State: start_from_smallest bitrate, start_min selected: " + videoTrackStartMin);
                }
                else {

                    // One-shot: only the first track change after initializePlayer set the flag
                    // applies the cap, so later track changes cannot undo the raise.
                    if (mSmallestBitrateOnPlaySet) {
                        // cap tracks at the smallest bitrate until the scheduled raise
                        DefaultTrackSelector.ParametersBuilder parametersSmallest = mTrackSelector.buildUponParameters();
                        // A maximum equal to the smallest bitrate leaves only the lowest track
                        // selectable; changeVideoBitrateIfSmallestSet checks for exactly this
                        // value before raising.
                        parametersSmallest.setMaxVideoBitrate(mSmallestBitrate);
                        mTrackSelector.setParameters(parametersSmallest);
                        mSmallestBitrateOnPlaySet = false;
                    }

                    Log.d(TAG, "[Bitrate info] Bitrate State: start_from_smallest bitrate (adaptive change): " + mSmallestBitrate);
                }
            }
            else {

                // Without start_from_smallest, a start_min value still sets a floor, e.g. 1200
                // kbps keeps every track below 1200000 bps out of selection.
                if (videoTrackStartMin > 0) {
                    DefaultTrackSelector.ParametersBuilder parametersStartMin = mTrackSelector.buildUponParameters();
                    parametersStartMin.setMinVideoBitrate(videoTrackStartMin);
                    mTrackSelector.setParameters(parametersStartMin);

                    Log.d(TAG, "[Bitrate info] Bitrate State: start_min bitrate: " + videoTrackStartMin);
                }
                else {
                    Log.d(TAG, "[Bitrate info] Bitrate State: largest bitrate and all below");
                }
            }
        }
    }

    /**
     * Bitrate stored by storeCurrentBitrate at a playing READY; it is 0 until then.
     */
    public int getCurrentBitrate(){

        return content.getVideoTrackBitrateInfo().getSelected_bitrate();
    }

    /**
     * Polled from the progress tick every 250 ms. Example: cap 800000, current bitrate 800000,
     * estimate 2500000; since 2500000 exceeds 800000 a raise is posted for one second later, and
     * clearing mScheduleBitrateChange makes it happen at most once per play.
     */
    public void changeVideoBitrateIfSmallestSet(){

        if (content.getVideoTrackBitrateInfo().isStart_from_smallest_bitrate() && mScheduleBitrateChange) {
            // A zero current bitrate means nothing has been stored yet, so there is nothing to
            // compare the estimate with.
            if(getCurrentBitrate() != 0) {
                // Confirms the smallest-track cap is still in place and was not replaced by
                // explicit min or max settings.
                if (mTrackSelector.getParameters().maxVideoBitrate == mSmallestBitrate) {
                    if (bandwidthMeter.getBitrateEstimate() > getCurrentBitrate()) {
                        // increase video bitrate
                        hndMaxVideoBitrateChange.postDelayed(this::raiseBitrateToLargest, 1000);
                        mScheduleBitrateChange = false;
                    }
                }
            }
        }
    }

    /**
     * Lifting the cap to the largest sorted bitrate lets adaptive selection move up as bandwidth
     * allows; it runs on the looper of hndMaxVideoBitrateChange.
     */
    private void raiseBitrateToLargest() {

        DefaultTrackSelector.ParametersBuilder parametersLargest = mTrackSelector.buildUponParameters();
        parametersLargest.setMaxVideoBitrate(mLargestBitrate);
        mTrackSelector.setParameters(parametersLargest);

        Log.d(TAG, "[Bitrate Info] bitrate ^^ GOING UP ^^");
        Log.d(TAG, "[Bitrate Info] bitrate bandwidth est: " + bandwidthMeter.getBitrateEstimate());

        mShowBuffering = false;
    }

    @Override
    public void onDrmKeysLoaded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

        // The mode chosen here takes effect only the next time buildDrmSessionManager runs.
        Log.d(TAG, "DRM: KeysLoaded");

        if (USPConfig.getConfig().getPlayerConfig().getDrmConfig().isOfflineLicenseEnabled() && drmOfflineKeySetId != null)
            drmSessionManagerMode = 1;
    }

    @Override
    public void onDrmKeysRemoved(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

        Log.d(TAG, "DRM: KeysRemoved");
        drmSessionManagerMode = DefaultDrmSessionManager.MODE_PLAYBACK;
    }

    @Override
    public void onDrmKeysRestored(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

        Log.d(TAG, "DRM: KeysRestored");
    }

    @Override
    public void onDrmSessionManagerError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, Exception e) {

        Log.e(TAG, "DRM: SessionManagerError [" + e.toString() + "]");
        drmSessionManagerMode = DefaultDrmSessionManager.MODE_PLAYBACK;
    }

    @Override
    public void onDroppedFrames(int droppedFrames, long elapsedMs) {

        Log.d(TAG, "droppedFrames [" + eventLogger.getSessionTimeString() + ", " + droppedFrames + "]");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

        Log.e(TAG, error.toString());

        shouldRetrySource = true;
        if (error.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = error.getRendererException();
                // A null codecInfo means no decoder was chosen at all, so the cause is narrowed to
                // a failed decoder query, a missing secure decoder or no decoder for the MIME
                // type.
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        Log.e(TAG, "Unable to query device decoders");
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        Log.e(TAG, "This device does not provide a secure decoder for " + decoderInitializationException.mimeType);
                    } else {
                        Log.e(TAG, "This device does not provide a decoder for " + decoderInitializationException.mimeType);
                    }
                } else {
                    Log.e(TAG, "Unable to instantiate decoder " + decoderInitializationException.codecInfo.name);
                }
            }
        }


        // Type to what_code mapping: source 0, renderer 1, remote 3, and any other type apart from
        // unexpected 2.
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                sendEvent("window.androidNativePlayerOnError", createJson(0, 0, "MEDIA_ERROR_UNSUPPORTED", "", ""));
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                sendEvent("window.androidNativePlayerOnError", createJson(1, 0, "MEDIA_ERROR_IO", "", ""));
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e(TAG, "ERROR type: UNEXPECTED!");
                break;
            case ExoPlaybackException.TYPE_REMOTE:
                Log.e(TAG, "ERROR type: REMOTE!");
                sendEvent("window.androidNativePlayerOnError", createJson(3, 0, "MEDIA_ERROR_REMOTE", "", ""));
                break;
            default:
                sendEvent("window.androidNativePlayerOnError", createJson(2, 0, "MEDIA_ERROR_UNKNOWN", "", ""));
                break;
        }
    }

	@Override
	public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Records every value passed in, including the pseudo progress state every 250 ms.
        USPLogExoPlayerBuffer.setPlayerState(playbackState);

        try {
            switch (playbackState) {
                case Player.STATE_ENDED:

                    Log.i(TAG, "State changed: STATE_ENDED");
                    eventLogger.zapPassingTime("STATE_ENDED");
                    // The page learns of the end through the same info function, using the custom
                    // rendering-stop code.
                    sendEvent("window.androidNativePlayerOnInfo", createJson(MEDIA_INFO_VIDEO_RENDERING_STOP, 0, "MEDIA_INFO_VIDEO_RENDERING_STOP", "", ""));

                    bufferLogStopTimer();
                    break;
                case Player.STATE_BUFFERING:

                    Log.i(TAG, "State changed: STATE_BUFFERING");
                    if (mShowBuffering) {
                        sendEvent("window.androidNativePlayerOnInfo", createJson(701, 0, "MEDIA_INFO_BUFFERING_START", "", ""));
                        mShowBuffering = true;
                    }
                    break;
                case Player.STATE_IDLE:

                    // Reached after stop or an error, so the getters then report 0 and an empty
                    // track list until playback is ready again.
                    mPosition = 0;
                    mDuration = 0;
                    mAudioTracksDataOutput = "[]";

                    bufferLogStopTimer();
                    break;
                case Player.STATE_READY:

                    Log.i(TAG, "State changed: STATE_READY");
                    // After a pause, the next READY (for example after a seek or rebuffer while
                    // paused) switches playback back on and clears the flag.
                    if (shouldResumeSource) {
                        mPlayer.setPlayWhenReady(true);
                        shouldResumeSource = false;
                    }

                    if (mPlayer != null) {
                        // A READY reached while paused sends nothing and skips the track and
                        // bitrate collection below.
                        if (mPlayer.getPlayWhenReady()) {
                            sendEvent("window.androidNativePlayerOnInfo", createJson(3, 0, "MEDIA_INFO_VIDEO_RENDERING_START", "", ""));
                            eventLogger.zapPassingTime("STATE_READY");
                            Log.d(TAG, "onPlayerStateChanged [" + eventLogger.getSessionTimeString() + "]");


                            // Starts the progress loop only the first time; later calls return at
                            // once.
                            updatePlayerProgress();
                            addAudioTracksInfo();

                            // Must run before showBitrateTrackTable, which marks the stored
                            // bitrate in its log.
                            storeCurrentBitrate();

                            showBitrateTrackTable();
                        }
                    }

                    bufferLogStopTimer();

                    // With early logging, buffer data is collected once the player is ready
                    if (USPLogExoPlayerBuffer.isEarlyLogging()) {
                        bufferDataCollector();
                    }
                    break;
                // Pseudo state posted by the progress task; it refreshes the cached position and
                // duration and runs the bitrate raise check.
                case MEDIA_INFO_VIDEO_PROGRESS:

                    if (mPlayer != null) {
                        mPosition = mPlayer.getCurrentPosition();
                        mDuration = mPlayer.getDuration();
                    }

                    if (mPlayer != null) {

                        // No progress events are sent while an ad is playing.
                        if (!mPlayer.isPlayingAd())
                            sendEvent("window.androidNativePlayerOnInfo", createJson(MEDIA_INFO_VIDEO_PROGRESS, 0, "MEDIA_INFO_VIDEO_PROGRESS", "", getPlayerProgress()));
                    }

                    if (!USPLogExoPlayerBuffer.isEarlyLogging()) {
                        bufferDataCollector();
                    }

                    changeVideoBitrateIfSmallestSet();
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Copies a snapshot of the player's buffer figures into the current Content and hands that
     * Content to the buffer logger.
     */
    private void bufferDataCollector() {

        if (mPlayer != null) {

            if (mPlayer.getApplicationLooper() != null) {

                content.getBufferInfo().setBufferPosition(mPlayer.getBufferedPosition());
                content.getBufferInfo().setDuration(mPlayer.getDuration());
                content.getBufferInfo().setTotalBufferedDuration(mPlayer.getTotalBufferedDuration());
                content.getBufferInfo().setCurrentLiveOffset(mPlayer.getCurrentLiveOffset());
                content.getBufferInfo().setBufferedPercentage(mPlayer.getBufferedPercentage());
                content.getBufferInfo().setCurrentPosition(mPlayer.getCurrentPosition());

                USPLogExoPlayerBuffer.bufferLogEvent(TAG, content);
            }
        }
    }

    private void bufferLogStopTimer() { USPLogExoPlayerBuffer.stopTimer(); }

    /**
     * Only logs; every caller carries on after it returns.
     */
    public void logException(Exception e) {

        Log.e(TAG, "mPlayer Exception: " + mPlayer + " " + e.toString());
    }

    @Override
    public void onRenderedFirstFrame() {

        eventLogger.zapPassingTime("onRenderedFirstFrame");
    	eventLogger.zapEnd();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        selectVideoTracksByBitrate();
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        eventLogger.zapPassingTime("onVideoDecoderInitialized");
        Log.d(TAG, "videoDecoderInitialized ["+eventLogger.getSessionTimeString() + ", "+decoderName+"]");
    }

    @Override
    public void onVideoDisabled(DecoderCounters decoderCounters) {

        eventLogger.zapPassingTime("onVideoDisabled");
        Log.d(TAG, "videoDisabled ["+eventLogger.getSessionTimeString() + "]");
    }

    @Override
    public void onVideoEnabled(DecoderCounters decoderCounters) {

        eventLogger.zapPassingTime("onVideoEnabled");
        Log.d(TAG, "videoEnabled ["+eventLogger.getSessionTimeString() + "]");
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

        Log.d(TAG, "videoFormatChanged [" + eventLogger.getSessionTimeString() + ", " + Format.toLogString(format) + "]");
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        USPLogVideoQualityChangeEvent.log(width, height, pixelWidthHeightRatio);

        // Saving current quality to class
        mCurrentQuality = height;
    }

    /**
     * Entry point without a licence URL, used by the constructor's warm-up.
     */
    void initializePlayer() {
        initializePlayer("");
    }

    /**
     * Player objects are reused. Every call sets the start-from-smallest flags for the content;
     * once mPlayer exists, a later call only stops it and rebuilds the DRM session manager
     * besides. The track selector, load control and listener registrations all carry
     * over from the first build, and so do bitrate caps and quality overrides set on the selector.
     */
    void initializePlayer(String drmLicenseUrl) {

        Log.i(TAG, "initializePlayer!");
        // Runs on the first call per instance and swaps the shared meter before any player is
        // built here.
        if (mFirstRun) {
            setAutoEstimate();
            mFirstRun = false;
        }

        // -- set buffering for preferences --

        // if explicitly start from smallest bitrate is set, use 1300/2600ms buffering, otherwise set it to 2000/5000ms
        if (content.getVideoTrackBitrateInfo().isStart_from_smallest_bitrate() &&
                content.getVideoTrackBitrateInfo().getStart_min_bitrate() <= 0 &&
                ("".equals(content.getContentId()) || !mCurrentChannel.equals(mPreviousChannel))) {
            // Smallest-first start applies only when no start_min is set and the content has no id
            // or its title differs from the last play, e.g. zapping from channel A to B sets both
            // flags, while replaying A with an id keeps the normal buffers.
            mSmallestBitrateOnPlaySet = true;
            mScheduleBitrateChange = true;
            mBufferForPlaybackMs = 1300;
            mBufferForPalaybackAfterRebufferMs = 2600;
        } else {
            mBufferForPlaybackMs = 2000;
            mBufferForPalaybackAfterRebufferMs = 5000;
        }
        // Updated after the comparison so the next call compares against this play's title.
        mPreviousChannel = content.getContentTitle();

        if (mPlayer != null) {
            Log.v(TAG, "initializePlayer does not destroy player between plays.");
            // Stopping before re-preparing drops the old source; the player and its listeners are
            // kept.
            mPlayer.stop();

            // A new session manager is built only when a licence URL is given; on failure the
            // error is logged and playback goes on with the previous manager.
            if(!drmLicenseUrl.isEmpty()) {
                try {
                    buildDrmSessionManager(C.WIDEVINE_UUID, drmLicenseUrl, null);
                }
                catch (UnsupportedDrmException e) {
                    logException(e);
                }
            }

        } else {

            Log.i(TAG, "initializePlayer!");

            final SimpleExoPlayer temp = mPlayer;

            if (mPlayer != null) {
                mPlayer.removeListener(eventLogger);
                mPlayer.removeListener(this);
                mPlayer.setPlayWhenReady(false);

                mainHandler.postDelayed(() -> {
                    Log.d(TAG, "mOldPlayer.release start!");
                    if (temp != null) {
                        temp.release();
                    }
                    Log.d(TAG, "mOldPlayer.release done!");
                }, 10 * 1000);
            }

            // On UnsupportedDrmException this returns before any player exists, so startPlayback's
            // next use of mPlayer throws and is caught there.
            if(!drmLicenseUrl.isEmpty()) {
                try {
                    buildDrmSessionManager(C.WIDEVINE_UUID, drmLicenseUrl, null);
                }
                catch (UnsupportedDrmException e) {
                    logException(e);
                    return;
                }
            }

            // Created lazily so the factory, the selector and its parameters survive across plays.
            if(videoTrackSelectionFactory == null)
                videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

            if(mTrackSelector == null)
                mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            if(loadControl == null) {

                DefaultLoadControl.Builder defaultLoadControlBuilder = new DefaultLoadControl.Builder();
                // The library's default min and max buffer sizes, with playback start thresholds
                // taken from the values chosen above.
                defaultLoadControlBuilder.setBufferDurationsMs(
                        DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
                        DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                        mBufferForPlaybackMs,
                        mBufferForPalaybackAfterRebufferMs);
                // Buffer duration targets win over byte-size limits when the two disagree.
                defaultLoadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
                loadControl = defaultLoadControlBuilder.build();
            }

            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);

            eventLogger.zapPassingTime("before player newSimpleInstance");
            // Uses the static meter that setAutoEstimate just replaced, so the player starts from
            // the 10 Mbps initial estimate.
            mPlayer = new SimpleExoPlayer.Builder(mContext, renderersFactory).setTrackSelector(mTrackSelector).setLoadControl(loadControl).setBandwidthMeter(BANDWIDTH_METER).build();
            eventLogger.zapPassingTime("after player newSimpleInstance");

            // Attaching the view lets the new player render into it.
            mPlayerView.setPlayer(mPlayer);
            eventLogger.zapPassingTime("after mPlayerView.setPlayer");

            // Listeners are registered only here, once per built player.
            mPlayer.addListener(this);
            mPlayer.addListener(eventLogger);
            // The library's logger writes analytics events to logcat, using the selector to
            // describe tracks.
            mPlayer.addAnalyticsListener(new EventLogger(mTrackSelector));
            mPlayer.addVideoListener(this);
            mPlayer.addMetadataOutput(eventLogger);
        }
    }

    /**
     * Unset values make startPlayback skip its seek and let prepare reset the position.
     */
    private void clearResumePosition() {

        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * For a non-seekable window the position is left unset, so a later resume starts from the
     * window's default position.
     */
    private void updateResumePosition() {

        resumeWindow = mPlayer.getCurrentWindowIndex();
        resumePosition = mPlayer.isCurrentWindowSeekable() ? Math.max(0, mPlayer.getCurrentPosition())
                : C.TIME_UNSET;
    }

    /**
     * Below API 18 it returns false without touching the existing manager. Key request properties
     * are read as name and value pairs, so with an odd-length array the last entry is ignored,
     * e.g. length 3 sets only pair 0 and 1.
     */
    private boolean buildDrmSessionManager(UUID drmScheme, String drmLicenseUrl,
                                           String[] keyRequestPropertiesArray) throws UnsupportedDrmException {
        if (Util.SDK_INT < 18) {
            return false;
        }
        // Licence requests go through an HTTP factory without the bandwidth meter, so they do not
        // count toward the bitrate estimate.
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(drmLicenseUrl,
                buildHttpDataSourceFactory(false));
        if (keyRequestPropertiesArray != null) {
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i],
                        keyRequestPropertiesArray[i + 1]);
            }
        }

        drmSessionManager = new DefaultDrmSessionManager(drmScheme,
                FrameworkMediaDrm.newInstance(drmScheme), drmCallback, null);
        // Applies the current mode and offline key set id, both maintained by the DRM key
        // callbacks.
        drmSessionManager.setMode(drmSessionManagerMode, /*keySetId*/ drmOfflineKeySetId);
        return true;
    }

    /**
     * Runs on the UI thread. The order matters: the player must exist before seeking, and the
     * repeat mode and play flag are set before prepare. shouldSendEvent is set only after prepare
     * returns without an exception.
     */
    private void startPlayback(String drmLicenseUrl, String mpdUrl, PlayContentMetaDataContext drmSessionScheme) {

        try {
            initializePlayer(drmLicenseUrl);

            mCurrentQuality = 0;

            // True when a resume window is set; prepare then gets resetPosition false so the seek
            // just made is kept.
            boolean isStartFromBeginning = resumeWindow != C.INDEX_UNSET;
            if (isStartFromBeginning) {
                mPlayer.seekTo(resumeWindow, resumePosition);
            }
            MediaSource mediaSource = buildMediaSource(mpdUrl);
            boolean loop = content.getContentLoop();
            // Each play forces FILL, replacing any format the page chose earlier.
            setPictureFormat(PICTURE_FORMAT_FILL);
            mPlayer.setRepeatMode(loop ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            mPlayer.setPlayWhenReady(shouldAutoPlay);
            // Passing resetState false keeps the player's existing state while the new source is
            // prepared.
            mPlayer.prepare(mediaSource, !isStartFromBeginning, false);
            shouldRetrySource = false;
            shouldSendEvent = true;
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Replaces the shared static meter; the factories and players built earlier keep the meter
     * they were given.
     */
    public void setAutoEstimate() {
        BANDWIDTH_METER = new DefaultBandwidthMeter.Builder(mContext).setInitialBitrateEstimate(BANDWIDTH_ESTIMATE).build();
    }

    // Source factory related things:

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // Side effect: with useBandwidthMeter this sets the bandwidthMeter field, which
        // changeVideoBitrateIfSmallestSet and raiseBitrateToLargest read; without, it is kept.
        DefaultBandwidthMeter meter = useBandwidthMeter ? BANDWIDTH_METER : null;
        if (meter != null) bandwidthMeter = meter;
        return new DefaultDataSourceFactory(mMainActivity, meter,
                buildHttpDataSourceFactory(meter));
    }

    /**
     * Passing null gives a factory that does no bandwidth accounting.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return buildHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * The user agent is built from the application's details plus a fixed token; a null meter
     * turns off transfer reporting.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {

        return new DefaultHttpDataSourceFactory(Util.getUserAgent(mMainActivity, "mediaapp_atv_prd"), bandwidthMeter);
    }

    /**
     * Chooses the source type by substring and the first match wins, e.g. a URL containing both
     * ".mpd" and ".m3u8" is treated as DASH. Escaped ampersands are turned back into "&" before
     * the URI is parsed.
     */
    private MediaSource buildMediaSource(String url) {

        int type;
        if (url.contains(".mpd")) type = C.TYPE_DASH;
        else if (url.contains(".m3u8")) type = C.TYPE_HLS;
        else if (url.contains("/Manifest")) type = C.TYPE_SS;
        else type = C.TYPE_OTHER;

        Uri uri = Uri.parse(url.replace("&amp;", "&"));


        switch (type) {

            case C.TYPE_HLS:
                Log.d(TAG,"Source type: HLS");
                // HLS uses a metered factory and chunkless preparation; no DRM session manager is
                // attached.
                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(buildDataSourceFactory(true));
                factory.setAllowChunklessPreparation(true);
                HlsMediaSource hlsMediaSource = factory.createMediaSource(uri);
                 hlsMediaSource.addEventListener(mainHandler, eventLogger);
                return hlsMediaSource;

            case C.TYPE_SS:
                Log.d(TAG,"Source type: SS");
                // Chunks load through the constructor's metered factory, while the manifest loads
                // through a factory without the meter.
                SsMediaSource.Factory ssMediaSourceFactory = new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)
                );
                return ssMediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));

            case C.TYPE_DASH:
                Log.d(TAG,"Source type: DASH");
                // DASH is the only type given the DRM session manager and the DRM event listener.
                DashMediaSource.Factory dashMediaSourceFactory = new DashMediaSource.Factory(buildDataSourceFactory(true));

                dashMediaSourceFactory.setManifestParser(new DashManifestParser());
                dashMediaSourceFactory.setDrmSessionManager(this.drmSessionManager);

                // DAL_2 paths use a 6h live offset, others the "delay" query parameter or 30s

                MediaItem.Builder builder = new MediaItem.Builder();
                builder.setUri(uri);
                long msOffset;
                String path = uri.getPath();
                if (path.startsWith("/DAL_2")) {
                    msOffset = 21600000;
                } else {
                    try {
                        // The delay parameter is in seconds, e.g. delay=45 gives 45000 ms; a value
                        // that does not parse falls back to 30000.
                        String liveoffset = uri.getQueryParameter("delay");
                        if (liveoffset != null && !liveoffset.isEmpty()) {
                            long calc = Long.parseLong(liveoffset);
                            calc = calc * 1000;
                            msOffset = calc;
                        } else {
                            msOffset = 30000;
                        }
                    } catch (Exception e) {
                        msOffset = 30000;
                    }
                }
                // Only offsets above 30 seconds are applied, e.g. 45000 is set, while 30000 or
                // delay=20 leave the live target offset unchanged.
                if (msOffset > 30000) {
                    try {
                        Log.d(TAG,"[BUFFER INFO] setliveTargetOffsetMs: "+ msOffset);
                        builder.setLiveTargetOffsetMs(msOffset);
                    } catch (Exception e) {
                        Log.d(TAG,"Exception setting up liveTargetOffset: ", e);
                    }
                }

                MediaItem dashItem = builder.build();
                DashMediaSource dashMediaSource = dashMediaSourceFactory.createMediaSource(dashItem);
                // Source events go to the current event logger on mainHandler, and DRM events go
                // to this object.
                dashMediaSource.addEventListener(mainHandler, eventLogger);
                dashMediaSource.addDrmEventListener(mainHandler, this);
                return dashMediaSource;

            case C.TYPE_OTHER:
                Log.d(TAG,"Source type: Other");
                // Progressive playback uses the constructor's factory and the default set of
                // container extractors.
                ProgressiveMediaSource extractorMediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory,
                        new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
                extractorMediaSource.addEventListener(mainHandler, eventLogger);
                return extractorMediaSource;

            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Builds a policy with a fixed 1 s retry delay, a minimum retry count of 0 and a 60 s
     * blacklist for each failing load.
     */
    private static LoadErrorHandlingPolicy getMyErrorHandlingPolicy() {

        return new LoadErrorHandlingPolicy() {
            @Override
            public long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount) {
                return 1000;
            }

            @Override
            public int getMinimumLoadableRetryCount(int dataType) {
                return 0;
            }

            @Override
            public long getBlacklistDurationMsFor(int dataType, long loadDurationMs,
                                                  IOException exception, int errorCount) {
                return 60000;
            }
        };
    }


    // Interface related things:

    public interface playerCallback<T> {
        /**
         * Receives mPlayer as read when the callback runs on the player's application looper.
         */
        void callback(SimpleExoPlayer player);
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean isPlaying() {
        final boolean [] temp = new boolean [] {false};
        synchronized (mMonitor) {
            getPlayerThread(new playerCallback() {
                @Override
                public void callback(SimpleExoPlayer player) {
                    if (player != null)
                        temp [0] = player.getPlayWhenReady();
                    else
                        temp [0] = false;
                }
            });
            try {
                mMonitor.wait(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return temp [0];
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public long getDuration () {
        return mDuration;
    }

    /**
     * Posts the callback to a Handler on the looper from mPlayer.getApplicationLooper(), and does nothing when either
     * is null. notifyAll sits in finally so a waiter wakes even if the callback throws.
     */
    public void getPlayerThread(final playerCallback callback) {
        if (mPlayer != null && mPlayer.getApplicationLooper() != null) {
            new Handler(mPlayer.getApplicationLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mMonitor) {
                        try {
                            // Passes mPlayer as read at run time, which may differ from the player
                            // present when the post was made.
                            callback.callback(mPlayer);
                        } catch (Exception e) {
                            Log.e(TAG, "getPlayerThread", e);
                        } finally {
                            mMonitor.notifyAll();
                        }
                    }
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public long getCurrentVideoPosition() {
        return mPosition;
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void pause() {

        Log.i(TAG, "Pause");
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mPlayer != null) {
                        mPlayer.setPlayWhenReady(false);
                        shouldResumeSource = true;
                    }
                } catch (Exception e) {
                    logException(e);
                }
            }
        });
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void resume() {

        Log.i(TAG, "Resume");
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mPlayer != null) {
                        mPlayer.setPlayWhenReady(true);
                    }
                } catch (Exception e) {
                    logException(e);
                }
            }
        });
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void seek(final String milliseconds) {

        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    long position = Long.parseLong(milliseconds);
                    Log.i(TAG, "Seek to: " + position);
                    if (mPlayer != null) {
                        mPlayer.seekTo(position);
                    }
                } catch (Exception e) {
                    logException(e);
                }
            }
        });
    }

    @Override
    public void sendTTXPageCommand(String str) {
        // Not supported currently
        Log.e(TAG, "sendTTXPageCommand NOT IMPLEMENTED");
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setPictureFormat(int pictureFormat) {

        final int pictureFmt = pictureFormat;

        mMainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    mPictureFormat = pictureFmt;
                    Log.i(TAG, "Set picture format: " + mPictureFormat);
                    if (mPlayerView != null) {

                        SystemControlManager systemControlManager = USPFramework.getSystemControlManager();
                        if (systemControlManager != null) {
                            systemControlManager.writeSysFs("/sys/class/video/screen_mode", "0x1");
                        }

                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mPlayerView.getLayoutParams();
                        marginLayoutParams.width = mPictureWidth;
                        marginLayoutParams.height = mPictureHeight;
                        marginLayoutParams.topMargin = mPictureMarginTop;
                        marginLayoutParams.leftMargin = mPictureMarginLeft;
                        switch (mPictureFormat) {
                            case PICTURE_FORMAT_ZOOM_1:
                            case PICTURE_FORMAT_ZOOM_2:
                            case PICTURE_FORMAT_ZOOM_3:
                            case PICTURE_FORMAT_ZOOM_4:
                                // Example for ZOOM_2 on a 1920x1080 screen: step 240, width 2160,
                                // height 2160 / 16 * 9 = 1215, top margin moves up by (1215 -
                                // 1080) / 2 = 67 and left margin by 120.
                                final int step = PICTURE_FORMAT_ZOOM_STEP * mPictureFormat;
                                marginLayoutParams.width += step;
                                // Dividing before multiplying truncates, so the height is always a
                                // multiple of 9 and the view stays in 16:9 proportion.
                                marginLayoutParams.height = marginLayoutParams.width / 16 * 9;
                                marginLayoutParams.topMargin -= ((marginLayoutParams.height - mPictureHeight) / 2);
                                marginLayoutParams.leftMargin -= step / 2;
                                mPlayerView.setLayoutParams(marginLayoutParams);
                                Log.i(TAG, "Set zoom picture format: " + step);
                                break;
                            case PICTURE_FORMAT_FIT:
                                Log.i(TAG, "Set fit picture format");
                                mPlayerView.setLayoutParams(marginLayoutParams);
                                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                                if (mPlayerView.isDrawingCacheEnabled()) {
                                    mPlayerView.destroyDrawingCache();
                                }
                                break;
                            case PICTURE_FORMAT_FILL:
                                Log.i(TAG, "Set fill picture format");
                                mPlayerView.setLayoutParams(marginLayoutParams);
                                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                                if (mPlayerView.isDrawingCacheEnabled()) {
                                    mPlayerView.destroyDrawingCache();
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    logException(e);
                }
            }
        });
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setPictureFormat() {

        Log.i(TAG, "Set default picture format");
        setPictureFormat(PICTURE_FORMAT_FIT);
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getPictureFormats() {

        String tempFormats = "";

        tempFormats += "[";
        for (int i = 0; i < mPictureFormats.length; i++) {
            String pictureFormatName = "";
            switch (mPictureFormats[i]) {
                case PICTURE_FORMAT_FIT:
                    pictureFormatName = mContext.getString(R.string.picture_format_fit);
                    break;
                case PICTURE_FORMAT_ZOOM_1:
                    pictureFormatName = mContext.getString(R.string.picture_format_zoom) + " " + 1;
                    break;
                case PICTURE_FORMAT_ZOOM_2:
                    pictureFormatName = mContext.getString(R.string.picture_format_zoom) + " " + 2;
                    break;
                case PICTURE_FORMAT_ZOOM_3:
                    pictureFormatName = mContext.getString(R.string.picture_format_zoom) + " " + 3;
                    break;
                case PICTURE_FORMAT_ZOOM_4:
                    pictureFormatName = mContext.getString(R.string.picture_format_zoom) + " " + 4;
                    break;
                case PICTURE_FORMAT_FILL:
                    pictureFormatName = mContext.getString(R.string.picture_format_fill);
                    break;

            }
            tempFormats += "{\"name\": \""+ pictureFormatName +"\", \"value\": \""+ mPictureFormats[i] +"\"}";
            if (i + 1 < mPictureFormats.length)
                tempFormats += ",";
        }
        tempFormats += "]";

        Log.d(TAG, "Get formats: " + tempFormats);
        return tempFormats;
    }

    @Override
    public void selectTeletextTrack(String str) {
        // Not supported currently
        Log.e(TAG, "selectTeletextTrack NOT IMPLEMENTED");
    }

    @Override
    public String getTeletextTracks() {
        // Not supported currently
        Log.e(TAG, "getTeletextTracks NOT IMPLEMENTED");
        return "[]";
    }

    @Override
    public String getSelectedTeletextTrack() {
        // Not supported currently
        Log.e(TAG, "getSelectedTeletextTrack NOT IMPLEMENTED");
        return "";
    }

    @Override
    public void selectSubtitleTrack(String str) {
        // Not supported currently
        Log.e(TAG, "selectSubtitleTrack NOT IMPLEMENTED");
    }

    @Override
    public String getSubtitleTracks() {
        // Not supported currently
        Log.e(TAG, "getSubtitleTracks NOT IMPLEMENTED");
        return "[]";
    }

    @Override
    public String getSelectedSubtitleTrack() {
        // Not supported currently
        Log.e(TAG, "getSelectedSubtitleTrack NOT IMPLEMENTED");
        return "";
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setQuality(int str) {

        final int quality = str;
        mMainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.i(TAG, "Set quality: " + quality);
                    if (quality == 0) {
                        DefaultTrackSelector.ParametersBuilder parametersAuto = mTrackSelector.buildUponParameters();
                        parametersAuto.clearSelectionOverrides(0);
                        mTrackSelector.setParameters(parametersAuto);
                        mOverrideQuality = false;
                    } else {
                        // Before tracks are mapped this is null, and the resulting exception is
                        // caught and logged below.
                        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
                        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(0);

                        if (trackGroups.length != 0) {
                            TrackGroup trackGroup = trackGroups.get(0);
                            int qualities[] = new int[trackGroup.length];
                            int qualityIndex = 0;
                            boolean foundQuality = false;
                            for (int i = 0; i < trackGroup.length; ++i) {
                                qualities[i] = trackGroup.getFormat(i).height;
                                if (quality == qualities[i]) {
                                    qualityIndex = i;
                                    foundQuality = true;
                                }
                            }
                            if (!foundQuality) {
                                qualityIndex = 0;
                                for (int i = 1; i < qualities.length; ++i) {
                                    if (Math.abs(quality - qualities[qualityIndex]) > Math.abs(quality - qualities[i])) {
                                        qualityIndex = i;
                                    }
                                }
                            }
                            DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(0, qualityIndex);
                            DefaultTrackSelector.ParametersBuilder parametersBuilder = mTrackSelector.buildUponParameters();
                            parametersBuilder.setSelectionOverride(0, trackGroups, selectionOverride);
                            mTrackSelector.setParameters(parametersBuilder);
                            mOverrideQuality = true;
                        }
                    }
                }
                catch (Exception e) {
                    logException(e);
                }
            }
        });
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setQuality() {
        setQuality(0);
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public int getQuality() {

        return mOverrideQuality ? mCurrentQuality : 0;
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getQualities() {

        String tempFormats = "";

        tempFormats += "[";
        tempFormats += "{\"name\": \"Auto\", \"value\": \"0\"}";
        // Before tracks are mapped only "Auto" is offered.
        if (mTrackSelector != null && mTrackSelector.getCurrentMappedTrackInfo() != null) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(0);
            if (trackGroups.length != 0) {

                TrackGroup trackGroup = trackGroups.get(0);

                int qualities[] = new int[trackGroup.length];

                for (int i = 0; i < trackGroup.length; ++i) {

                    qualities[i] = trackGroup.getFormat(i).height;
                }

                Arrays.sort(qualities);

                for (int i = 0; i < qualities.length; i++) {

                    String pictureFormatName = "";
                    int formatValue = qualities[i];

                    if (formatValue != 0 && formatValue != C.LENGTH_UNSET) {
                        pictureFormatName = Integer.toString(formatValue);
                        tempFormats += ",{\"name\": \"" + pictureFormatName + "p\", \"value\": \"" + pictureFormatName + "\"}";
                    }
                }
            }
        }
        tempFormats += "]";

        Log.i(TAG, "Get qualities: " + tempFormats);
        return tempFormats;
    }

    @Override
    public void selectAudioTrack(String str) {

        if (mPlayer == null || mPlayer.getAudioFormat() == null) {
            Log.e(TAG, "Cannot select audio track " + str + ", audio format is null! Please check licence!");
            return;
        }

        DefaultTrackSelector.ParametersBuilder parametersBuilder =
                mTrackSelector.getParameters().buildUpon();
        parametersBuilder.setPreferredAudioLanguage(str);
        mTrackSelector.setParameters(parametersBuilder);

        Log.i(TAG, "Selecting audio track, language: " + mPlayer.getAudioFormat().language);

    }

    @Override
    public String getAudioTracks() {

        Log.d(TAG, "Audio track dataOutputFormat: " + mAudioTracksDataOutput);

        return mAudioTracksDataOutput;
    }

    @Override
    public String getSelectedAudioTrack() {

        if (mPlayer == null || mPlayer.getAudioFormat() == null) {
            Log.e(TAG, "Cannot get selected audio track, audio format is null, please check licence!");
            return null;
        }

        String audioTrack = mPlayer.getAudioFormat().language;
        Log.i(TAG, "Selected audio track is: " + audioTrack);
        return audioTrack;
    }

    private void addAudioTracksInfo() {

        if (mPlayer != null && mPlayer.getCurrentTrackGroups() != null) {

            Log.i(TAG, "Total audio tracks: " + mPlayer.getCurrentTrackGroups().length);

            mAudioTracksDataOutput = "[";

            for (int i = 0; i < mPlayer.getCurrentTrackGroups().length; i++) {

                // Only audio groups are audio tracks; video and text groups are left out.
                if (!MimeTypes.isAudio(mPlayer.getCurrentTrackGroups().get(i).getFormat(0).sampleMimeType))
                    continue;
                if (mAudioTracksDataOutput.length() > 1)
                    mAudioTracksDataOutput = mAudioTracksDataOutput + ",";

                mAudioTracksDataOutput = mAudioTracksDataOutput +
                                            "{ \"id\": \"" + mPlayer.getCurrentTrackGroups().get(i).getFormat(0).language +
                                            "\",\"sample_rate\": \"" + mPlayer.getCurrentTrackGroups().get(i).getFormat(0).sampleRate +
                                            "\",\"language_code\": \"" + mPlayer.getCurrentTrackGroups().get(i).getFormat(0).language +
                                            "\"}";
            }
            mAudioTracksDataOutput = mAudioTracksDataOutput + "]";

            if (mPlayer != null) {
                if (mPlayer.getAudioFormat() != null) {
                    Log.d(TAG, "Current audio track language: " + mPlayer.getAudioFormat().language);
                }
                else {
                    Log.e(TAG, "Cannot get current audio track, audio format is null, please check licence!");
                }
            }
        }
        else {
            Log.e(TAG, "Cannot add audio track output data, current track group is null!");
        }
    }

    public void getVideoTracksInfo() {

        if (mTrackSelector.getCurrentMappedTrackInfo() == null) {
            Log.e(TAG, "Cannot get video track info, current track group is null!");
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(0);

        if (trackGroups.length == 0) {
            Log.e(TAG, "Cannot get video track array, track length is null!");
            return;
        }

        TrackGroup trackGroup = trackGroups.get(0);

        Log.i(TAG, "Total video tracks: " + trackGroup.length);

        mVideoTrackBitrateArray = new int[trackGroup.length];
        for (int i = 0; i < trackGroup.length; ++i) {

            mVideoTrackBitrateArray[i] = trackGroup.getFormat(i).bitrate;
        }
    }

    public int convertToBps (int kbitrate) {

        // Check if actual value set
        if (kbitrate <= 0) {
            return 0;
        }

        int bitsPerSecond = kbitrate * 1000;
        Log.d(TAG, "[Bitrate info] Convert bitrate " + kbitrate + "kbps to bps: " + bitsPerSecond);

        return bitsPerSecond;
    }

    public void showBitrateTrackTable () {

        int[] selectedBitrate = new int[0];

        // bitrates of the currently selected video tracks
        if (mPlayer != null) {
            if (mPlayer.getCurrentTrackSelections() != null) {
                if(mPlayer.getCurrentTrackSelections().get(0) != null) {

                    selectedBitrate = new int[mPlayer.getCurrentTrackSelections().get(0).length()];
                    Log.d(TAG, "[Bitrate info] Selected bitrate tracks: " + mPlayer.getCurrentTrackSelections().get(0).length());

                    for (int i = 0; i < mPlayer.getCurrentTrackSelections().get(0).length(); ++i) {

                        selectedBitrate[i] = mPlayer.getCurrentTrackSelections().get(0).getFormat(i).bitrate;
                    }
                }
            }
        }

        if (mVideoTrackBitrateArray == null)
            return;

        Log.i(TAG, "[Bitrate info] Available bitrate tracks: ");

        for (int i = 0; i < mVideoTrackBitrateArray.length; ++i) {

            if(mVideoTrackBitrateArray[i] == content.getVideoTrackBitrateInfo().getSelected_bitrate()) {

                Log.i(TAG, "[Bitrate info] " + i + ": -->[" + mVideoTrackBitrateArray[i] + "]<---");
            }
            else {

                boolean selected = false;
                for (int y = 0; y < selectedBitrate.length; y++) {

                    if(mVideoTrackBitrateArray[i] == selectedBitrate[y] && mVideoTrackBitrateArray[i] != content.getVideoTrackBitrateInfo().getSelected_bitrate()) {

                        Log.i(TAG, "[Bitrate info] " + i + ": *" + selectedBitrate[y] + "*");
                        selected = true;
                    }
                }
                if(!selected) {

                    Log.i(TAG, "[Bitrate info] " + i + ": " + mVideoTrackBitrateArray[i]);
                }
            }
        }
    }

    public void storeCurrentBitrate () {

        if (mPlayer != null) {
            if (mPlayer.getVideoFormat() != null) {
                content.getVideoTrackBitrateInfo().setSelected_bitrate(mPlayer.getVideoFormat().bitrate);

                Log.i(TAG, "[Bitrate info] Current bitrate: " + content.getVideoTrackBitrateInfo().getSelected_bitrate());
            }
        }
    }

   private void updatePlayerProgress() {

       if (progressRunnable != null) {
           return;
       } else {
           progressRunnable = new Runnable() {
               @Override
               public void run() {
                   try {
                       if (mPlayer != null) {
                           final int state = mPlayer.getPlaybackState();
                           if (state == Player.STATE_READY || state == Player.STATE_BUFFERING) {
                               onPlayerStateChanged(mPlayer.getPlayWhenReady(), MEDIA_INFO_VIDEO_PROGRESS);
                           }
                       }
                       mainHandler.postDelayed(this, 250);
                   } catch (Exception e) {
                       logException(e);
                   }
               }
           };
       }
       mainHandler.post(progressRunnable);
    }

    private String getPlayerProgress() {

        String tempJson = "";

        tempJson += "{ ";

        tempJson += "\"current_position\": " + getCurrentVideoPosition() + " ,";
        tempJson += "\"duration\": " + getDuration();

        tempJson += "}";

        return tempJson;
    }

    private String createJson(int what_code, int extra_info_code, String what, String extra_info, String data){

        String tempJson = "";

        tempJson += "{ ";

        tempJson += "\"what\": \"" + what + "\" ,";
        tempJson += "\"what_code\": " + Integer.toString(what_code) + " ,";
        tempJson += "\"extra_info\": \"" + extra_info + "\" ,";
        tempJson += "\"extra_info_code\": \"" + Integer.toString(extra_info_code) + "\"";

        if(!data.isEmpty() && !data.isEmpty())
            tempJson = tempJson + "," + "\"data\": " + data;

        tempJson = tempJson + "}";

        return tempJson;
    }

    private void sendEvent(String function, String data) {

        if (shouldSendEvent) {
            // Measure delivery speed
            long millisLoad = System.currentTimeMillis();

            final String jsScript = "javascript: " + function + "(" + data + ")";
            Log.d(TAG, jsScript);
            mAppView.load(jsScript, null);

            // Measure delivery speed
            Log.d(TAG, "event consumed in " + (System.currentTimeMillis() - millisLoad) +"ms text :"+data);
        }
    }

    public void notifySignalQuality(PlayerPerformanceMeasurement score, PlayerPerformanceMeasurement averageScore) {
        // Forwards the measurements to the owning MetaPlayer with this object as the source.
        mMetaPlayer.notifySignalQuality(this, score, averageScore);
    }

}
