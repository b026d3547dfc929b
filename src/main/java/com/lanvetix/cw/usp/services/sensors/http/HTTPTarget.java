/*
 * Holds one probe endpoint's name, type and IP or host, plus an optional link to the HTTPSensor
 * that probes it. HTTPSensor reads the IP for its healthcheck URL and thread name and uses
 * toString() in its logs.
 */
package com.lanvetix.cw.usp.services.sensors.http;

public class HTTPTarget {

    public final static String CDN_EDGE = "cdn_edge";
    public final static String GENERAL = "general";

    private String mName;
    private String mType;
    private String mIP;
    /**
     * Null unless passed to the four-argument constructor or set through setmSensor.
     */
    private HTTPSensor mSensor = null;

    public HTTPTarget(String name, String type, String ip) {
        mName = name;
        mType = type;
        mIP = ip;
    }
    public HTTPTarget(String name, String type, String ip, HTTPSensor sensor) {
        this(name, type, ip);
        mSensor = sensor;
    }

    public String getmIP() {
        return mIP;
    }

    public String getmName() {
        return mName;
    }

    public HTTPSensor getmSensor() {
        return mSensor;
    }

    public String getmType() {
        return mType;
    }

    public void setmSensor(HTTPSensor mSensor) {
        this.mSensor = mSensor;
    }

    @Override
    public String toString() {
        return "name=" + mName + " type=" + mType + " ip=" +mIP;
    }
}
