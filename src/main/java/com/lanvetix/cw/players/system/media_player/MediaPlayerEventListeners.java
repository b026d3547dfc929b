package com.lanvetix.cw.players.system.media_player;

import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.webapp.AppView;

/**
 * Class is used to provide to the Media Player appropriate listeners.
 */
public class MediaPlayerEventListeners implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnTimedTextListener {
    final String TAG = "MediaPlayerEvent";
    MainActivity mMainActivity;
    MediaPlayerView mMediaPlayerView = null;

     /**
      * Custom info codes go through the same onInfo path as MediaPlayer codes, so they must not
      * collide with any code handled in the onInfo switch.
      */
     public static final int MEDIA_INFO_VIDEO_RENDERING_STOP = 98888; // End of file.
     public static final int MEDIA_INFO_VIDEO_PROGRESS       = 98889; // Reported time of playback time in a JSON format.
     public static final int MEDIA_INFO_VIDEO_SEEK_COMPLETE  = 98890; // Seek complete.

    AppView mAppView;

    /**
     * @param appView
     * @param mediaPlayerView
     * @param mainActivity
     */
    public MediaPlayerEventListeners(AppView appView, MediaPlayerView mediaPlayerView, MainActivity mainActivity) {
        this.mMainActivity = mainActivity;
        this.mMediaPlayerView = mediaPlayerView;
        this.mAppView = appView;
    }


    /**
     * Create JSON string which is sent with the OnInfo/OnError events.
     */
    private String createJson(int what, int what_code, String display_what, String extra_info) {
        return createJson(what, what_code, display_what, extra_info, "");
    }

    /**
     * Sends an event to the web app as a JavaScript call.
     *
     * @param methodName
     * @param json
     */
    private void sendPlayerEvent(String methodName, String json) {
        sendPlayerEvent(methodName, json, 0);
    }

