package com.lanvetix.cw.usp.config;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ConfigUtil {

    /**
     * Copies the values of the keys that the map already holds; other keys are ignored.
     */
    public static void overrideExistingParameters(String tag, Map<String, Object> parameters, JSONObject overrides) {
        for (Iterator<String> keys = overrides.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (parameters.containsKey(key)) {
                Object value = overrides.opt(key);
                parameters.put(key, value);
                Log.i(tag, "parameter " + key + " = " + value);
            }
        }
    }
}
