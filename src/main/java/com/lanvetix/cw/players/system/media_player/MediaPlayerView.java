/*
 * Plays video through the platform VideoView and passes player events to
 * MediaPlayerEventListeners, which gets the info, error, completion, timed-text, seek and
 * buffering callbacks plus a progress report once a second. When the media is prepared, the
 * prepared callback keeps the MediaPlayer, sorts its tracks into audio and subtitle lists, wires
 * the remaining listeners and starts playback. Methods that use mMediaPlayer directly do nothing,
 * or fail, until then. Video size changes are stored and drive measurement, and show and hide
 * switch this view together with the separate SurfaceView it was given.
 */
package com.lanvetix.cw.players.system.media_player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.meta.MetaPlayerViewInterface;
import com.lanvetix.cw.util.ViewUtil;
import com.lanvetix.cw.webapp.AppView;

import java.util.ArrayList;

public class MediaPlayerView extends VideoView implements MetaPlayerViewInterface, MediaPlayer.OnVideoSizeChangedListener {
	private static final String TAG = "MediaPlayerView";
	/**
	 * Alias of this, set in the constructor and used from the anonymous listeners and runnables.
	 */
	MediaPlayerView myself = null;

	/**
	 * Null until onPrepared stores the prepared player; clearVideoSurface and setVideoSurface
	 * return early while it is null and lock on it otherwise.
	 */
	MediaPlayer mMediaPlayer = null;
	MediaPlayerEventListeners mPlayerEventListeners = null;
	RelativeLayout mPlayerContentLayout = null;
	SurfaceView videoSurfaceView;
	Surface videoSurface = null;
	MainActivity mainActivity;
	/**
	 * Both track lists are cleared and refilled on each prepare, so they hold only the current
	 * media's tracks, in getTrackInfo order.
	 */
	private ArrayList<MediaPlayer.TrackInfo> mAudioTrackList = new ArrayList<MediaPlayer.TrackInfo>();
	private ArrayList<MediaPlayer.TrackInfo> mSubtitleTrackList = new ArrayList<MediaPlayer.TrackInfo>();
	/**
	 * Zero until the first video size callback; onMeasure uses its own sizing only once the width
	 * is positive.
	 */
	int mVideoWidth = 0;
	int mVideoHeight = 0;
	String videoName = "";
	private Handler mBackgroundTaskHandler;
	private Runnable mProgressReport;

	public MediaPlayerView(Context context, AppView appView, MainActivity mainActivity, SurfaceView videoSurfaceView,
						   RelativeLayout playerContentLayout) {
		super(context);
		this.mainActivity = mainActivity;
		this.videoSurfaceView = videoSurfaceView;
		this.mPlayerContentLayout = playerContentLayout;

		myself = this;

		getHolder().addCallback(mSHCallback);

		setupEventHandlers(appView);

		getCurrentPosition();
	}

