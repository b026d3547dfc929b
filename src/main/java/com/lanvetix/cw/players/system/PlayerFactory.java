/*
 * Static factories that wrap a MetaPlayer, an AppView, a MainActivity and a player-specific view
 * into the matching meta interface for the platform media player, ExoPlayer or the TIF player.
 * Each call builds a new instance and does nothing else. The view must therefore already exist,
 * for example one made by PlayerViewFactory.
 */
package com.lanvetix.cw.players.system;

import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.meta.MetaPlayer;
import com.lanvetix.cw.players.system.exo_player.ExoPlayerMetaInterface;
import com.lanvetix.cw.players.system.exo_player.ExoPlayerView;
import com.lanvetix.cw.players.system.media_player.MediaPlayerMetaInterface;
import com.lanvetix.cw.players.system.media_player.MediaPlayerView;
import com.lanvetix.cw.players.system.tif.TIFPlayerMetaInterface;
import com.lanvetix.cw.players.system.tif.TIFPlayerView;
import com.lanvetix.cw.webapp.AppView;

public class PlayerFactory {

    public static MediaPlayerMetaInterface createAndroidPlayer(MetaPlayer _metaPlayer, AppView _appView, MainActivity _mainActivity, MediaPlayerView _mediaPlayerView) {
        MediaPlayerMetaInterface ap = new MediaPlayerMetaInterface(_metaPlayer, _appView, _mainActivity, _mediaPlayerView);
        return ap;
    }

    /**
     * The ExoPlayer variant takes the same kind of arguments as the other two and passes them
     * straight through.
     */
    public static ExoPlayerMetaInterface createUSPExoPlayer(MetaPlayer _metaPlayer, AppView _appView, MainActivity _mainActivity, ExoPlayerView _exoPlayerView) {
        ExoPlayerMetaInterface usp = new ExoPlayerMetaInterface(_metaPlayer, _appView, _mainActivity, _exoPlayerView);

        return usp;
    }

    public static TIFPlayerMetaInterface createTIFPlayer(MetaPlayer _metaPlayer, AppView _appView, MainActivity _mainActivity, TIFPlayerView _tifPlayerView) {
        TIFPlayerMetaInterface tif = new TIFPlayerMetaInterface(_metaPlayer, _appView, _mainActivity, _tifPlayerView);
        return tif;
    }
}
