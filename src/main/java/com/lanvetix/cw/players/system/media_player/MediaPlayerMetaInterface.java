package com.lanvetix.cw.players.system.media_player;

import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.meta.MetaPlayer;
import com.lanvetix.cw.players.meta.MetaPlayerInterface;
import com.lanvetix.cw.players.meta.PlayContentMetaDataContext;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.webapp.AppView;

import org.json.JSONObject;

/**
 * Class for handling Video Player.
 * Class needs to implement {@link MetaPlayerInterface}
 */
public class MediaPlayerMetaInterface implements MetaPlayerInterface {
    private static final String TAG = "MediaPlayerMeta";
    MainActivity mMainActivity;
    MediaPlayerView mVideoView;
    private MetaPlayer mMetaPlayer;
    private AppView mAppView;

    /**
     * Constructor for Video  Player
     * @param bcPlayer
     * @param appView
     * @param mainActivity
     * @param mediaPlayerView
     */
    public MediaPlayerMetaInterface(MetaPlayer bcPlayer, AppView appView, MainActivity mainActivity, MediaPlayerView mediaPlayerView) {
        this.mMetaPlayer = bcPlayer;
        this.mAppView = appView;
        this.mVideoView= mediaPlayerView;
        this.mMainActivity = mainActivity;
    }

    /**
     * Get available audio tracks
     * @return Not implemented.
     */
    @Override
    public String getAudioTracks() {
        // The track methods below return "[]" for lists and "" for a selection.
        Log.e(TAG, "NOT IMPLEMENTED");
        return "[]";
    }

    /**
     * Returns current available position of the video.
     * @return
     */
    @Override
    public long getCurrentVideoPosition() {
        return mVideoView.getCurrentPosition();
    }

    /**
     * Get duration of the video.
     * @return
     */
    @Override
    public long getDuration() {
        int duration = mVideoView.getDuration();

        // -1 is passed through unchanged; any other value is widened from int.
        if( duration == -1) {
            return -1;
        } else {
            return (int) duration;
        }
    }

    @Override
    public String getPictureFormats() {
        String formats = "";
        formats += "[";
        formats += "]";
        Log.d(TAG, "Get formats: " + formats);
        Log.d(TAG, "getPictureFormats: UNIMPLMENTED");

        return formats;
    }

    /**
     * Get current Qualities
     * @return
     */
    @Override
    public String getQualities() {
        String tracks = "";
        tracks += "[";
        tracks += "]";

        Log.i(TAG, "Get qualities: " + tracks);

        return tracks;
    }

    /**
     * Get selected audio track
     * @return Not implemented
     */
    @Override
    public String getSelectedAudioTrack() {
        Log.e(TAG, "NOT IMPLEMENTED");
        return "";
    }

    /**
     * Get selected sub-title track
     * @return Not implemented
     */
    @Override
    public String getSelectedSubtitleTrack() {
        Log.e(TAG, "NOT IMPLEMENTED");
        return "";
    }

    /**
     * Get selected teletext track
     * @return Not implemented
     */
    @Override
    public String getSelectedTeletextTrack() {
        Log.e(TAG, "NOT IMPLEMENTED");
        return "";
    }

    /**
     * Get available sub-title tracks
     * @return Not implemented
     */
    @Override
    public String getSubtitleTracks() {
        Log.e(TAG, "NOT IMPLEMENTED");
        return "[]";
    }

    /**
     * Get available teletext tracks
     * @return Not implemented
     */
    @Override
    public String getTeletextTracks() {
        Log.e(TAG, "NOT IMPLEMENTED");
        return "[]";
    }

