package com.lanvetix.cw.players.system.tif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.tv.TvContract;
import android.media.tv.TvTrackInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogDVBSignalAndQuality;
import com.lanvetix.cw.dvb.DVBTunerController;
import com.lanvetix.cw.dvb.content.tif.TIF_ChannelDatabase;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.meta.MetaPlayer;
import com.lanvetix.cw.players.meta.MetaPlayerInterface;
import com.lanvetix.cw.players.meta.PlayContentMetaDataContext;
import com.lanvetix.cw.players.meta.PlayerPerformanceMeasurement;
import com.lanvetix.cw.webapp.AppView;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements TIF player to implement MetaPlayerInterface
 * 
 * See javadoc in MetaPlayerInterface for detailed method descriptions.
 * 
 */

public class TIFPlayerMetaInterface extends BroadcastReceiver implements MetaPlayerInterface {
	/**
	 * Kept apart from the framework track types (audio, video, subtitle), so getTracksJSONArray
	 * emits only the id for these tracks.
	 */
	public static final int TYPE_TELETEXT = 3;

	/**
	 * Signal readings are static so the static getters and the channel-switch log can read them
	 * without an instance. They are shared by every instance.
	 */
	private static int mQuality = 0;
	private static String mQualityLevel;
	private static int mStrength = 0;
	private static String mStrengthLevel;
	private static CountDownTimer mSignalRecordTimer = null;
	/**
	 * When false, incoming readings are still stored but are not reported.
	 */
	private static boolean mOnDVBChannel = true;
	
	private static final String TAG = "TIFPlayerMeta";
		
	private MetaPlayer mMetaPlayer;
	private MainActivity mMainActivity;
	private AppView mAppView;
	
	PlayContentMetaDataContext mMetaDataContext;
	private TIFPlayerView mPlayerView;
	private Context mContext;
	
	private TIFEventListener events = null;
	private interface IAction {
		void RunAction();
	}
	
