package com.lanvetix.cw.util;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class ViewUtil {
    private static final String TAG = "ViewUtil";

    /**
     * Views may only be touched on the UI thread, so the change is posted there.
     */
    public static void setViewVisibility(Activity activity, View view, int visibility) {
        activity.runOnUiThread(() -> view.setVisibility(visibility));
    }

    /**
     * Paints the surface black, so no last video frame stays on screen.
     */
    public static void clearSurface(SurfaceView surfaceView) {
        SurfaceHolder holder = surfaceView.getHolder();
        try {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot clear the surface: " + e.getMessage());
        }
    }
}
