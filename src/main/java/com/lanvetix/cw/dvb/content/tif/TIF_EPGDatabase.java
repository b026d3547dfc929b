/*
 * Reads programme rows from the Android TV provider and returns them as a JSON string. The public
 * queries build either a per-channel programs URI, optionally bounded by a time range, or a
 * selection for programmes airing now on a list of channels. All of them pass through getPrograms,
 * which turns each row into a Program and wraps the array as {"programme":[...]}. Any parse or
 * query failure yields "[]".
 */
package com.lanvetix.cw.dvb.content.tif;

import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonArray;
import com.lanvetix.cw.launcher.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class TIF_EPGDatabase implements USP_DVB_EPGDatabase
	{
	private static String TAG = "TIF_EPGDatabase";

	/**
	 * Must include every column Program reads; any column left out reaches Program as -1 or "".
	 */
	private String[] programProjection =
		{
		TvContract.Programs.COLUMN_CHANNEL_ID,
		TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS,
		TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS,
		TvContract.Programs.COLUMN_TITLE,
		TvContract.Programs.COLUMN_LONG_DESCRIPTION,
		TvContract.Programs.COLUMN_CONTENT_RATING,
		TvContract.Programs.COLUMN_CANONICAL_GENRE,
		TvContract.Programs._ID
		};

	MainActivity mMainActivity;

	public TIF_EPGDatabase(MainActivity mainActivity)
		{
		mMainActivity = mainActivity;
		}
	/**
	 * Emits one placeholder per non-null value, comma separated, so ["3","7"] gives "?,?".
	 */
	private String attributesAsMarks(ArrayList<String> values)
	{
	StringBuilder s = new StringBuilder();
	String sep = "";
	for (String v : values)
		{
		if (v==null) continue;

		s.append(sep).append("?");

		sep = ",";
		}
	return s.toString();
	}

	/**
	 * Expects a JSON array of channel ids such as ["3","7"].
	 */
	public String getCurrentProgram(String json_channel_id)
		{
		try
			{
			JSONArray channel_array = new JSONArray(json_channel_id);
			ArrayList<String> qlist = new ArrayList<>();
			for (int i=0; i<channel_array.length(); i++)
				qlist.add(channel_array.getString(i));

			Log.i(TAG, "Get current program with ");

			// The placeholders are built while the list still holds only channel ids, before the
			// two time values are appended.
			String selection = TvContract.Programs.COLUMN_CHANNEL_ID + " IN (" + attributesAsMarks(qlist) + ") and " +
					TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS + " < ? and " +
					TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS + " > ?";

			final long now = System.currentTimeMillis();

			// The two copies of now fill the trailing "start < ?" and "end > ?" in order, so with
			// now 1000 only programmes that started before 1000 and end after it match.
			qlist.add(Long.toString(now));
			qlist.add(Long.toString(now));
			String[] selectionArgs = qlist.toArray(new String[qlist.size()]);

			return getPrograms(TvContract.Programs.CONTENT_URI,	selection, selectionArgs);
			}
		catch (Exception e)
			{	Log.i(TAG, "Parsing error with channel_ids"); }
		return "[]";
		}
	/* (non-Javadoc)
	 * @see com.lanvetix.cw.dvb.content.tif.USP_DVB_EPGDatabase#getEPG(java.lang.String)
	 */
	@Override
	public String getEPG(String channel_id)
		{
		try
			{
			Log.i(TAG, "Get Epg with channel_id:" + channel_id);
			// A non-numeric channel id throws in parseLong, and the catch returns "[]".
			return getPrograms(TvContract.buildProgramsUriForChannel(Long.parseLong(channel_id)), null, null);
			}
		catch (Exception e)
			{ Log.e(TAG, "Parsing error channel_id " + channel_id); }
		return "[]";
		}

	public String getPrograms(Uri uri,
								String sel,
								String [] selArgs)
		{

		JsonArray programList = new JsonArray();
		try
			{
			Cursor programCursor = mMainActivity.getContentResolver().query(uri, programProjection, sel, selArgs, null);

			// A null cursor gives "[]", a different shape from the wrapped success result.
			if (programCursor == null)
				{
				if (programCursor != null) programCursor.close();
				return "[]";
				}

			try
				{
				while (programCursor.moveToNext())
					{
					programList.add(new Program(programCursor).getProgramJson());
					}
				String programListString = "{\"programme\":";

				// For example, two rows give {"programme":[{...},{...}]} and no rows give
				// {"programme":[]}.
				return programListString.concat(programList.toString().concat("}"));
				}
			finally
				{
				if (programCursor != null) programCursor.close();
				}
			}
		catch (Exception e)
			{	Log.e(TAG, "Unable to obtain Epg from : " + uri.toString());	}

		return "[]";
		}


	/* (non-Javadoc)
	 * @see com.lanvetix.cw.dvb.content.tif.USP_DVB_EPGDatabase#getEPG(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String getEPG(String inchannel_id, String instartTimeUtc, String inendTimeUtc)
		{
		try
			{
			Log.i(TAG, "Get Epg with channel_id:" + inchannel_id + ", start:" + instartTimeUtc + ", end:" + inendTimeUtc);

			// Each bound is parsed as epoch milliseconds, and the provider limits the rows to that
			// window for the channel.
			return getPrograms(TvContract.buildProgramsUriForChannel(Long.parseLong(inchannel_id),
																	Long.parseLong(instartTimeUtc),
																	Long.parseLong(inendTimeUtc)), null, null);
			}
		catch (Exception e)	{ Log.i(TAG, "Parsing error with channel_id" + inchannel_id + ", start:" +
																									instartTimeUtc + ", end:" + inendTimeUtc); }
		return "[]";
		}
	}
