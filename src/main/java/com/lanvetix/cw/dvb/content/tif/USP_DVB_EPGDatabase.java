package com.lanvetix.cw.dvb.content.tif;

/**
 * EPG source keyed by channel id, with results returned as JSON text.
 */
public interface USP_DVB_EPGDatabase
	{

	/**
	 * Returns the timely EPG for given channel.
	 * @param channel_id
	 */
	String getEPG(String channel_id);

	/**
	 * Get EPG for given channel defined by channel_id. The epg will be time bounded
	 * between given start and end times.
	 * @param channel_id
	 * @param startTimeUtc
	 * @param endTimeUtc
	 */
	String getEPG(String channel_id, String startTimeUtc, String endTimeUtc);
	}
