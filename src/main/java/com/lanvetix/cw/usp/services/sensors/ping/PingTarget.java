/*
 * Describes one ping destination: name, type label and probed IP, plus the sensor assigned to it.
 * The monitor keys its maps by IP, so equal IPs count as one target.
 */
package com.lanvetix.cw.usp.services.sensors.ping;

public class PingTarget
{
	private String mName = "";
	private String mType = "";
	private String mIP = "";
	private PingSensor mSensor = null;
    public static final String GENERAL = "general";
    public static final String LOCAL_DNS = "dns";
    public static final String LOCAL_GW = "gw";
    public static final String CDN_EDGE = "cdn_edge";

    public PingTarget ( String name, String type, String ip )
	{
		mName = name;
		mType = type;
		mIP = ip;
	}

    public PingTarget ( String name, String type, String ip, PingSensor sensor )
    {
        this(name,type,ip);
        mSensor = sensor;
    }

    public String getmIP()
	{
		return mIP;
	}

	public String getmName()
	{
		return mName;
	}

	public PingSensor getmSensor()
	{
		return mSensor;
	}

	public String getmType()
	{
		return mType;
	}

	/**
	 * The monitor sets this right after creating the sensor, before the target enters a map.
	 */
	public void setmSensor(PingSensor mSensor)
	{
		this.mSensor = mSensor;
	}

	@Override
	public String toString()
	{
		return "name=" + mName + " type=" + mType + " ip=" + mIP;
	}
}
