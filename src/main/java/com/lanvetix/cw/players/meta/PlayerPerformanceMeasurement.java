package com.lanvetix.cw.players.meta;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One measured value of a player (e.g. DVB signal quality), with its unit and a rating such as
 * "bad", "good" or "excellent".
 */
public class PlayerPerformanceMeasurement {
    private final String mName;
    private final String mValue;
    private final String mUnit;
    private String mLevel = "";

    private PlayerPerformanceMeasurement(String name, String value, String unit) {
        mName = name;
        mValue = value;
        mUnit = unit;
    }

    /** A value in percent. */
    public static PlayerPerformanceMeasurement createStandardPercentageMeasurement(String name, String value) {
        return new PlayerPerformanceMeasurement(name, value, "%");
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    /** The very string that was set. */
    public String getLevel() {
        return mLevel;
    }

    public void setLevel(String level) {
        mLevel = level;
    }

    /** {"value": "75", "unit": "%", "level": "good"} */
    public JSONObject getJsonObject() throws JSONException {
        return new JSONObject().put("value", mValue).put("unit", mUnit).put("level", mLevel);
    }
}
