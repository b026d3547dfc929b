/*
 * Creates the three player views, each made invisible and attached to the given root layout, and
 * builds RelativeLayout parameters from alignment flags. Every view is built with the application
 * context from App.getContext rather than the activity.
 */
package com.lanvetix.cw.players.system;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.system.exo_player.ExoPlayerView;
import com.lanvetix.cw.players.system.media_player.MediaPlayerView;
import com.lanvetix.cw.players.system.tif.TIFPlayerView;
import com.lanvetix.cw.webapp.AppView;

public class PlayerViewFactory {

    public static MediaPlayerView createAndroidPlayerView(MainActivity _mainActivity, AppView _appView, SurfaceView _postForegroundSurface, RelativeLayout _rootLayout) {
        MediaPlayerView ap = new MediaPlayerView(App.getContext(), _appView, _mainActivity, _postForegroundSurface, _rootLayout);

        // Added hidden; the view shows nothing until its visibility is changed.
        ap.setVisibility(View.INVISIBLE);
        // Makes the view fill the root layout in both dimensions.
        ap.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        _rootLayout.addView(ap);

        return ap;
    }

    public static ExoPlayerView createUSPExoPlayerView(MainActivity _mainActivity, SurfaceView _postForegroundSurface, RelativeLayout _rootLayout) {
        // Unlike the other two views, this one gets no AppView or root layout and no explicit
        // layout params here, and its built-in playback controller is turned off.
        ExoPlayerView usp = new ExoPlayerView(App.getContext(), _mainActivity, _postForegroundSurface);

        usp.setVisibility(View.INVISIBLE);
        usp.setUseController(false);
        _rootLayout.addView(usp);

        return usp;
    }

    public static TIFPlayerView createTIFPlayerView(MainActivity _mainActivity, AppView _appView, SurfaceView _postForegroundSurface, RelativeLayout _rootLayout) {
        TIFPlayerView tif = new TIFPlayerView(App.getContext(), _appView, _mainActivity, _postForegroundSurface, _rootLayout);

        tif.setVisibility(View.INVISIBLE);
        tif.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        _rootLayout.addView(tif);

        return tif;
    }

    /**
     * centerInParent overrides every other flag, and either centre flag disables all four align
     * flags. An align flag is applied only when its opposite is off. For example, alignLeft with
     * alignRight adds neither rule, while centerHorizontal with alignTop adds only
     * CENTER_HORIZONTAL.
     */
    public static RelativeLayout.LayoutParams initRelativeLayout(int width, int height, boolean centerInParent, boolean centerHorizontal, boolean centerVertical, boolean alignLeft, boolean alignTop, boolean alignRight, boolean alignBottom) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

        if (centerInParent) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {

            if (centerHorizontal)
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            if (centerVertical)
                params.addRule(RelativeLayout.CENTER_VERTICAL);

            // Alignment is skipped whenever a centre rule was added, so one axis cannot be centred
            // while the other is pinned to an edge.
            if (!centerHorizontal && !centerVertical) {

                if (alignLeft && !alignRight)
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                if (alignTop && !alignBottom)
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                if (alignRight && !alignLeft)
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                if (alignBottom && !alignTop)
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }

        return params;
    }
}