	/**
	 * Applies the same visibility to this view and, when one was given, to the separate video
	 * SurfaceView, through ViewUtil with the activity.
	 */
	private void setVisibilityOfAllViews(MainActivity mainActivity, int visibility) {
		ViewUtil.setViewVisibility(mainActivity, this, visibility);

		if (videoSurfaceView != null) {
			ViewUtil.setViewVisibility(mainActivity, videoSurfaceView, visibility);
		}
	}

	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d(TAG, "surfaceChanged: " + holder + " format:" + format + " size: " + width + "x" + height);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated: " + holder);
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed: " + holder);
		}
	};

	private void setupEventHandlers(AppView appView) {
		Log.d(TAG, "setupEventHandlers");

		mPlayerEventListeners = new MediaPlayerEventListeners(appView, this, mainActivity);

		setOnInfoListener(mPlayerEventListeners);
		setOnErrorListener(mPlayerEventListeners);
		setOnCompletionListener(mPlayerEventListeners);
		final MediaPlayerView mpv = this;
		setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mMediaPlayer) {
				myself.mMediaPlayer = mMediaPlayer;
				mSubtitleTrackList.clear();
				mAudioTrackList.clear();
				// Timed-text tracks go to the subtitle list and audio tracks to the audio list,
				// and every other kind is skipped; a null or empty array leaves both lists empty.
				MediaPlayer.TrackInfo[] trackInfoList = mMediaPlayer.getTrackInfo();
				if (trackInfoList != null && trackInfoList.length > 0)
					for (MediaPlayer.TrackInfo tInfo : trackInfoList) {
						if (MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT == tInfo.getTrackType()) {
							mSubtitleTrackList.add(tInfo);
						} else if (MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO == tInfo.getTrackType()) {
							mAudioTrackList.add(tInfo);
						}
					}
				// These listeners are set on the MediaPlayer itself because VideoView has no
				// setters for timed text, seek or buffering; completion is set here as well as
				// through VideoView.
				mMediaPlayer.setOnTimedTextListener(mPlayerEventListeners);
				mMediaPlayer.setOnCompletionListener(mPlayerEventListeners);
				mMediaPlayer.setOnSeekCompleteListener(mPlayerEventListeners);
				mMediaPlayer.setOnBufferingUpdateListener(mPlayerEventListeners);
				mMediaPlayer.setOnVideoSizeChangedListener(mpv);

				// Playback starts as soon as the media is prepared, without a separate start call.
				mMediaPlayer.start();
			}
		});

		// Reports playback progress once a second
		mBackgroundTaskHandler = new Handler();
		// The handler uses the constructing thread's looper. The loop stops while the view is
		// detached from its window and starts again when it is attached. Progress is reported
		// only while playing.
		mBackgroundTaskHandler.postDelayed(mProgressReport = new Runnable() {
			@Override
			public void run() {
				long totalDuration;
				long currentDuration;
				// Nothing is reported while paused or stopped, and any exception from the player
				// queries is dropped so the loop keeps going.
				try {
					if (isPlaying()) {
						totalDuration = getDuration();
						currentDuration = getCurrentPosition();

						mPlayerEventListeners.onPlayerProgressUpdate(currentDuration, totalDuration);
					}
				} catch (Exception e) {
				}

				// Rescheduled after every run, reported or not, so the loop lasts until
				// removeCallbacks in onDetachedFromWindow.
				mBackgroundTaskHandler.postDelayed(this, 1000);
			}
		}, 1000);
	}

	@Override
	public void clearVideoSurface() {
		if (mMediaPlayer == null) {
			return;
		}
		synchronized (mMediaPlayer) {
			if (mMediaPlayer != null) {
				Log.d(TAG, "clearVideoSurface: " + this + " " + myself);
				// Clears the surface of this view, not the separate SurfaceView.
				ViewUtil.clearSurface(this);
			}
		}
	}

	@Override
	public void hide() {
		Log.i(TAG, "hide");
		setVisibilityOfAllViews(mainActivity, View.INVISIBLE);
	}

	@Override
	protected void onAttachedToWindow() {
		Log.d(TAG, "onAttachedToWindow");
		super.onAttachedToWindow();
		// The constructor has already posted one copy, so pending copies are removed first to keep
		// a single loop running after repeated attaches.
		mBackgroundTaskHandler.removeCallbacks(mProgressReport);
		mBackgroundTaskHandler.postDelayed(mProgressReport, 1000);
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.d(TAG, "onDetachedFromWindow");
		super.onDetachedFromWindow();
		mBackgroundTaskHandler.removeCallbacks(mProgressReport);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Log.d(TAG, "onLayout: " + changed + " :" + left + ":" + top + ":" + right + ":" + bottom);
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dimension comes from getDefaultSize: with an UNSPECIFIED spec it is the video size,
		// otherwise the spec's size. For a 1920x1080 video with EXACTLY 1280 by EXACTLY 720 the
		// view measures 1280x720, and under UNSPECIFIED it measures 1920x1080; no aspect-ratio
		// fitting is done here.
		if (mVideoWidth > 0) {
			int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
			int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
			setMeasuredDimension(width, height);
			Log.i(TAG, "onMeasure: " + width + "x" + height + " - " + widthMeasureSpec + "x" + heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.i(TAG, "VideoSizeChanged: " + width + "x" + height);
		mVideoWidth = width;
		mVideoHeight = height;
		// Starts a new measure pass so onMeasure picks up the stored size.
		requestLayout();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		Log.d(TAG, "onWindowVisibilityChanged: " + visibility);
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	public void pause() {
		Log.d(TAG, "pause");
		super.pause();
	}

	@Override
	public void resume() {
		Log.d(TAG, "resume");
		super.resume();
	}

	public void selectSubtitleTrack(int trackNo) {
		try {
			// trackNo goes unchanged to selectTrack, so it is an index into the player's full
			// track array, not into mSubtitleTrackList. Before prepare mMediaPlayer is null and
			// the resulting exception is only logged.
			mMediaPlayer.selectTrack(trackNo);
		} catch (Exception e) {
			Log.e(TAG, "selectTrack", e);
		}
	}

	public void setVideoName(String vn) {
		this.videoName = vn;
	}

	@Override
	public void setVideoSurface(SurfaceView mediaPlayerSurfaceView) {
		if (this.mMediaPlayer == null) {
			return;
		}
		synchronized (this.mMediaPlayer) {
			if (mMediaPlayer != null) {
				// Sends the video output to the given SurfaceView's holder.
				mMediaPlayer.setDisplay(mediaPlayerSurfaceView.getHolder());
				Log.d(TAG, "setVideoSurface: " + mMediaPlayer + " " + mediaPlayerSurfaceView);
			}
		}
	}

	@Override
	public void setVisibility(int visibility) {
		Log.d(TAG, "setVisibility: " + visibility);
		super.setVisibility(visibility);
	}

	@Override
	public void show() {
		Log.i(TAG, "show");
		setVisibilityOfAllViews(mainActivity, View.VISIBLE);
	}

	@Override
	public void start() {
		Log.d(TAG, "start");
		super.start();
	}

	@Override
	public void stopPlayback() {
		Log.d(TAG, "stopPlayback");
		super.stopPlayback();
		// runOnUiThread runs this at once when already on the UI thread and queues it otherwise;
		// any exception from setVideoURI(null) is ignored.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					myself.setVideoURI(null);
				} catch (Exception ignored) {
				}
			}
		});
	}

	@Override
	public void suspend() {
		Log.d(TAG, "suspend");
		super.suspend();
	}

}
