/*
 * Holds one programme-guide entry read from the current row of a TvContract programs cursor and
 * turns it into a Gson object. The constructor reads each column through helpers that return -1 or
 * "" when the cursor lacks that column, and it reduces the content rating to its DVB part.
 * getProgramJson puts title, genre, description and rating at the top level and nests the id,
 * times and channel link under "@attributes".
 */
package com.lanvetix.cw.dvb.content.tif;

import android.database.Cursor;
import android.media.tv.TvContract;
import android.util.Log;

import com.google.gson.JsonObject;

public class Program
	{
	String tif_base = "dvb://";
	private String title;
	private String canonicalGenre;
	private String longDescription;
	private long endTimeUtc;
	private long startTimeUtc;
	private long channelId;
	private long id;
	private String rating;

	/**
	 * A null input returns null, and text without the DVB marker is logged and returns null.
	 * Otherwise it returns the field after the first underscore; for example,
	 * "com.android.tv/DVB/DVB_18" splits into ["com.android.tv/DVB/DVB", "18"] and yields "18".
	 */
	private String parseDvbContentRating(String content)
		{
		if (content == null)
			{
			return null;
			}
		if (!content.contains("com.android.tv/DVB/DVB_"))
			{
			Log.e("parseDvbContentRating", "Content Rating format:" + content);
			return null;
			}

		String[] recordList = content.split("_");

		return recordList[1];
		}

	/**
	 * Reads only the cursor's current row and never moves it, so the caller must position the
	 * cursor first. A column absent from the cursor leaves -1 in the long fields and "" in the
	 * string fields.
	 */
	public Program(Cursor cursor)
		{
		setCanonicalGenre(getStringValueFromColumnAtCursor(cursor, TvContract.Programs.COLUMN_CANONICAL_GENRE));
		setLongDescription(getStringValueFromColumnAtCursor(cursor, TvContract.Programs.COLUMN_LONG_DESCRIPTION));
		setTitle(getStringValueFromColumnAtCursor(cursor, TvContract.Programs.COLUMN_TITLE));
		setEndTimeUtc(getLongValueFromColumnAtCursor(cursor, TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS));
		setStartTimeUtc(getLongValueFromColumnAtCursor(cursor, TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS));
		setChannelId(getLongValueFromColumnAtCursor(cursor, TvContract.Programs.COLUMN_CHANNEL_ID));
		setId(getLongValueFromColumnAtCursor(cursor, TvContract.Programs._ID));
		setRating(parseDvbContentRating(getStringValueFromColumnAtCursor(cursor, TvContract.Programs.COLUMN_CONTENT_RATING)));
		}


	public String getCanonicalGenre()
		{
		return canonicalGenre;
		}

	public long getChannelId()
		{
		return channelId;
		}

	int getColumnIndex(Cursor cursor, String loggedColumn)
		{
		return cursor.getColumnIndex(loggedColumn);
		}

	public long getEndTimeUtc()
		{
		return endTimeUtc;
		}

	public long getId()
		{
		return id;
		}

	public String getLongDescription()
		{
		return longDescription;
		}

	long getLongValueFromColumnAtCursor(Cursor cursor, String loggedColumn)
		{
		final int columndIndex = getColumnIndex(cursor, loggedColumn);

		if (columndIndex == -1)
			{
			return -1;
			}
		return cursor.getLong(columndIndex);
		}


	public JsonObject getProgramJson()
		{
		JsonObject programJson = new JsonObject();
		programJson.addProperty("title", getTitle());
		programJson.addProperty("category",	getCanonicalGenre());
		programJson.addProperty("desc", getLongDescription());
		programJson.addProperty("rating", getRating());

		JsonObject attributeList = new JsonObject();
		attributeList.addProperty("id", getId());
		attributeList.addProperty("start", getStartTimeUtc());
		attributeList.addProperty("stop", getEndTimeUtc());
		attributeList.addProperty("channel", tif_base + getChannelId());
		programJson.add("@attributes", attributeList);

		return programJson;
		}


	public String getRating()
		{
		return rating;
		}


	public long getStartTimeUtc()
		{
		return startTimeUtc;
		}

	/**
	 * Returns "" instead of failing when the column is not part of the cursor's projection.
	 */
	String getStringValueFromColumnAtCursor(Cursor cursor, String loggedColumn)
		{
		final int columndIndex = getColumnIndex(cursor, loggedColumn);

		if (columndIndex == -1)
			{
			return "";
			}
		return cursor.getString(columndIndex);
		}

	public String getTitle()
		{
		return title;
		}

	public void setCanonicalGenre(String canonicalGenre)
		{
		this.canonicalGenre = canonicalGenre;
		}

	public void setChannelId(long channelId)
		{
		this.channelId = channelId;
		}

	public void setEndTimeUtc(long endTimeUtc)
		{
		this.endTimeUtc = endTimeUtc;
		}

	public void setId(long id)
		{
		this.id = id;
		}

	public void setLongDescription(String longDescription)
		{
		this.longDescription = longDescription;
		}

	public void setRating(String rating)
		{
		this.rating = rating;
		}

	public void setStartTimeUtc(long startTimeUtc)
		{
		this.startTimeUtc = startTimeUtc;
		}

	public void setTitle(String title)
		{
		this.title = title;
		}
	}
