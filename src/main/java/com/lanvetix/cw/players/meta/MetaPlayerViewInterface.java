package com.lanvetix.cw.players.meta;

import android.view.SurfaceView;

/**
 * The view of one player backend.
 */
public interface MetaPlayerViewInterface {

    void hide();

    void show();

    void setVideoSurface(SurfaceView surfaceView);

    void clearVideoSurface();
}