	/**
	 * Runs the action now if a reading exists. If quality and strength are both 0 (no reading
	 * yet), it runs the action after 2 s so a broadcast arriving meanwhile can be used. The action
	 * reads the values when it runs, not when it is scheduled.
	 */
	private void LogSignalChange(final IAction action) {
		if ( mQuality == 0 && mStrength == 0) {
			// Only the latest timer is held, so cancelSignalRecordTimer can stop only the most
			// recent deferred action.
			mSignalRecordTimer = new CountDownTimer(2000,1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// NOOP
				}
				
				@Override
				public void onFinish() {
					action.RunAction();
				}
			}.start();
		} else {
			action.RunAction();
		}
	}
	
	private void notifyCurrentSignal() {
		notifySignalQuality(mQuality, mStrength);
	}
	
	public static void cancelSignalRecordTimer() {
		if ( mSignalRecordTimer != null ) {
			mSignalRecordTimer.cancel();
		}
	}
	
	private void handle_signal_quality_strength_message(Intent intent) {
		// A missing extra gives -1, which notifySignalQuality rates as bad for both quality and
		// strength.
		mQuality = intent.getIntExtra("quality", -1);
		mStrength = intent.getIntExtra("strength", -1);
		if ( mOnDVBChannel ) {
			IAction a = () -> {
				notifyCurrentSignal();
			}; 
			LogSignalChange(a);
		}
	}

	public TIFPlayerMetaInterface(MetaPlayer metaPlayer, AppView appView, MainActivity mainActivity, TIFPlayerView playerView) {
		mMetaPlayer = metaPlayer;
		mAppView = appView;
		mMainActivity = mainActivity;
		mPlayerView = playerView;
		// The listener is attached before the receiver is registered, so player events can arrive
		// before the first signal broadcast.
		events = new TIFEventListener(this);
		mPlayerView.setCallback(this.events);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("beacon.bm.signalSQ");
		// Signal readings reach this object only through this broadcast action, which onReceive
		// dispatches.
		mainActivity.registerReceiver(this, filter);
	}

	/** 
	 * Builds a JSON object describing an event.
	 * @return JSON object with what, what_code, extra_info, extra_info_code and, if not empty, data
	 */
	public String createJson(int what_code,  int extra_info_code, String what, String extra_info, String data) {
		// what and extra_info are placed between quotes verbatim, so they must not contain quotes
		// or backslashes. extra_info_code is written as a string, while what_code is written as a
		// number. data is inserted raw and must already be valid JSON. Empty data omits the key,
		// and null data throws.
		String json = "{ \"what\": \"" + what + "\" ,\"what_code\": " + Integer.toString(what_code) + " ,\"extra_info\": \"" + extra_info + "\" ,\"extra_info_code\": \"" + Integer.toString(extra_info_code) + "\"";
		if (!data.isEmpty())
			json += "," + "\"data\": " + data;
		json += "}";

		return json;
	}
	
	/**
	 * Search for a track for a specified lang
	 * @return tvtrack or null
	 * 
	 */
	
	public TvTrackInfo findTrack(String lang, List<TvTrackInfo> tracks) {

		// The first track whose language matches, ignoring case, wins. A null lang always gives
		// null.
		for (TvTrackInfo t : tracks)
			if (null != lang && lang.equalsIgnoreCase(t.getLanguage()))
				return t;

		return null;
	}
	
	/**
	 * Get audio tracks
	 * @return JSON array describing the tracks, eg [{"id": trackId 0, "language_code":iso 639-1}]
	 */
	@Override
	public String getAudioTracks() {
		return getTracksJSONArray(TvTrackInfo.TYPE_AUDIO);
	}

	/**
	 * Get supported picture formats; not implemented, returns an empty array
	 */
	@Override
	public String getPictureFormats() {
		String result = "";
		
		
		result += "[";
		result += "]";

		Log.d(TAG, "Get formats: " + result);			

		Log.d(TAG, "getPictureFormats: UNIMPLMENTED");			
		
		return result;
	}

	/**
	 * Get selected audio track.
	 * @return id of the selected track, empty string on error
	 */
	@Override
	public String getSelectedAudioTrack() {
		return getSelectedTrack(TvTrackInfo.TYPE_AUDIO);
	}

	/**
	 * Get selected subtitle track
	 * @return id of the selected track, empty string on error
	 */
	@Override
	public String getSelectedSubtitleTrack() {
		return getSelectedTrack(TvTrackInfo.TYPE_SUBTITLE);
	}
	
	@Override
	public String getSelectedTeletextTrack() {
		return getSelectedTrack(TYPE_TELETEXT);
	}

	public String getSelectedTrack(int type)
	{
		try {
			// Any failure from the view is logged and reported as an empty id.
			return mPlayerView.getSelectedTrack(type);
		} catch (Exception e) {
			Log.e(TAG, "getSelectedTeletextTrack: ", e);
		}
		
		return "";
	}

	/**
	 * Get current position in video
	 * @return position in miliseconds if exists.
	 */
	@Override
	public long getCurrentVideoPosition() {
		return 0;
	}

	/**
	 * Get duration
	 * @return duration
	 */
	@Override
	public long getDuration() {
		return 0;
	}

	/**
	 * Accessor method returning player version
	 * @return player version, if available, empty string if not.
	 */
	@Override
	public String getPlayerVersion() {
		return "";
	}

	/**
	 * Accessor method returning supported qualities
	 * @return JSON array, qualities, eg: [{"id":1}, ...]
	 */
	@Override
	public String getQualities() {
		return "[]";
	}

	/**
	 * Accessor method returning current quality
	 * @return id of the quality in the above list
	 */
	@Override
	public int getQuality() {
		return 0;
	}
	
	/**
	 * Accessor method for state of playback
	 * @return True if the player is playing, false otherwise
	 */
	@Override
	public boolean isPlaying() {
		return false;
	}

	
	/**
	 * Get subtitle tracks
	 * @return JSON array, subtitle tracks, eg: [{"id": trackId 0, "language_code":iso 639-1}, {"id": trackId 1, "language_code":iso 639-1}, ...]
	 */
	@Override
	public String getSubtitleTracks() {
		return getTracksJSONArray(TvTrackInfo.TYPE_SUBTITLE);
	}

	@Override
	public String getTeletextTracks() {
			try {
				return getTracksJSONArray(TYPE_TELETEXT);
			} catch (Exception e) {
				Log.e(TAG, "getTeletextTracks: ", e);
			}
		return "[]";
	}
	
	public List<TvTrackInfo> getTracks(int type)
	{
		// Always returns a new list and never null. If the view throws partway through, the tracks
		// copied so far are returned.
		ArrayList<TvTrackInfo> res = new ArrayList<TvTrackInfo>();
		int sz = 0;
		try {
			List<TvTrackInfo> lst = mPlayerView.getTracks(type);
			if ( lst != null ) sz = lst.size();
			for (int i = 0; i < sz; i++) {
				res.add(lst.get(i));
			}
		} catch (Exception e1) {
			Log.e(TAG, "mPlayerView.getTracks() ERROR", e1);
		}
		return res;
	}
	
	public String getTracksJSONArray(int nType)
	{
		List<TvTrackInfo> lst = getTracks(nType);
		
		if ( lst == null ) return "[]";
		int sz = lst.size();
		
		String res = "[";
		String cSep = "";
		for (int i = 0; i < sz; i++) {
			TvTrackInfo track = lst.get(i);
			res += cSep;
			res += "{";
			res += " \"id\":\"" + track.getId() + "\"" ;
			// Example: an audio track with id 1, 48000 Hz, 2 channels and no language gives {
			// "id":"1", "sample_rate":48000, "channel_count":2, "language_code":"default"}.
			switch (track.getType()) {
			case TvTrackInfo.TYPE_VIDEO:
				res += ", \"pixel_aspect_ratio\":" + track.getVideoPixelAspectRatio() + ",";
				res += ", \"frame_rate\":" + track.getVideoFrameRate() + ",";
				res += ", \"width\":" + track.getVideoWidth() + ",";
				res += ", \"height\":" + track.getVideoHeight();
				break;
			case TvTrackInfo.TYPE_AUDIO:
				res += ", \"sample_rate\":" + track.getAudioSampleRate() ;
				res += ", \"channel_count\":" + track.getAudioChannelCount() ;
				// falls through to add the language code
			case TvTrackInfo.TYPE_SUBTITLE:
				// An empty language is reported as "default", so the web page always gets a code.
				res += ", \"language_code\":\"" + (TextUtils.isEmpty(track.getLanguage()) ? "default": track.getLanguage())+ "\"";
				break;
			default:
				break;
			}
			
			res += "}";
			
			Log.v(TAG, "list track: " + track.getId());
			
			cSep = ",";
		}
		
		res += "]";
		
		return res;
		
		
	}
	/**
	 * Pause the playback
	 */
	@Override
	public void pause() {
		Runnable play = () -> {
			sendPauseBroadcast();
		};
		// Only a broadcast is sent here. The view itself is not touched.
		mMainActivity.runOnUiThread(play);
	}



	/**
	 * Starts playback of a dvb:// url by tuning the TIF channel it points to.
	 * @param urlString dvb:// url of the channel
	 * @param licenceUrl logged only
	 * @param metaDataContext Context which defines meta information about the consumed content, used for track selection
	 * @param metaData unused
	 */
	@Override
	public void play(String urlString, String licenceUrl, PlayContentMetaDataContext metaDataContext, String metaData) {
		Log.i(TAG, "Play URL: " + urlString);
		Log.d(TAG, "Licence URL: " + licenceUrl);
		Log.d(TAG, "Meta data: " + metaDataContext);
		mMetaDataContext = metaDataContext;
		IAction a = () -> {
			// Logs the signal together with the channel switch. If no reading exists yet,
			// LogSignalChange delays this by 2 s.
			USPLogDVBSignalAndQuality.Signal.channelSwitchSignalLog(getSignalStrength(), getSignalQuality());
		};
		LogSignalChange(a);

		if(urlString!=null && urlString.startsWith("dvb://")) {
			// Splitting on the scheme leaves an empty parts[0] and the rest in parts[1].
			String[] parts = urlString.split("dvb://");
			String inputId = "";
			long tifIndex = -1;
			boolean audioOnlyLastChannel = false;
			if(parts[1] != null)
			{
				// we expect something like "eb42a82a-9e2f-46d3-9cd5-be47a002e7a7/13010_0/24"
				// basically "tif-id/frequency_service/index"
				parts = parts[1].split(TIF_ChannelDatabase.DVB_URI_FIELD_SEPARATOR);
				try {
					inputId = parts[0];
					// Only a non-numeric index is caught. In that case nothing is tuned and play
					// returns early.
					tifIndex = Integer.parseInt(parts[2]);
					// Anything other than "true", ignoring case, gives false, and so does no flag.
					audioOnlyLastChannel = parts.length > 3 && Boolean.parseBoolean(parts[3]);
				}
				catch(NumberFormatException e){
					Log.e(TAG,  "Unable to find TIF index from streaming url: " + urlString, e);
					return;
				}
			}
			final String _inputId = inputId;
			final boolean _audioOnlyLastChannel = audioOnlyLastChannel;
			final Uri uri = TvContract.buildChannelUri(tifIndex);
			// TvView is a View, so tuning has to happen on the UI thread.
			mMainActivity.runOnUiThread(() -> {
				tuneChannel(_audioOnlyLastChannel, _inputId, uri);
			});
		}else {
			Log.e(TAG,  String.format("DVB url '%s' is not valid!", urlString));
		}
	}
		
	/**
	 * Static, so the audio-only state carries over between instances.
	 */
	static boolean audio_only_last_channel_zap = false;
	private void tuneChannel(boolean audio_only, String inputid, Uri channel) {
		try {
			// The reset happens only on the transition into an audio-only channel. Zapping between
			// two audio-only channels tunes without a reset.
			if ( !audio_only_last_channel_zap && audio_only ) { // Previous channel was not audio only and we zap to an audio-only channel -> reset
				Log.v(TAG, "Reset player due to audio only fix");
				mPlayerView.reset();
			}				
			audio_only_last_channel_zap = audio_only;
			mPlayerView.tune(inputid, channel);
			Log.i(TAG, String.format("tune: %s %s",inputid, channel.toString()));
		} catch (Exception e) {
			Log.e(TAG, "tune exception: ", e);
		} 
	}
	
	/**
	 * Resumes the playback; not implemented
	 */
	@Override
	public void resume() {
	}

	
	/**
	 * Call JS interface in html page to pass the message text to it
	 * @param eventName JS function to call
	 * @param json_msg Text to pass to the method
	 */
	public void sendEvent(String eventName, String json_msg) {
		// The measured time covers only handing the URL to AppView, not running the script.
		Long startTime = System.currentTimeMillis();
		// json_msg becomes the literal argument of the JS call, so it must be a valid JS
		// expression.
		String methodCallText = "javascript: " + eventName + "(" + json_msg + ")";
		Log.d(TAG, methodCallText);
		mAppView.load(methodCallText, null);
		Long endTime = System.currentTimeMillis();

		Long eventConsumptionTimeMS = endTime-startTime;
		Log.d(TAG, "event consumed in " + eventConsumptionTimeMS + "ms text :" + json_msg);
	}
	
	private void sendPauseBroadcast()
	{
		try {
			Intent intent=new Intent();
			intent.setAction("beacon.bm.pause");
			mMainActivity.sendBroadcast(intent);
			Log.i(TAG, "pause");
		} catch (Exception e) {
			Log.e(TAG, "pause exception: ", e);
		}  			
	}
	
	/**
	 * Stops the playback.
	 */
	@Override
	public void stop() {
		// Cancelled first so that a deferred signal log cannot fire after playback has stopped.
		cancelSignalRecordTimer();
		mMainActivity.runOnUiThread(() -> {
			stopPlayback();
		});
	}
	
	private void stopPlayback()
	{
		try {
			// Teletext is switched off before the view is reset.
			selectTeletextTrack(null);
			mPlayerView.reset();
			Log.i(TAG, "stop: ");
		} catch (Exception e) {
			Log.e(TAG, "stop exception: ", e);
		}  	
	}
	
	/**
	 * Seek to the given position
	 */
	@Override
	public void seek(String positionSecondsString) {

	}
	
	private void selectAudioTrack(String trackId, boolean isAutoSelected)
	{
		if (!isAutoSelected)
			Log.i(TAG, "User manually selected audio track: " + trackId);

		try {
			mPlayerView.selectTrack(TvTrackInfo.TYPE_AUDIO, trackId);
		} catch (Exception e1) {
			Log.e(TAG, "selectAudioTrack: ", e1);
		}
	}
	/**
	 * Set user preferred audio track
	 */
	@Override
	public void selectAudioTrack(String trackId) {

		selectAudioTrack(trackId, false);
	}
	
	private void selectSubtitleTrack(String trackId, boolean isAutoSelected)
	{
		if (!isAutoSelected)
			Log.i(TAG, "user selected subtitle track: " + trackId);

		try {
			// A null id turns captions off and deselects the subtitle track.
			mPlayerView.setCaptionEnabled(trackId != null);
			mPlayerView.selectTrack(TvTrackInfo.TYPE_SUBTITLE, trackId);
		} catch (Exception e1) {
			Log.e(TAG, "selectSubtitleTrack: ", e1);
		}
	}
	
	/**
	 * Set user preferred subtitle track
	 * @param trackId id of chosen track
	 */
	@Override
	public void selectSubtitleTrack(String trackId) {
		selectSubtitleTrack(trackId, false);		
	}
	
	String mSelectedSubtitleTrackId;
	
	/**
	 * Order of choice: the primary caption language, then the alternative language, then the first
	 * track. No tracks means no change. mMetaDataContext must already be set by play.
	 */
	public void selectSubtitleTracksByUserPreferences()
	{
		List<TvTrackInfo> tracks = getTracks(TvTrackInfo.TYPE_SUBTITLE);

		if (0 == tracks.size())
			return;

		String lang_id = mMetaDataContext.getCaptionLanguage();
		TvTrackInfo track_to_select = null;

		if (!lang_id.isEmpty()) {
			track_to_select = findTrack(lang_id, tracks);
			if (null != track_to_select) {
				Log.i(TAG, "Auto-selected subtitle track by primary language preference (" + track_to_select.getLanguage()
						+ "): " + track_to_select.getId());
			}
		}

		if (track_to_select == null) {
			lang_id = mMetaDataContext.getCaptionAltLanguage();
			if (!lang_id.isEmpty()) {
				track_to_select = findTrack(lang_id, tracks);
				if (null != track_to_select) {
					Log.i(TAG, "Auto-selected subtitle track by alternative language preference(" + track_to_select.getLanguage()
							+ "): " + track_to_select.getId());
					// This path selects and returns directly. The other two paths fall through to
					// the final select.
					selectSubtitleTrack(track_to_select.getId(), true);
					return;
				}
			}
		}

		if (track_to_select == null) {
			track_to_select = tracks.get(0);

			Log.i(TAG, "Auto-selected default first subtitle track(" + track_to_select.getLanguage() + "): "
					+ track_to_select.getId());
		}

		selectSubtitleTrack(track_to_select.getId(), true);
	}

	public void selectAudioTracksByUserPreferences()
	{
		List<TvTrackInfo> tracks = getTracks(TvTrackInfo.TYPE_AUDIO);

		if (0 == tracks.size())
			return;

		String lang_id = mMetaDataContext.getAudioLanguage();
		TvTrackInfo track_to_select = null;

		if (!lang_id.isEmpty()) {
			track_to_select = findTrack(lang_id, tracks);
			if (null != track_to_select) {
				Log.i(TAG, "Auto-selected audio track by primary language preference(" + track_to_select.getLanguage() + "): "
						+ track_to_select.getId());
			}
		}

		if (track_to_select == null) {
			lang_id = mMetaDataContext.getAudioAltLanguage();
			if (!lang_id.isEmpty()) {
				track_to_select = findTrack(lang_id, tracks);
				if (null != track_to_select) {
					Log.i(TAG, "Auto-selected audio track by alternative language preference(" + track_to_select.getLanguage()
							+ "): " + track_to_select.getId());
				}
			}
		}

		if (track_to_select == null) {
			track_to_select = tracks.get(0);

			Log.i(TAG, "Auto-selected default first audio track(" + track_to_select.getLanguage() + "): "
					+ track_to_select.getId());
		}

		selectAudioTrack(track_to_select.getId(), true);
	}

	public void selectTracksByUserPreferences()
	{
		selectSubtitleTracksByUserPreferences();
		selectAudioTracksByUserPreferences();
	}
	
	/**
	 * Starts teletext when a track id is given, stops it when null
	 * @param trackId id of chosen track
	 */
	@Override
	public void selectTeletextTrack(String trackId) {
		Log.d(TAG, "selectTeletextTrack: " + trackId);
		try
		{
			if ( trackId != null ) {
				startTeletext();
			} else {
				stopTeletext();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "selectTeletextTrack: ", e);
		}
	}
	
	/**
	 * Sets picture format based on users settings
	 */
	@Override
	public void setPictureFormat() {
		Log.d(TAG, "setPictureFormat: UNIMPLMENTED");
	}
	
	/**
	 * Sets picture format to given format
	 * @param format Preferred picture format
	 */
	@Override
	public void setPictureFormat(int format) {
		Log.d(TAG, "setPictureFormat(final int pictureFormat): UNIMPLMENTED");
	}

	
	/**
	 * Sets video quality based on users settings
	 */
	@Override
	public void setQuality() {

	}
	
	/**
	 * Sets video quality to given value
	 * @param quality Preferred value
	 */
	@Override
	public void setQuality(int quality) {

	}		

	/**
	 * Returns the last raw reading, 0 before any broadcast, or -1 if the extra was missing.
	 */
	public static int  getSignalQuality() {
		return mQuality;
	}

	public static int  getSignalStrength() {
		return mStrength;
	}

	/**
	 * Null until notifySignalQuality has run once.
	 */
	public static String  getStrengthLevel() {
		return mStrengthLevel;
	}

	public static String  getQualityLevel() {
		return mQualityLevel;
	}
	
	/**
	 * Quality: 69 or less is bad, 70..79 is good, 80 or more is excellent. For example, quality 75
	 * is good and logged at level 5. Strength 45 is good, 60 is excellent, and 73 is bad.
	 */
	public void notifySignalQuality(int quality, int strength)
	{
		String qualityStr = String.valueOf(quality);
		String strengthStr = String.valueOf(strength);
		try {
			PlayerPerformanceMeasurement ppmQuality = PlayerPerformanceMeasurement.createStandardPercentageMeasurement("quality", qualityStr);
			if (quality <= 69) {
				ppmQuality.setLevel("bad");
				String message = "DVB Signal [ERROR] Strength: " + strengthStr + " Quality: " + qualityStr;
				USPLogDVBSignalAndQuality.Signal.logSignal(message, strengthStr, qualityStr, false, 6, null, ppmQuality.getLevel());
			} else if (quality >= 70 && quality <= 79) {
				ppmQuality.setLevel("good");
				String message = "DVB Signal [WARNING] Strength: " + strengthStr + " Quality: " + qualityStr;
				USPLogDVBSignalAndQuality.Signal.logSignal(message, strengthStr, qualityStr, false, 5, null, ppmQuality.getLevel());
			} else if (quality >= 80) {
				ppmQuality.setLevel("excellent");
				String message = "DVB Signal Strength: " + strengthStr + " Quality: " + qualityStr;
				USPLogDVBSignalAndQuality.Signal.logSignal(message, strengthStr, qualityStr, false, 4, null, ppmQuality.getLevel());
			}
			// Stored after the quality branches and before the strength measurement, so a failure
			// further on still leaves the quality level updated.
			mQualityLevel = ppmQuality.getLevel();
			
			PlayerPerformanceMeasurement ppmStrength = PlayerPerformanceMeasurement.createStandardPercentageMeasurement("strength", strengthStr);

			// Strength outside 41..72 is treated as bad; inside it, 50..65 is excellent and the rest good.
			if ( (strength > 40) && strength < 73 ) {
				if ((41 <= strength && strength <= 49) || (66 <= strength && strength <= 72)) {
					ppmStrength.setLevel("good");
					String message = "DVB Signal [WARNING] Strength: " + strengthStr + " Quality: " + qualityStr;
					USPLogDVBSignalAndQuality.Signal.logSignal(message, strengthStr, qualityStr, false, 5, ppmStrength.getLevel(), null);
				} else if (50 <= strength && strength <= 65) {
					ppmStrength.setLevel("excellent");
					String message = "DVB Signal Strength: " + strengthStr + " Quality: " + qualityStr;
					USPLogDVBSignalAndQuality.Signal.logSignal(message, strengthStr, qualityStr, false, 4, ppmStrength.getLevel(), null);
				} 	
			} else {
				ppmStrength.setLevel("bad");
				String message = "DVB Signal [ERROR] Strength: " + strengthStr + " Quality: " + qualityStr;
				USPLogDVBSignalAndQuality.Signal.logSignal(message, strengthStr, qualityStr, false, 6, ppmStrength.getLevel(), null);
			}
			mStrengthLevel = ppmStrength.getLevel();
			
			// Reported only if both measurements were built without throwing.
			mMetaPlayer.notifySignalQuality(this, ppmQuality, ppmStrength);
		} catch ( NullPointerException e ) {
			// ignored silently
		} catch ( Exception e ) {
			Log.e(TAG, "notifySignalQuality FAILED", e);
		}
	}

	static public void setOnDVBChannel(boolean onDVBChannel) {
		mOnDVBChannel = onDVBChannel;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));
		String action = intent.getAction();
		// An intent without an action is ignored. Only the signal action is handled.
		if ( action == null ) return;
		switch(action) {
		case "beacon.bm.signalSQ":
			handle_signal_quality_strength_message(intent);
			break;
		}
	}

	public void startTeletext() {
		// 1 starts teletext and 0 stops it, through the tuner controller rather than through the
		// view.
		DVBTunerController.sendTelextMessage(1);
	}

	public void stopTeletext() {
		DVBTunerController.sendTelextMessage(0);
	}

	@Override
	public void sendTTXPageCommand(final String argStr)
	{
		try {
			// A non-numeric page is logged and dropped. The number is passed to the TV input as
			// "Value" in a private command.
			final int val = Integer.parseInt(argStr);
			Bundle params = new Bundle();
			params.putInt("Value", val);
			Log.v(TAG, "sendTTXPageCommand: " + argStr);
			mPlayerView.sendAppPrivateCommand("TTX_SETPAGE", params);
		} catch ( Exception e ) {
			Log.e(TAG, "sendTTXPageCommand: ", e);
		}
	}
}
