/*
 * Builds the playback description of one stream from its URL, license URL and a metadata JSON
 * string. The constructor stores the URLs and fills in defaults. It then classifies the stream by
 * URL substrings through determineContentType, and reads the channel id, title, loop flag and
 * bitrate limits from the JSON, falling back to defaults field by field. The loop flag comes from
 * the USPConfig repeat mode when that was loaded remotely, when the JSON lacks it, or when parsing
 * fails. After construction the object is read through getters, and only the content type can be
 * changed later.
 */
package com.lanvetix.cw.players.system;

import android.annotation.StringDef;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogConfigurationServiceEvent;
import com.lanvetix.android.logger.events.USPLogSimpleTextLine;
import com.lanvetix.cw.players.system.exo_player.BufferInfo;
import com.lanvetix.cw.players.system.exo_player.VideoTrackBitrateInfo;
import com.lanvetix.cw.usp.config.USPConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class Content {
    private static final String TAG = "Content";
    /**
     * Must be non-null, because determineContentType calls contains on it during construction.
     */
    private String mContentUrl;
    private String mContentLicenseUrl;
    private String mContentId;
    private String mContentTitle;
    private boolean mContentLoop;
    /**
     * Assigned only in the constructor, to a default BufferInfo; the metadata never changes it.
     */
    private BufferInfo mBufferInfo;
    private VideoTrackBitrateInfo mVideoTrackBitrateInfo;
    private String mContentType;

    public Content(String _stream_url, String _stream_license_url, String _metaJson) {
        this.mContentUrl = _stream_url;
        this.mContentLicenseUrl = _stream_license_url;

        // Initialize some default values.
        this.mContentId = "";
        this.mContentTitle = "";
        this.mBufferInfo = new BufferInfo();
        this.mVideoTrackBitrateInfo = new VideoTrackBitrateInfo(0, 0, false, 0);

        // Reads mContentUrl, so it must stay after that field is assigned.
        determineContentType();

        try {

            // If _metaJson is not a JSON object, the outer catch keeps the empty id and title and
            // the bitrate info without limits.
            JSONObject jsonObj = new JSONObject(_metaJson);

            try {
                mContentId = jsonObj.getString("channel_id");
            } catch (JSONException e) {
                // leave as empty string.
            }

            try {
                mContentTitle = jsonObj.getString("channel_name");
            } catch (JSONException e) {
                // leave as empty string.
            }

            try {
                // A remotely loaded repeat mode takes precedence, so in that case the JSON "loop"
                // key is not read at all.
                if (USPConfig.isLoadedRemotely_RepeatMode()) {
                    USPLogConfigurationServiceEvent.log(Log.DEBUG, "Override RepeatMode with server config.");
                    this.mContentLoop = USPConfig.getConfig().getContent().getRepeatMode().isEnabled();
                } else {
                    this.mContentLoop = jsonObj.getBoolean("loop");
                    USPLogConfigurationServiceEvent.log(Log.DEBUG, "Using RepeatMode from webkit.");
                }
            } catch (JSONException e) {
                // Set from remote config with default value.
                this.mContentLoop = USPConfig.getConfig().getContent().getRepeatMode().isEnabled();
            }

            // isNull is true both for a missing key and an explicit JSON null. A non-object value
            // throws to the outer catch, which keeps the bitrate info without limits.
            if (!jsonObj.isNull("bitrate")) {
                JSONObject jsonBitrate = jsonObj.getJSONObject("bitrate");
                // optInt yields 0 for a missing or non-numeric key, so {"min":500} gives min 500,
                // max 0, start_smallest false and start_min 0.
                mVideoTrackBitrateInfo = new VideoTrackBitrateInfo(jsonBitrate.optInt("min"),
                        jsonBitrate.optInt("max"),
                        jsonBitrate.optBoolean("start_smallest", false),
                        jsonBitrate.optInt("start_min"));
            } else
            {
                // Use a dummy object if JSON bitrate object is null and log that a null object was found.
                mVideoTrackBitrateInfo = new VideoTrackBitrateInfo(0,0,false,0);
                USPLogSimpleTextLine.log("Content JSON parsing", "JSON bitrate object is null. Unable to get object data.", Log.INFO);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Unable to parse meta data", e);
            // A metadata string that fails to parse still gets its loop setting from the remote
            // config.
            this.mContentLoop = USPConfig.getConfig().getContent().getRepeatMode().isEnabled();
        }
    }

    private void determineContentType() {
        mContentType = StreamContentType.LIVE;

        if (mContentUrl.contains("delay")) {
            mContentType = StreamContentType.CUTV;
        }

        if (mContentUrl.contains("vod") || mContentUrl.contains("mp4")) {
            mContentType = StreamContentType.VOD;
        }
    }

    public static class StreamContentType {
        public static final String LIVE = "live";
        public static final String CUTV = "catchup";
        public static final String VOD = "vod";

        /**
         * SOURCE retention makes this a lint-time check on annotated String values only; nothing
         * enforces it at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        @StringDef({
                StreamContentType.LIVE,
                StreamContentType.CUTV,
                StreamContentType.VOD
        })
        public @interface STREAM_CONTENT_TYPE {
        }
    }

    public BufferInfo getBufferInfo() {
        return mBufferInfo;
    }

    public String getContentId() {
        return mContentId;
    }

    public boolean getContentLoop() {
        return mContentLoop;
    }

    public String getContentTitle() {
        return mContentTitle;
    }

    public String getContentType() { return mContentType; }

    public VideoTrackBitrateInfo getVideoTrackBitrateInfo() { return mVideoTrackBitrateInfo; }

    /**
     * The parameter has no STREAM_CONTENT_TYPE annotation, so any string is stored and replaces
     * the URL-based classification.
     */
    public void setContentType(String type) {
        mContentType = type;
    }
}
