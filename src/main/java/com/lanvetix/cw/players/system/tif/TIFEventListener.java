/*
 * Receives TV input callbacks from a TvView, logs each one and passes it on to the base class.
 * Three callbacks also act through the TIFPlayerMetaInterface. A track change asks it to apply the
 * user's track preferences. Video becoming available, or unavailable because the content is audio
 * only, sends the same rendering-start info event under the name window.androidNativePlayerOnInfo,
 * so audio-only content is reported as started too.
 */
package com.lanvetix.cw.players.system.tif;

import android.media.MediaPlayer;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class TIFEventListener extends TvView.TvInputCallback {

    /**
     * Receives the preference and event calls; set once in the constructor.
     */
    private TIFPlayerMetaInterface metaInterface;
    private static final String TAG = "TIFEventListener";

    public TIFEventListener(TIFPlayerMetaInterface metaInterface) {
        this.metaInterface = metaInterface;
    }

    @Override
    public void onChannelRetuned(String inputId, Uri channelUri) {
        Log.i(TAG, "onChannelRetuned: " + "inputId " + inputId + ", channelUri " + channelUri);
        super.onChannelRetuned(inputId, channelUri);
    }

    @Override
    public void onConnectionFailed(String inputId) {
        Log.e(TAG, "onConnectionFailed: " + "inputId " + inputId);
        super.onConnectionFailed(inputId);
    }

    @Override
    public void onContentAllowed(String inputId) {
        Log.i(TAG, "onContentAllowed: " + "inputId " + inputId);
        super.onContentAllowed(inputId);
    }

    @Override
    public void onContentBlocked(String inputId, TvContentRating rating) {
        Log.i(TAG, "onContentBlocked: " + "inputId " + inputId + ", rating" + rating.toString());
        super.onContentBlocked(inputId, rating);
    }

    @Override
    public void onDisconnected(String inputId) {
        Log.i(TAG, "onDisconnected: " + "inputId " + inputId);
        super.onDisconnected(inputId);
    }

    @Override
    public void onTimeShiftStatusChanged(String inputId, int status) {
        Log.i(TAG, "onTimeShiftStatusChanged: " + "inputId " + inputId + ", status" + status);
        super.onTimeShiftStatusChanged(inputId, status);
    }

    @Override
    public void onTrackSelected(String inputId, int type, String trackId) {
        Log.i(TAG, "onTrackSelected: " + "inputId " + inputId + ", type " + type + ", trackId " + trackId);
        super.onTrackSelected(inputId, type, trackId);
    }

    @Override
    public void onTracksChanged(String inputId, List<TvTrackInfo> tracks) {
        Log.i(TAG, "onTracksChanged: " + "inputId " + inputId + ", tracks " + tracks.toString());
        
        // Preferences are applied on each track-list change, before the base class is told.
        metaInterface.selectTracksByUserPreferences();
        
        super.onTracksChanged(inputId, tracks);
    }

    @Override
    public void onVideoAvailable(String inputId) {
        Log.i(TAG, "onVideoAvailable: " + "inputId " + inputId);

        // The payload reports MEDIA_INFO_VIDEO_RENDERING_START with extra code 0 and empty extra
        // info and data; here it is built by metaInterface.createJson, while the audio-only case
        // uses the private builder below.
        metaInterface.sendEvent("window.androidNativePlayerOnInfo", metaInterface.createJson(
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0,
            "MEDIA_INFO_VIDEO_RENDERING_START", "", ""));

        super.onVideoAvailable(inputId);
    }

    @Override
    public void onVideoSizeChanged(String inputId, int width, int height) {
        Log.i(TAG, "onVideoSizeChanged: " + "inputId " + inputId + ", width " + width
                + ", height " + height);
        super.onVideoSizeChanged(inputId, width, height);
    }

    @Override
    public void onVideoUnavailable(String inputId, int reason) {
        Log.i(TAG, "onVideoUnavailable: " + "inputId " + inputId + " reason " + reason);
        // Audio-only content has no video to wait for, so the rendering-start event is sent here
        // as well; any other reason is only logged.
        if (TvInputManager.VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY == reason) {
            
            metaInterface.sendEvent("window.androidNativePlayerOnInfo", createJson(
                MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0,
                "MEDIA_INFO_VIDEO_RENDERING_START", "", ""));

        }
        super.onVideoUnavailable(inputId, reason);
    }

    /**
     * Same as the five-argument form with empty additional info, so no data key is written.
     */
    private String createJson (int what, int extraInfoCode, String what_message, String extraInfo) {
        return createJson ( what, extraInfoCode, what_message, extraInfo, "");
    }
    /**
     * what_message and extraInfo go between quotes as given, what_code is a bare number and
     * extra_info_code is a quoted string. For what 3, code 0, message
     * MEDIA_INFO_VIDEO_RENDERING_START and empty strings the result is { "what":
     * "MEDIA_INFO_VIDEO_RENDERING_START" ,"what_code": 3 ,"extra_info": "" ,"extra_info_code":
     * "0"}.
     */
    private String createJson (int what, int extraInfoCode, String what_message, String extraInfo, String addionalInfo) {
        String json =
            //json start
            "{ " +
            "\"what\": \"" + what_message + "\" ," +
            "\"what_code\": " + Integer.toString(what) + " ," +
            "\"extra_info\": " + "\"" + extraInfo  + "\" ," +
            "\"extra_info_code\": " + "\"" + Integer.toString(extraInfoCode) + "\"";
        // addionalInfo is appended without quotes under data, so it must already be JSON text; an
        // empty string leaves the key out, and null throws here.
        if (!addionalInfo.isEmpty()) {
            json += ",";
            json += "\"data\": " + addionalInfo;
        }
        json += "}";
            //json end
        return json;
    }
    
}
