/*
 * Lists the channels in the Android TV provider as a hand-built JSON array string with one object
 * per distinct service id. getChannels checks that the TV input service exists and queries every
 * channel row. It keeps rows of the configured input (all inputs when that id is empty), drops
 * repeated service ids and writes each channel's id, url, name, service_id, audio_only and an
 * optional number. The cursor helpers return -1 or "" for columns the cursor lacks.
 */
package com.lanvetix.cw.dvb.content.tif;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogChannelDBInfo;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.util.Dumper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TIF_ChannelDatabase implements USP_DVB_ChannelDatabase
	{
	private static String TAG = "TIF_ChannelDatabase";
	String mChannelType = null;
	MainActivity mMainActivity;
	String mInputId = null;
	/**
	 * Separates input id, service id, row id and audio flag inside each channel url.
	 */
	public static String DVB_URI_FIELD_SEPARATOR = ":";

	public TIF_ChannelDatabase(MainActivity mainActivity, String inputId, String channelType)
		{
		mMainActivity = mainActivity;
		mInputId = inputId;
		mChannelType = channelType;
		}

	/* (non-Javadoc)
	 * @see com.lanvetix.cw.dvb.content.tif.USP_DVB_ChannelDatabase#getChannels()
	 */
	@Override
	public String getChannels()
		{
		TvInputManager manager = (TvInputManager)App.getContext().getSystemService(
				Context.TV_INPUT_SERVICE);

		if (manager == null)
			{
			USPLogChannelDBInfo.logError("TV_INPUT_SERVICE not present on this device");
			// An object "{}" is returned here, whereas every other path returns a JSON array.
			return "{}";
			}

		try
			{
			manager.getTvInputList();
			}
		catch (Exception exception)
			{
			USPLogChannelDBInfo.logError("Unable to get TvInputList on this device");
			}
		// No projection is given, so every channel column is available to the helpers below.
		Cursor cursor = mMainActivity.getContentResolver().query(
				TvContract.Channels.CONTENT_URI, null, null, null, null);

		Dumper.dumpCursor(TAG + " channels: ", cursor);


		StringBuilder sb = new StringBuilder();
		// Used as a set of service ids already emitted, so the first row with a given id wins.
		Map<Integer, Integer> CHANNEL_DUPLICATES = new HashMap<Integer, Integer>();

		int serviceId;

		sb.append("[");
		if (cursor != null && cursor.moveToFirst())
			{
			int k = 0;
			// Inside this do-while, continue jumps to the moveToNext condition, so skipped rows
			// still advance the cursor.
			do
				{
				String input_id = getStringValueFromColumnAtCursor(cursor, TvContract.Channels.COLUMN_INPUT_ID);

				// An empty configured input id disables the filter; otherwise only rows of exactly
				// that input pass.
				if (!mInputId.isEmpty() && !mInputId.equals(input_id))
					{
					continue;
					}

				int displayNumberInt;
				serviceId = getIntValueFromColumnAtCursor(cursor, TvContract.Channels.COLUMN_SERVICE_ID);


				// A service id of -1 is recorded like any other, so after the first row lacking a
				// service id, later such rows are logged here as duplicates.
				if (CHANNEL_DUPLICATES.get(serviceId) != null)
					{
					USPLogChannelDBInfo.logWarn("Channel " + serviceId +  " is duplicate!", serviceId);
					continue;
					}
				CHANNEL_DUPLICATES.put(serviceId, serviceId);

				String channelType = getStringValueFromColumnAtCursor(cursor, TvContract.Channels.COLUMN_SERVICE_TYPE);

				// Rows without a service id are dropped and add no output.
				if (serviceId != -1)
					{
					boolean audio_only = "SERVICE_TYPE_AUDIO".equals(channelType);
					String channel_id = getStringValueFromColumnAtCursor(cursor, TvContract.Channels._ID);
					String tif_url = "dvb://" + input_id +
																	DVB_URI_FIELD_SEPARATOR + serviceId +
																	DVB_URI_FIELD_SEPARATOR + channel_id +
																	DVB_URI_FIELD_SEPARATOR + audio_only;
					String displayName = getStringValueFromColumnAtCursor(cursor, TvContract.Channels.COLUMN_DISPLAY_NAME);
					String displayNumber = getStringValueFromColumnAtCursor(cursor, TvContract.Channels.COLUMN_DISPLAY_NUMBER);
					// check first if any channel number could be parsed.
					try
						{
						// A display number such as "7" becomes 7, while "7-1" or "" fails, is
						// logged and later omits the number key.
						displayNumberInt = Integer.parseInt(displayNumber);
						}
					catch (Exception e)
						{
						displayNumberInt = -1;
						USPLogChannelDBInfo.logError("Unable to obtain channel number integer from string: \"" + displayNumber + "\"");
						}

					// separator only between emitted entries, skipped rows don't count
					if (k++ != 0)
						{
						sb.append(",");
						}
					sb.append("{");
					// The url and name are quoted as JSON strings (a missing name gives ""). service_id
					// goes out as a string and audio_only as a bare boolean.
					sb.append(" \"id\":\"" + "dvb://".concat(channel_id) +  "\"");
					sb.append(", \"url\":" + JSONObject.quote(tif_url));
					sb.append(", \"name\":" + JSONObject.quote(displayName));
					sb.append(", \"service_id\":\"" + serviceId +  "\"");
					sb.append(", \"audio_only\":" + audio_only);

					if (displayNumberInt != -1)
						{
						sb.append(", \"number\":\"" + displayNumberInt + "\"");
						}
					sb.append("}");

					Log.d(TAG, "dvb: " + displayName + " " + tif_url);
					}
				}
			while (cursor.moveToNext());
			}

		sb.append("]");

		// The cursor is closed only after the whole result has been built from it.
		if (cursor != null)
			{
			cursor.close();
			}
		return sb.toString();
		}

	int getColumnIndex(Cursor cursor, String loggedColumn)
		{
		return cursor.getColumnIndex(loggedColumn);
		}

	/**
	 * Returns -1 when the column is absent, which getChannels treats as "no service id".
	 */
	int getIntValueFromColumnAtCursor(Cursor cursor, String loggedColumn)
		{
		final int columndIndex = getColumnIndex(cursor, loggedColumn);

		if (columndIndex == -1)
			{
			return -1;
			}
		return cursor.getInt(columndIndex);
		}

	String getStringValueFromColumnAtCursor(Cursor cursor, String loggedColumn)
		{
		final int columndIndex = getColumnIndex(cursor, loggedColumn);

		if (columndIndex == -1)
			{
			return "";
			}
		return cursor.getString(columndIndex);
		}
	}
