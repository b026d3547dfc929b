/*
 * Builds a structured log entry by collecting key/value fields into itself (it is a JSONObject)
 * through chained add calls, then prints it to the Android log at a chosen level. Every output
 * path goes through getLogLine, which wraps the collected fields under "usp", nested one level
 * deeper under mNamespace when that is non-empty, and adds mHumanReadableMessage as "message" when
 * set. Tag, namespace and message live outside the JSON fields, so clear empties the fields but
 * keeps them.
 */
package com.lanvetix.android.logger;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USPLog extends JSONObject {
    public static final String TAG = "USPLog";
    /**
     * Tag used by every level method that takes no tag argument; set only at construction.
     */
    private String mTag;
    private String mNamespace = null;
    private String mHumanReadableMessage = null;

    private USPLog(String tag, String namespace, String humanReadableMessage) {
        mTag = tag;
        mNamespace = namespace;
        mHumanReadableMessage = humanReadableMessage;
    }

    public static USPLog getInstance(String tag, String namespace, String humanReadableMessage) {
        return new USPLog(tag, namespace, humanReadableMessage);
    }

    /**
     * The tag argument replaces mTag for this one call only.
     */
    public void a(String logTag) {
        Log.println(Log.ASSERT, logTag, getLogLine());
    }

    private String getLogLine() {
        JSONObject msgJSON = new JSONObject();
        try {
            if (mNamespace != null && !mNamespace.isEmpty()) {
                JSONObject namespaceJSON = new JSONObject();
                // For example, namespace "net", fields {"x":1} and message "hi" produce
                // {"usp":{"net":{"x":1}},"message":"hi"}.
                namespaceJSON.put(mNamespace, this);
                msgJSON.put("usp", namespaceJSON);
            } else {
                msgJSON.put("usp", this);
            }
            if (mHumanReadableMessage != null) {
                msgJSON.put("message", mHumanReadableMessage);
            }
        } catch (JSONException e) {
            // A failed put is logged and whatever was built so far is still returned, so the line
            // may be partial.
            Log.e(TAG, e.getMessage());
        }
        return msgJSON.toString();
    }

    public USPLog add(USPLog message) {
        try {
            // The child is keyed by its own namespace, so adding a second child with the same
            // namespace replaces the first.
            super.put(message.mNamespace, message);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return this;
    }

    public void clear() {
        // names() returns null for an empty object, hence the null check; the names are fetched
        // once before any removal.
        JSONArray names = names();
        for (int i = 0; names != null && i < names.length(); i++) {
            remove(names.optString(i));
        }
    }

    public void d(String logTag) {
        Log.println(Log.DEBUG, logTag, getLogLine());
    }

    public void e(String logTag) {
        Log.println(Log.ERROR, logTag, getLogLine());
    }

    public void i(String logTag) {
        Log.println(Log.INFO, logTag, getLogLine());
    }

    /**
     * A level outside the six android.util.Log constants logs nothing.
     */
    public void logAtLevel(int level) {
        switch (level) {
            case Log.VERBOSE:
                Log.println(Log.VERBOSE, mTag, getLogLine());
                break;
            case Log.DEBUG:
                Log.println(Log.DEBUG, mTag, getLogLine());
                break;
            case Log.INFO:
                Log.println(Log.INFO, mTag, getLogLine());
                break;
            case Log.WARN:
                Log.println(Log.WARN, mTag, getLogLine());
                break;
            case Log.ERROR:
                Log.println(Log.ERROR, mTag, getLogLine());
                break;
            case Log.ASSERT:
                Log.println(Log.ASSERT, mTag, getLogLine());
                break;
        }
    }

    /**
     * Limits are checked from error downward and the first match wins: with 80 in the buffer and
     * limits 50, 75, 90, only w() runs; below the info limit nothing is logged.
     */
    public void logWhenAboveLimit(int mostInBuffer, int logLevelInfoWhenAbove, int logLevelWarning, int logLevelError) {
        if (mostInBuffer >= logLevelError) {
            e();
        } else if (mostInBuffer >= logLevelWarning) {
            w();
        } else if (mostInBuffer >= logLevelInfoWhenAbove) {
            i();
        }
    }

    public void setmHumanReadableMessage(String mHumanReadableMessage) {
        this.mHumanReadableMessage = mHumanReadableMessage;
    }

    public void v(String logTag) {
        Log.println(Log.VERBOSE, logTag, getLogLine());
    }

    public void w(String logTag) {
        Log.println(Log.WARN, logTag, getLogLine());
    }

    public void a() {
        Log.println(Log.ASSERT, mTag, getLogLine());
    }

    public void d() {
        Log.println(Log.DEBUG, mTag, getLogLine());
    }

    public void e() {
        Log.println(Log.ERROR, mTag, getLogLine());
    }

    public void i() {
        Log.println(Log.INFO, mTag, getLogLine());
    }

    public void v() {
        Log.println(Log.VERBOSE, mTag, getLogLine());
    }

    public void w() {
        Log.println(Log.WARN, mTag, getLogLine());
    }

    /**
     * Each add returns this for chaining, replaces any existing value under the key, and on
     * failure logs the error and leaves the field out.
     */
    public USPLog add(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return this;
    }

    public void logWhenAboveLimit(double mostInBuffer, double logLevelInfoWhenAbove, double logLevelWarning, double logLevelError) {
        if (mostInBuffer >= logLevelError) {
            e();
        } else if (mostInBuffer >= logLevelWarning) {
            w();
        } else if (mostInBuffer >= logLevelInfoWhenAbove) {
            i();
        }
    }

    /**
     * org.json rejects NaN and infinite doubles, which lands in the catch and skips the field.
     */
    public USPLog add(String key, double value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return this;
    }

    public USPLog add(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return this;
    }

    public USPLog add(String key, long value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return this;
    }

    /**
     * Per org.json, a null value removes the key instead of storing it.
     */
    public USPLog add(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return this;
    }
}
