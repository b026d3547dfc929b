package com.lanvetix.cw.players.meta;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.system.PlayerFactory;
import com.lanvetix.cw.players.system.PlayerViewFactory;
import com.lanvetix.cw.players.system.exo_player.ExoPlayerMetaInterface;
import com.lanvetix.cw.players.system.exo_player.ExoPlayerView;
import com.lanvetix.cw.players.system.media_player.MediaPlayerMetaInterface;
import com.lanvetix.cw.players.system.media_player.MediaPlayerView;
import com.lanvetix.cw.players.system.tif.TIFPlayerMetaInterface;
import com.lanvetix.cw.players.system.tif.TIFPlayerView;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.webapp.AppView;

import org.json.JSONObject;

/**
 * One player of the web app. It owns a layout behind the AppView holding the three backends'
 * views, and plays each URL on the backend that fits it: dvb:// on the TV Input Framework,
 * rtp:// and udp:// (or any URL when the native player is the default) on MediaPlayer, others on
 * ExoPlayer. Must be created on the UI thread.
 */
public class MetaPlayer {
    private static String sChannelName = "";

    private final String mPlayerId;
    private final MainActivity mMainActivity;
    private final AppView mAppView;
    private final RelativeLayout mContentLayout;
    private final MediaPlayerView mMediaPlayerView;
    private final ExoPlayerView mExoPlayerView;
    private final TIFPlayerView mTifPlayerView;
    private final MediaPlayerMetaInterface mMediaPlayer;
    private final ExoPlayerMetaInterface mExoPlayer;
    private final TIFPlayerMetaInterface mTifPlayer;
    private MetaPlayerInterface mCurrentPlayer;
    private MetaPlayerViewInterface mCurrentPlayerView;

    MetaPlayer(String playerId, MainActivity mainActivity, AppView appView, RelativeLayout.LayoutParams layout) {
        mPlayerId = playerId;
        mMainActivity = mainActivity;
        mAppView = appView;
        mContentLayout = new RelativeLayout(mainActivity);
        mContentLayout.setLayoutParams(layout);
        ((ViewGroup) appView.getParent()).addView(mContentLayout, 0);

        mMediaPlayerView = PlayerViewFactory.createAndroidPlayerView(mainActivity, appView, null, mContentLayout);
        mExoPlayerView = PlayerViewFactory.createUSPExoPlayerView(mainActivity, null, mContentLayout);
        mTifPlayerView = PlayerViewFactory.createTIFPlayerView(mainActivity, appView, null, mContentLayout);
        mMediaPlayer = PlayerFactory.createAndroidPlayer(this, appView, mainActivity, mMediaPlayerView);
        mExoPlayer = PlayerFactory.createUSPExoPlayer(this, appView, mainActivity, mExoPlayerView);
        mTifPlayer = PlayerFactory.createTIFPlayer(this, appView, mainActivity, mTifPlayerView);

        if (USPFramework.isNativePlayerDefault()) {
            mCurrentPlayer = mMediaPlayer;
            mCurrentPlayerView = mMediaPlayerView;
        } else {
            mCurrentPlayer = mExoPlayer;
            mCurrentPlayerView = mExoPlayerView;
        }
    }

    public String getPlayerID() {
        return mPlayerId;
    }

    public MetaPlayerInterface getCurrentPlayer() {
        return mCurrentPlayer;
    }

    public MetaPlayerViewInterface getCurrentPlayerView() {
        return mCurrentPlayerView;
    }

    public TIFPlayerMetaInterface getTifPlayerInterface() {
        return mTifPlayer;
    }

    /**
     * The name of the channel last played by any player ("" before the first).
     */
    public static String getChannelName() {
        return sChannelName;
    }

    /**
     * A null licence counts as none, a null context as the default language preferences.
     */
    public void play(String url, String licence, String metaData, PlayContentMetaDataContext metaDataContext) {
        if (metaDataContext == null) {
            metaDataContext = new PlayContentMetaDataContext();
        }
        if (licence == null) {
            licence = "";
        }
        try {
            sChannelName = new JSONObject(metaData).optString("channel_name", "");
        } catch (Exception e) {
            sChannelName = "";
        }

        MetaPlayerInterface player;
        MetaPlayerViewInterface view;
        TIFPlayerMetaInterface.setOnDVBChannel(url.startsWith("dvb://"));
        if (url.startsWith("dvb://")) {
            player = mTifPlayer;
            view = mTifPlayerView;
        } else if (url.startsWith("rtp://") || url.startsWith("udp://") || USPFramework.isNativePlayerDefault()) {
            player = mMediaPlayer;
            view = mMediaPlayerView;
        } else {
            player = mExoPlayer;
            view = mExoPlayerView;
        }
        if (player != mCurrentPlayer) {
            mCurrentPlayer.stop();
            mCurrentPlayerView.hide();
        }
        mCurrentPlayer = player;
        mCurrentPlayerView = view;
        view.show();
        player.play(url, licence, metaDataContext, metaData);
    }

    public void stop() {
        mCurrentPlayer.stop();
    }

    public void sendTTXPageCommand(String command) {
        mTifPlayer.sendTTXPageCommand(command);
    }

    public void setVideoPlayerContentLayout(RelativeLayout.LayoutParams layout) {
        mMainActivity.runOnUiThread(() -> mContentLayout.setLayoutParams(layout));
    }

    /**
     * Passes a backend's signal readings on to the web app through the player bridge.
     */
    public void notifySignalQuality(MetaPlayerInterface source, PlayerPerformanceMeasurement quality, PlayerPerformanceMeasurement strength) {
        if (mAppView.getUSPPlayerInterface() != null) {
            mAppView.getUSPPlayerInterface().notifySignalQuality(quality, strength);
        }
    }

    /**
     * Stops every backend and removes the views. On the UI thread.
     */
    void release() {
        mCurrentPlayer.stop();
        mMainActivity.unregisterReceiver(mTifPlayer);
        ((ViewGroup) mContentLayout.getParent()).removeView(mContentLayout);
    }
}
