/*
 * A TvView that serves as the TIF player's screen surface. Hide and show switch its visibility
 * through ViewUtil, passing the activity held by the view. The video-surface hooks of the player
 * view interface do nothing here. Only the five-argument constructor stores the activity, surface
 * and layout; the other constructors leave them null.
 */
package com.lanvetix.cw.players.system.tif;

import android.content.Context;
import android.media.tv.TvView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.meta.MetaPlayerViewInterface;
import com.lanvetix.cw.util.ViewUtil;
import com.lanvetix.cw.webapp.AppView;

public class TIFPlayerView extends TvView implements MetaPlayerViewInterface {

	private static final String TAG = "TIFPlayerView";
	MainActivity mainActivity;
	RelativeLayout mPlayerContentLayout = null;
	SurfaceView videoSurfaceView;
	
	/**
	 * Points back to this view once the five-argument constructor has run, and stays null
	 * otherwise.
	 */
	TIFPlayerView myself = null;;
	
	private void setVisibilityOfAllViews(MainActivity argActivity, int visibility )
	{
		ViewUtil.setViewVisibility(argActivity, this, visibility);
	}
	
	/**
	 * Hide the TIF player view
	 */
	@Override
	public void hide() {
		Log.i(TAG, "hide");
		// INVISIBLE, unlike GONE, keeps the view's space in the layout while hidden.
		setVisibilityOfAllViews(mainActivity, View.INVISIBLE);
	}


	/**
	 * Show the TIF player view
	 */
	@Override
	public void show() {
		Log.i(TAG, "show");
		setVisibilityOfAllViews(mainActivity, View.VISIBLE);
	}


	/**
	 * Keeps the activity that hide and show later hand to ViewUtil.
	 */
	public TIFPlayerView(Context context, AppView appView, MainActivity mainActivity, SurfaceView videoSurfaceView, RelativeLayout mPlayerContentLayout) {
		
		super(context);
		this.mainActivity = mainActivity;
		this.videoSurfaceView = videoSurfaceView;
		this.mPlayerContentLayout = mPlayerContentLayout;
		this.myself = this;
	}
	
	public TIFPlayerView(Context context) {
		super(context);
	}


	public TIFPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public TIFPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Method to set the video surface; does nothing here
	 * 
	 * @param surfaceView
	 */
	@Override
	public void setVideoSurface(SurfaceView surfaceView) {

	}

	/**
	 * Method to clear the video surface; does nothing here
	 */
	@Override
	public void clearVideoSurface() {

	}
}
