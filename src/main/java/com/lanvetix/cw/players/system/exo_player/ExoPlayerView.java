package com.lanvetix.cw.players.system.exo_player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.meta.MetaPlayerViewInterface;
import com.lanvetix.cw.util.ViewUtil;

/**
 * The ExoPlayer's view. It renders into its own surface, so a separate video surface is not used.
 */
public class ExoPlayerView extends PlayerView implements MetaPlayerViewInterface {
    private static final String TAG = "ExoPlayerView";
    private final MainActivity mMainActivity;
    private SurfaceView mVideoSurfaceView;

    public ExoPlayerView(Context context, MainActivity mainActivity, SurfaceView videoSurfaceView) {
        super(context);
        mMainActivity = mainActivity;
        mVideoSurfaceView = videoSurfaceView;
    }

    @Override
    public void hide() {
        Log.i(TAG, "hide");
        ViewUtil.setViewVisibility(mMainActivity, this, View.INVISIBLE);
    }

    @Override
    public void show() {
        Log.i(TAG, "show");
        ViewUtil.setViewVisibility(mMainActivity, this, View.VISIBLE);
    }

    @Override
    public void setVideoSurface(SurfaceView surfaceView) {
        mVideoSurfaceView = surfaceView;
    }

    @Override
    public void clearVideoSurface() {
        if (mVideoSurfaceView != null) {
            ViewUtil.clearSurface(mVideoSurfaceView);
        }
    }
}
