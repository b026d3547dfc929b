package com.lanvetix.cw.dvb.content.tif;

/**
 * Source of the channel list, returned as JSON text.
 */
public interface USP_DVB_ChannelDatabase
	{
	/**
	 * Returns all the channels visible to user.
	 */
	String getChannels();

	}