    /**
     * Is video playing
     * @return
     */
    @Override
    public boolean isPlaying() {
        try {
           // Any exception from the view is reported as not playing.
           return mVideoView.isPlaying();
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
    *  pause
    */
    @Override
    public void pause() {
          Log.d(TAG, "pause:" + Long.valueOf(System.currentTimeMillis()).toString());
          // The pause is posted to the UI thread, so this returns before the pause happens. The
          // logged timestamps show the gap.
          mMainActivity.runOnUiThread(new Runnable() {
               public void run() {
                   Log.d(TAG, "pause on ui:" + Long.valueOf(System.currentTimeMillis()).toString());
                   mVideoView.pause();
                   Log.d(TAG, "pause done:" + Long.valueOf(System.currentTimeMillis()).toString());
               }
          });
     }

    /**
     * Play
     * @param url
     * @param licenceUrl
     * @param metaDataContext
     * @param metaData
     */
    @Override
    public void play(String url, String licenceUrl, PlayContentMetaDataContext metaDataContext, String metaData) {
        playCurrent(url, licenceUrl, metaData, metaDataContext);
    }

    /**
     * Starts playback of the given URL.
     * @param url
     * @param licenceUrl
     * @param metaData
     * @param metaDataContext
     */
    public void playCurrent(String url, String licenceUrl, String metaData, PlayContentMetaDataContext metaDataContext) {
        Log.i(TAG, "PLAY URL: " + url);

        Log.i(TAG, "Licence URL: " + licenceUrl);
        Log.i(TAG, "Meta data: " + metaData);

        // Select the RTP start sync mode depending on configuration and stream type
        if(USPConfig.getConfig().getPlayerConfig().getRtpConfig().isRtpJitterFixEnabled() && url.startsWith("rtp://")) {
            MediaPlayerRTPSyncModeWorkaround.setRTPSyncModeDropPCM();
        }
        else {
            MediaPlayerRTPSyncModeWorkaround.setRTPSyncModeNone();
        }

	/* Update the VMX IPTV server address and port system properties
	 * from a "vmx://address:port" licence URL when they differ
	 */
	if (licenceUrl.startsWith("vmx://")) {
		String currentServeraddr = SystemProperties.get("media.vmx.iptv.serveraddr");
		String currentPort = SystemProperties.get("media.vmx.iptv.port");
		String[] tokens = licenceUrl.substring(6).split(":", 2);
		String serveraddr = tokens[0];
		// Each property is written only when it differs from the current value.
		if (!currentServeraddr.equals(serveraddr)) {
			SystemProperties.set("media.vmx.iptv.serveraddr", serveraddr);
		}
		// Without a port the current one stays.
		String port = tokens.length > 1 ? tokens[1] : currentPort;
		if (!currentPort.equals(port)) {
			SystemProperties.set("media.vmx.iptv.port", port);
		}
	}

        final Uri videoUrl = Uri.parse(url);

        Log.i(TAG, "setVideoURI");

        // setVideoURI and the name update run on the UI thread. Any exception, including a missing
        // channel_name, is swallowed and skips the remaining steps.
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mVideoView.setVideoURI(videoUrl);
                    JSONObject current_channel= new JSONObject(metaData);
                    mVideoView.setVideoName(current_channel.getString("channel_name"));
                }
                catch (Exception e) { }
            }
        });
    }

    /**
     *
     * Resume current
     */
    @Override
     public void resume() {
         Log.d(TAG, "resume:" + Long.valueOf(System.currentTimeMillis()).toString());
         mMainActivity.runOnUiThread(new Runnable() {
              public void run() {
                  Log.d(TAG, "resume on ui:" + Long.valueOf(System.currentTimeMillis()).toString());
                  mVideoView.start();
                  Log.d(TAG, "resume done:" + Long.valueOf(System.currentTimeMillis()).toString());
              }
         });
    }

    @Override
    public void seek(final String milliseconds) {
        Log.i(TAG, "seek(" + milliseconds + ") : " + Long.valueOf(System.currentTimeMillis()).toString());
        mMainActivity.runOnUiThread(new Runnable() {
           public void run() {
               // milliseconds must be a decimal int string, e.g. "90000" seeks to 90 s; other text
               // is ignored.
               try {
                   int position = Integer.parseInt(milliseconds);
                   mVideoView.seekTo(position);
               }
               catch (Exception e) { }
           }
       });
    }

    @Override
    public void selectAudioTrack(String track) {
        Log.e(TAG, "NOT IMPLEMENTED");
    }

    @Override
    public void selectSubtitleTrack(String track) {
        Log.e(TAG, "NOT IMPLEMENTED");
    }

    @Override
    public void selectTeletextTrack(String track) {
        Log.e(TAG, "NOT IMPLEMENTED");
    }

    @Override
    public void sendTTXPageCommand(String command) {
        Log.e(TAG, "NOT IMPLEMENTED");
    }


    @Override
    public void setPictureFormat(final int pictureFormat) {
        Log.d(TAG, "setPictureFormat(final int pictureFormat): UNIMPLMENTED");
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        // Unlike pause, resume and seek, this runs on the caller's thread.
        mVideoView.stopPlayback();
    }

    @Override
    public void setPictureFormat() {
        Log.d(TAG, "setPictureFormat: UNIMPLMENTED");
    }

    @Override
    public int getQuality() {
        return 0;
    }

    @Override
    public void setQuality(int quality) {
    }

    @Override
    public void setQuality() {
    }

    @Override
    public String getPlayerVersion() {
        return "1";
    }
}