     @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.i(TAG, "Buffering update: " + percent + "%");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // End of playback reaches the web app as an info event, not as a separate callback.
        onInfo(MEDIA_INFO_VIDEO_RENDERING_STOP);
        Log.i(TAG, "Completion.");
    }

    /**
     * Called when an error occurred during playback.
     * Parameter 1
     *      MEDIA_ERROR_UNKNOWN         =1    Unspecified media player error.
     *      MEDIA_ERROR_SERVER_DIED     =100  Media server died.
     *      -32                               The player is reset.
     *      -38                               Ignored, no event is sent.
     *
     *  Parameter 2
     *      MEDIA_ERROR_IO              =-1004  File or network related operation errors.
     *      MEDIA_ERROR_MALFORMED       =-1007  Bitstream is not conforming to the related coding standard or file spec.
     *      MEDIA_ERROR_UNSUPPORTED     =-1010  Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.
     *      MEDIA_ERROR_TIMED_OUT       =-110   Some operation takes too long to complete.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int what_code) {
        String display_what = Integer.toString(what);
        String extra_info = Integer.toString(what_code);

        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion. For -38 no event is sent.
        if (what == -38) {
            return true;
        }

        switch (what) {
            case -32:
                // The player is reset here, but the error is still logged and reported below.
                mediaPlayer.reset();
               break;
            case 1:
                display_what = "MEDIA_ERROR_UNKNOWN";
                break;
            case 100:
                display_what = "MEDIA_ERROR_SERVER_DIED";
                break;
              default:
                break;
        }

        switch (what_code) {
            case -1004:
               extra_info = "MEDIA_ERROR_IO";
               break;
            case -1007:
                extra_info = "MEDIA_ERROR_MALFORMED";
                break;
            case -1010:
                extra_info = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case -110:
                extra_info = "MEDIA_ERROR_TIMED_OUT";
                break;
             default:
                break;
        }

        Log.e(TAG,"onError(" + display_what + ":" + extra_info + ") codes(" + what + ":" + what_code + ")");

        // An extra code of Integer.MIN_VALUE is logged but never forwarded to the web app.
        if (what_code != (Integer.MIN_VALUE)) {
            sendPlayerEvent("window.androidNativePlayerOnError", createJson(what, what_code, display_what, extra_info));
        }

        return true;
    }

    public boolean onInfo(int what) {
        // Internal events pass no player, an extra code of 0 and no data.
        return onInfo(null, what, 0, "");
    }

    public void onPlayerProgressUpdate(long playerPosition, long playerDuration) {
        // Positions of 0 or less are not reported. For 5000 and 60000 the data is {
        // "current_position": 5000 ,"duration": 60000}.
        if (playerPosition > 0){
            onInfo(MEDIA_INFO_VIDEO_PROGRESS ,"{ \"current_position\": " + playerPosition + " ," +
                                                "\"duration\": " + playerDuration+ "}");
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.i(TAG, "SeekComplete.");
        onInfo(MEDIA_INFO_VIDEO_SEEK_COMPLETE);
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        Log.i(TAG, "text: " + text.getText());
    }

     @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.i(TAG, "VideoSizeChanged: " + width + "x" + height);
    }

    /**
     * Create JSON string which is sent with the OnInfo/OnError events.
     * The optional data is appended as a "data" member when not empty.
     */
    private String createJson(int what, int what_code, String display_what, String extra_info, String data) {
        // onError(1, -1004) yields { "what": "MEDIA_ERROR_UNKNOWN" ,"what_code": 1 ,"extra_info":
        // "MEDIA_ERROR_IO" ,"extra_info_code": "-1004"}. Strings are inserted unescaped. what_code
        // holds the first code as a number, and extra_info_code holds the second as a quoted
        // string.
        String jsonStr = "";

        jsonStr += "{ \"what\": \"" + display_what + "\" ,";
        jsonStr += "\"what_code\": " + Integer.toString(what) + " ,";
        jsonStr += "\"extra_info\": \"" + extra_info + "\" ,";
        jsonStr += "\"extra_info_code\": \"" + Integer.toString(what_code) + "\"";

        // data must not be null and is inserted as raw JSON, so it must already be a valid JSON
        // value.
        if (!data.isEmpty()) {
            jsonStr += ",";
            jsonStr += "\"data\": " + data;
        }

        jsonStr += "}";

        return jsonStr;
    }

    /**
     * Sends an event to the web app as a JavaScript call, optionally delayed.
     *
     * @param methodName
     * @param json
     * @param delay delay in milliseconds
     */
    private void sendPlayerEvent(String methodName, String json, int delay) {
        Long key = System.currentTimeMillis();

        Log.d(TAG, "key:" + key);

        final String javaScriptCode = "javascript: " + methodName + "(" + json + ")";

        Log.d(TAG, javaScriptCode);

        // The event loads synchronously only when this runs on the main thread with no delay.
        // Otherwise it is posted to the main looper and arrives after this method returns.
        if( Looper.getMainLooper().isCurrentThread() && delay == 0 ) {
             mAppView.load(javaScriptCode, null);
        } else {
             Handler handler = new Handler(Looper.getMainLooper());
             handler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     mAppView.load(javaScriptCode, null);
                 }
             }, delay);
        }
        // For posted events this time covers only the posting, not the load.
        Log.d(TAG, "event consumed in "
            + (System.currentTimeMillis() - key) + "ms json :" + json
        );
    }

    public boolean onInfo(int what, String data) {
        return onInfo(null, what, 0, data);
    }

    /**
     *
     * Called to communicate information and warnings about the operation of the MediaPlayer.
     * 1 MEDIA_INFO_UNKNOWN
     * 3 MEDIA_INFO_VIDEO_RENDERING_START
     * 700 MEDIA_INFO_VIDEO_TRACK_LAGGING
     * 701 MEDIA_INFO_BUFFERING_START
     * 702 MEDIA_INFO_BUFFERING_END
     * 800 MEDIA_INFO_BAD_INTERLEAVING
     * 801 MEDIA_INFO_NOT_SEEKABLE
     * 802 MEDIA_INFO_METADATA_UPDATE
     * 901 MEDIA_INFO_UNSUPPORTED_SUBTITLE
     * 902 MEDIA_INFO_SUBTITLE_TIMED_OUT
     * 8003                                             Reported as MEDIA_INFO_VIDEO_RENDERING_START.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int what_code) {
        return onInfo(mp, what, what_code, "");
    }

    public boolean onInfo(MediaPlayer mp, int what, int what_code, String data) {
        String display_what = Integer.toString(what);
        String extra_info = Integer.toString(what_code);
        int delay = 0;

       switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            // 8003 is reported under the same name as the standard rendering start code.
            case 8003:
                display_what = "MEDIA_INFO_VIDEO_RENDERING_START";
                // For channels listed in the player config this event goes out 2000 ms later. The
                // list is matched against the view's current video name.
                if( USPConfig.getConfig().getPlayerConfig().getDelayedRenderingStartChannels().contains(mMediaPlayerView.videoName) ) {
                    delay = 2000; // Delay the event by 2 seconds for configured channels
                }
                break;
            case 700:
                display_what = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            case 701:
                display_what = "MEDIA_INFO_BUFFERING_START";
                break;
            case 702:
                display_what = "MEDIA_INFO_BUFFERING_END";
                break;
            case 800:
                display_what = "MEDIA_INFO_BAD_INTERLEAVING";
                break;
            case 801:
                display_what = "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case 802:
                display_what = "MEDIA_INFO_METADATA_UPDATE";
                break;
            case 901:
                display_what = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                break;
            case 902:
                display_what = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                break;

            case MEDIA_INFO_VIDEO_RENDERING_STOP:
                display_what = "MEDIA_INFO_VIDEO_RENDERING_STOP";
                break;
            case MEDIA_INFO_VIDEO_PROGRESS:
                display_what = "MEDIA_INFO_VIDEO_PROGRESS";
                break;
            case MEDIA_INFO_VIDEO_SEEK_COMPLETE:
                display_what = "MEDIA_INFO_VIDEO_SEEK_COMPLETE";
                 break;
            case 1: // MEDIA_INFO_UNKNOWN
                display_what = "MEDIA_INFO_UNKNOWN";
                break;
            default:
                break;
        }

        Log.d(TAG, "onInfo(" + display_what + ":" + extra_info + ") codes(" + what + ":" + what_code + ")");
        sendPlayerEvent("window.androidNativePlayerOnInfo", createJson(what, what_code, display_what, extra_info, data), delay);

        return true;
    }

}
