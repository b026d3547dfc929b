/*
 * Gives the media player a SurfaceView subclass whose measuring and construction behave exactly
 * like a plain SurfaceView.
 */
package com.lanvetix.cw.players.system.media_player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class MediaPlayerSurfaceView extends SurfaceView {

    public MediaPlayerSurfaceView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Layout inflation from XML requires this constructor that takes an AttributeSet.
     */
    public MediaPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
