package com.lanvetix.cw.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject with lookups that fall back to a default.
 */
public class USPJSONObject extends JSONObject {

    public USPJSONObject() {
        super();
    }

    public USPJSONObject(String json) throws JSONException {
        super(json);
    }

    public JSONArray getJSONArray(String name, JSONArray defaultValue) {
        JSONArray array = optJSONArray(name);
        return array != null ? array : defaultValue;
    }
}
