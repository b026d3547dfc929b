/*
 * Writes debug dumps of Android and Java data structures to logcat at info level under one tag. It
 * covers arrays, lists, sets, maps, Bundles, ContentValues, JSON objects and arrays, Cursor rows
 * and view trees. Each public dump method passes indent 0 to a private worker, and each worker
 * given a non-null container logs a start line, one line per element and an end line, each
 * prefixed by indent tab characters. Workers classify every element with getObjectInstance and
 * hand nested containers to the matching worker one indent level deeper. Nested Bundles, maps and
 * JSON objects are walked all the way down, while nested arrays, lists and JSON arrays get recurse
 * false and show only a one-line summary.
 */
package com.lanvetix.cw.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and no mutable state, so the dump methods can be called from anywhere
 * without setup.
 */
public class Dumper {
    /**
     * Every line written here uses this tag, so filtering logcat on it isolates the dumps from
     * other output.
     */
    private static final String TAG = "Dumper";

    // Concatenates str the given number of times
    private static String strRepeat(String str, int times) {
        // Capacity is sized up front to the final length; times 0 yields an empty string, so
        // indent 0 adds no tab. A negative count would make the StringBuilder constructor throw,
        // but every caller here passes zero or more.
        StringBuilder sb = new StringBuilder(str.length() * times);
        while (times-- > 0)
            sb.append(str);
        return sb.toString();
    }

    /**
     * With recurse true, logs each element on its own line or hands it to a nested dumper. With
     * recurse false, logs one summary line with the element count.
     */
    private static void _dumpArray(String prefix, Object[] array, boolean recurse, int indent) {
        if (array == null) {
            // The null message is logged without the indent tabs.
            Log.i(TAG, "dumpArray: " + prefix + " Array is null");
            return;
        }
        String tab = strRepeat("\t", indent);
        Log.i(TAG, tab + "dumpArray: start: " + prefix);
        if (recurse) {
            for (int i = 0; i < array.length; i++) {
                Object obj = array[i];
                // The tag is recomputed for each test. Only plain Object[] values get "ARRAY";
                // int[], byte[] and ContentValues[] have their own tags and fall through to the
                // last branch.
                if (getObjectInstance(obj).equals("BUNDLE")) {
                    // Indent rises only for the nested call so that its lines sit one tab deeper;
                    // the matching decrement after the chain puts it back before the next element.
                    ++indent;
                    _dumpBundle(prefix + "[" + i + "]", (Bundle) obj, indent);
                }
                else if (getObjectInstance(obj).equals("ARRAY")) {
                    ++indent;
                    // Nested arrays, lists and JSON arrays are always dumped with recurse false,
                    // so they show a count and toString rather than their elements.
                    _dumpArray(prefix + "[" + i + "]", (Object[])obj, false, indent);
                }
                else if (getObjectInstance(obj).equals("LIST")) {
                    ++indent;
                    _dumpList(prefix + "[" + i + "]", (List) obj, false, indent);
                }
                else if (getObjectInstance(obj).equals("HASHMAP") || getObjectInstance(obj).equals("MAP")) {
                    ++indent;
                    _dumpMap(prefix + "[" + i + "]", (Map) obj, indent);
                }
                else if (getObjectInstance(obj).equals("JSONObject")) {
                    ++indent;
                    _dumpJsonObject(prefix + "[" + i + "]", (JSONObject) obj, indent);
                }
                else if (getObjectInstance(obj).equals("JSONArray")) {
                    ++indent;
                    _dumpJsonArray(prefix + "[" + i + "]", (JSONArray) obj, false, indent);
                }
                else {
                    // Null elements give an empty tag and print as "null". For example, element 1
                    // being null under prefix "a" logs "dumpArray: a[1]:  [null]".
                    Log.i(TAG, tab + "dumpArray: " + prefix + "[" + i + "]: " + getObjectInstance(obj) + " [" + (obj != null ? obj.toString() : obj) + "]");
                    // Skips the decrement below, because this branch never incremented indent.
                    // Without the continue, indent would drop by one for each scalar element and
                    // later nested dumps would lose their tabs.
                    continue;
                }
                --indent;
            }
        }
        else {
            // Concatenating the array uses its default toString, which shows its type and hash
            // rather than its contents.
            Log.i(TAG, tab + "dumpArray: " + prefix + ": " + getObjectInstance(array) + " elements: " + array.length + " array: " + array);
        }
        Log.i(TAG, tab + "dumpArray: end: " + prefix);
    }

    /**
     * Bundles have no recurse flag; every key is walked and nested Bundles, maps and JSON objects
     * are descended fully.
     */
    private static void _dumpBundle(String prefix, Bundle bundle, int indent) {
        if (bundle == null) {
            Log.i(TAG, "dumpBundle: " + prefix + " bundle is null");
            return;
        }
        Set<String> keys = bundle.keySet();
        String tab = strRepeat("\t", indent);
        Iterator<String> it = keys.iterator();
        Log.i(TAG, tab + "dumpBundle: start: " + prefix);
        while (it.hasNext()) {
            String key = it.next();
            // Bundle.get returns the value untyped, so getObjectInstance picks the branch. For
            // example, under dumpBundle("extras", b), key "user" holding a Bundle with id=5 logs
            // "\tdumpBundle: extras: user: INTEGER: [id] = [5]".
            Object obj = bundle.get(key);
            if (getObjectInstance(obj).equals("BUNDLE")) {
                ++indent;
                // The key is appended to the prefix, so a nested line reads like a path: outer
                // prefix, then each key, joined by ": ".
                _dumpBundle(prefix + ": " + key, (Bundle) obj, indent);
            }
            else if (getObjectInstance(obj).equals("ARRAY")) {
                ++indent;
                _dumpArray(prefix + ": " + key, (Object[])obj, false, indent);
            }
            else if (getObjectInstance(obj).equals("LIST")) {
                ++indent;
                _dumpList(prefix + ": " + key, (List) obj, false, indent);
            }
            else if (getObjectInstance(obj).equals("HASHMAP") || getObjectInstance(obj).equals("MAP")) {
                ++indent;
                _dumpMap(prefix + ": " + key, (Map) obj, indent);
            }
            else if (getObjectInstance(obj).equals("JSONObject")) {
                ++indent;
                _dumpJsonObject(prefix + ": " + key, (JSONObject) obj, indent);
            }
            else if (getObjectInstance(obj).equals("JSONArray")) {
                ++indent;
                _dumpJsonArray(prefix + ": " + key, (JSONArray) obj, false, indent);
            }
            else {
                Log.i(TAG, tab + "dumpBundle: " + prefix + ": " + getObjectInstance(obj) + ": [" + key + "] = [" + (obj != null ? obj.toString() : obj) + "]");
                // The continue skips the decrement because this branch left indent unchanged.
                continue;
            }
            --indent;
        }
        Log.i(TAG, tab + "dumpBundle: end: " + prefix);
    }

    /**
     * Unlike the array, list, map, Bundle and set dumpers there is no null check, so cv must not
     * be null: both branches call methods on it.
     */
    private static void _dumpContentValues(String prefix, ContentValues cv, boolean recurse, int indent) {
        Set<String> keys;
        String tab = strRepeat("\t", indent);

        Log.i(TAG, tab + "dumpContentValues: start: " + prefix);
        if (recurse) {
            keys = cv.keySet();
            for (String key : keys) {
                // ContentValues only stores simple values, so in practice most entries reach the
                // last branch. A byte[] value gets the BYTE_ARRAY tag and prints via toString, not
                // its bytes.
                Object obj = cv.get(key);

                if (getObjectInstance(obj).equals("BUNDLE")) {
                    ++indent;
                    _dumpBundle(prefix + ": " + key, (Bundle) obj, indent);
                }
                else if (getObjectInstance(obj).equals("ARRAY")) {
                    ++indent;
                    _dumpArray(prefix + ": " + key, (Object[])obj, false, indent);
                }
                else if (getObjectInstance(obj).equals("LIST")) {
                    ++indent;
                    _dumpList(prefix + ": " + key, (List) obj, false, indent);
                }
                else if (getObjectInstance(obj).equals("HASHMAP") || getObjectInstance(obj).equals("MAP")) {
                    ++indent;
                    _dumpMap(prefix + ": " + key, (Map) obj, indent);
                }
                else if (getObjectInstance(obj).equals("JSONObject")) {
                    ++indent;
                    _dumpJsonObject(prefix + ": " + key, (JSONObject) obj, indent);
                }
                else if (getObjectInstance(obj).equals("JSONArray")) {
                    ++indent;
                    _dumpJsonArray(prefix + ": " + key, (JSONArray) obj, false, indent);
                }
                else {
                    Log.i(TAG, tab + "dumpContentValues: " + prefix + ": " + getObjectInstance(obj) + ": [" + key + "] = [" + (obj != null ? obj.toString() :obj) + "]");
                    // Leaves indent unchanged for the next key, since this branch did not
                    // increment it.
                    continue;
                }
                --indent;
            }
        }
        else {
            // The count comes from size() and the contents from ContentValues.toString.
            Log.i(TAG, tab + "dumpContentValues: " + prefix + ": " + getObjectInstance(cv) + " elements: " + cv.size() + " set: " + cv);
        }

        Log.i(TAG, tab + "dumpContentValues: end: " + prefix);
    }

    /**
     * The array must not be null; there is no guard, and both branches call length() on it.
     */
    private static void _dumpJsonArray(String prefix, JSONArray array, boolean recurse, int indent) {
        String tab = strRepeat("\t", indent);
        Log.i(TAG, tab + "dumpJsonArray: start: " + prefix);
        if (recurse) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    // get can throw JSONException. The catch sits outside the loop, so one failure
                    // stops the remaining elements, while the end line below is still logged.
                    Object obj = array.get(i);
                    if (getObjectInstance(obj).equals("BUNDLE")) {
                        ++indent;
                        _dumpBundle(prefix + "[" + i + "]", (Bundle) obj, indent);
                    }
                    else if (getObjectInstance(obj).equals("ARRAY")) {
                        ++indent;
                        _dumpArray(prefix + "[" + i + "]", (Object[])obj, false, indent);
                    }
                    else if (getObjectInstance(obj).equals("LIST")) {
                        ++indent;
                        _dumpList(prefix + "[" + i + "]", (List) obj, false, indent);
                    }
                    else if (getObjectInstance(obj).equals("HASHMAP") || getObjectInstance(obj).equals("MAP")) {
                        ++indent;
                        _dumpMap(prefix + "[" + i + "]", (Map) obj, indent);
                    }
                    else if (getObjectInstance(obj).equals("JSONObject")) {
                        ++indent;
                        _dumpJsonObject(prefix + "[" + i + "]", (JSONObject) obj, indent);
                    }
                    else if (getObjectInstance(obj).equals("JSONArray")) {
                        ++indent;
                        // A nested JSONArray always gets recurse false here, even when this call
                        // had recurse true.
                        _dumpJsonArray(prefix + "[" + i + "]", (JSONArray) obj, false, indent);
                    }
                    else {
                        Log.i(TAG, tab + "dumpJsonArray: " + prefix + "[" + i + "]: " + getObjectInstance(obj) + ": [" + (obj != null ? obj.toString() :obj) + "]");
                        continue;
                    }
                    --indent;
                }
            }
            catch (JSONException e) {
                // The stack trace goes to standard error, not to the tag used above.
                e.printStackTrace();
            }
        }
        else {
            Log.i(TAG, tab + "dumpJsonArray: " + prefix + ": " + getObjectInstance(array) + " elements: " + array.length() + " array: " + array);
        }
        Log.i(TAG, tab + "dumpJsonArray: end: " + prefix);
    }

    /**
     * JSON objects have no recurse flag; every key is dumped and nested objects are walked down
     * fully.
     */
    private static void _dumpJsonObject(String prefix, JSONObject object, int indent) {
        Iterator<String> it;
        String tab = strRepeat("\t", indent);
        Log.i(TAG, tab + "dumpJsonObject: start: " + prefix);
        // object must not be null. Key order is whatever the JSONObject iterator gives.
        it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            // The try wraps each key on its own, so a JSONException from get only skips that key
            // and the loop moves on.
            try {
                // The exception can only come from get, before indent is raised, so a caught
                // failure never leaves indent out of step.
                Object obj = object.get(key);
                if (getObjectInstance(obj).equals("BUNDLE")) {
                    ++indent;
                    _dumpBundle(prefix + ": " + key, (Bundle) obj, indent);
                }
                else if (getObjectInstance(obj).equals("ARRAY")) {
                    ++indent;
                    _dumpArray(prefix + ": " + key, (Object[])obj, false, indent);
                }
                else if (getObjectInstance(obj).equals("LIST")) {
                    ++indent;
                    _dumpList(prefix + ": " + key, (List) obj, false, indent);
                }
                else if (getObjectInstance(obj).equals("HASHMAP") || getObjectInstance(obj).equals("MAP")) {
                    ++indent;
                    _dumpMap(prefix + ": " + key, (Map) obj, indent);
                }
                else if (getObjectInstance(obj).equals("JSONObject")) {
                    ++indent;
                    _dumpJsonObject(prefix + ": " + key, (JSONObject) obj, indent);
                }
                else if (getObjectInstance(obj).equals("JSONArray")) {
                    ++indent;
                    _dumpJsonArray(prefix + ": " + key, (JSONArray) obj, false, indent);
                }
                else {
                    Log.i(TAG, tab + "dumpJsonObject: " + prefix + ": " + getObjectInstance(obj) + ": [" + key + "] = [" + (obj != null ? obj.toString() : obj) + "]");
                    // No decrement is due on this branch because indent was not raised.
                    continue;
                }
                --indent;
            } catch (JSONException e) {
            }
        }
        Log.i(TAG, tab + "dumpJsonObject: end: " + prefix);
    }

    /**
     * Same dispatch as the other workers, but each branch raises and lowers indent around its own
     * call instead of sharing one decrement.
     */
    private static void _dumpList(String prefix, List list, boolean recurse, int indent) {
        // The for-each loop gives no index, so this counter supplies the [i] suffix in prefixes.
        int i = 0;
        if (list == null) {
            Log.i(TAG, "dumpList: " + prefix + " List is null");
            return;
        }
        String tab = strRepeat("\t", indent);
        Log.i(TAG, tab + "dumpList: start: " + prefix);
        if (recurse) {
            for (Object obj : list) {
                if (getObjectInstance(obj).equals("BUNDLE")) {
                    indent++;
                    _dumpBundle(prefix + "[" + i + "]", (Bundle) obj, indent);
                    indent--;
                }
                else if (getObjectInstance(obj).equals("ARRAY")) {
                    indent++;
                    _dumpArray(prefix + "[" + i + "]", (Object[])obj, false, indent);
                    indent--;
                }
                else if (getObjectInstance(obj).equals("LIST")) {
                    indent++;
                    // A nested list is dumped with recurse false, so only its size and toString
                    // are shown.
                    _dumpList(prefix + "[" + i + "]", (List) obj, false, indent);
                    indent--;
                }
                else if (getObjectInstance(obj).equals("HASHMAP") || getObjectInstance(obj).equals("MAP")) {
                    indent++;
                    _dumpMap(prefix + "[" + i + "]", (Map) obj, indent);
                    indent--;
                }
                else if (getObjectInstance(obj).equals("JSONObject")) {
                    indent++;
                    _dumpJsonObject(prefix + "[" + i + "]", (JSONObject) obj, indent);
                    indent--;
                }
                else if (getObjectInstance(obj).equals("JSONArray")) {
                    indent++;
                    _dumpJsonArray(prefix + "[" + i + "]", (JSONArray) obj, false, indent);
                    indent--;
                }
                else {
                    // No continue here, unlike the other workers, because the i++ below must run
                    // for every element to keep indices right.
                    Log.i(TAG, tab + "dumpList: " + prefix + "[" + i + "]: " + getObjectInstance(obj) + " [" + (obj != null ? obj.toString() : obj) + "]");
                }
                // Advances the index after both nested and scalar elements, so [0], [1] and so on
                // follow list order.
                i++;
            }
        }
        else {
            Log.i(TAG, tab + "dumpList: " + prefix + ": " + getObjectInstance(list) + " elements: " + list.size() + " array_list: " + list);
        }
        Log.i(TAG, tab + "dumpList: end: " + prefix);
    }

    /**
     * Walks every entry with a raw iterator; keys can be any type and are turned into text by
     * string concatenation.
     */
    private static void _dumpMap(String prefix, Map map, int indent) {
        Iterator it;
        Map.Entry pair;
        // The tab is built before the null check, but the null message below does not use it.
        String tab = strRepeat("\t", indent);
        if (map == null) {
            Log.i(TAG, "dumpMap: " + prefix + " map is null");
            return;
        }
        it = map.entrySet().iterator();
        Log.i(TAG, tab + "dumpMap: start: " + prefix);
        while (it.hasNext()) {
            // The raw cast is needed because the map is untyped; key and value are then handled as
            // plain Objects.
            pair = (Map.Entry) it.next();

            Object key = pair.getKey();
            Object obj = pair.getValue();

            if (getObjectInstance(obj).equals("BUNDLE")) {
                ++indent;
                _dumpBundle(prefix + ": " + key, (Bundle) obj, indent);
            }
            else if (getObjectInstance(obj).equals("ARRAY")) {
                ++indent;
                _dumpArray(prefix + ": " + key, (Object[])obj, false, indent);
            }
            else if (getObjectInstance(obj).equals("LIST")) {
                ++indent;
                _dumpList(prefix + ": " + key, (List) obj, false, indent);
            }
            else if (getObjectInstance(obj).equals("HASHMAP") || getObjectInstance(obj).equals("MAP")) {
                ++indent;
                // Nested maps are walked fully, like Bundles and JSON objects, and indent rises by
                // one per level.
                _dumpMap(prefix + ": " + key, (Map) obj, indent);
            }
            else if (getObjectInstance(obj).equals("JSONObject")) {
                ++indent;
                _dumpJsonObject(prefix + ": " + key, (JSONObject) obj, indent);
            }
            else if (getObjectInstance(obj).equals("JSONArray")) {
                ++indent;
                _dumpJsonArray(prefix + ": " + key, (JSONArray) obj, false, indent);
            }
            else {
                // Unlike the other workers, this line also tags the key's type. For example, an
                // entry 1 -> "a" under prefix "m" logs "dumpMap: m: INTEGER: [1] = STRING [a]".
                Log.i(TAG, tab + "dumpMap: " + prefix + ": " + getObjectInstance(key) + ": [" + key + "] = " + getObjectInstance(obj) + " [" + (obj != null ? obj.toString() : obj) + "]");
                continue;
            }
            // Restores indent after a nested dump; scalar entries skip this through the continue.
            --indent;
        }
        Log.i(TAG, tab + "dumpMap: end: " + prefix);
    }

    /**
     * Sets have no index or key, so nested dumps reuse the prefix as it is and can only be told
     * apart by their indent.
     */
    private static void _dumpSet(String prefix, Set set, boolean recurse, int indent) {
        if (set == null) {
            // Unlike the other null messages, this one keeps the current indent tabs.
            Log.i(TAG, strRepeat("\t", indent) + "dumpSet: " + prefix + " NULL");
            return;
        }
        String tab = strRepeat("\t", indent);
        Log.i(TAG, tab + "dumpSet: start: " + prefix);
        if (recurse) {
            for (Object obj: set) {
                if (getObjectInstance(obj).equals("BUNDLE")) {
                    ++indent;
                    // Passing prefix unchanged means two nested Bundles in one set log identical
                    // start and end lines.
                    _dumpBundle(prefix, (Bundle) obj, indent);
                }
                else if (getObjectInstance(obj).equals("ARRAY")) {
                    ++indent;
                    _dumpArray(prefix, (Object[])obj, false, indent);
                }
                else if (getObjectInstance(obj).equals("LIST")) {
                    ++indent;
                    _dumpList(prefix, (List) obj, false, indent);
                }
                else if (getObjectInstance(obj).equals("HASHMAP") || getObjectInstance(obj).equals("MAP")) {
                    ++indent;
                    _dumpMap(prefix, (Map) obj, indent);
                }
                else if (getObjectInstance(obj).equals("JSONObject")) {
                    ++indent;
                    _dumpJsonObject(prefix, (JSONObject) obj, indent);
                }
                else if (getObjectInstance(obj).equals("JSONArray")) {
                    ++indent;
                    _dumpJsonArray(prefix, (JSONArray) obj, false, indent);
                }
                else {
                    Log.i(TAG, tab + "dumpSet: " + prefix + ": " + getObjectInstance(obj) + ": [" + (obj != null ? obj.toString() : obj) + "]");
                    continue;
                }
                --indent;
            }
        }
        else {
            // Element order in the summary follows the set's own toString.
            Log.i(TAG, tab + "dumpSet: " + prefix + ": " + getObjectInstance(set) + " elements: " + set.size() + " set: " + set);
        }
        Log.i(TAG, tab + "dumpSet: end: " + prefix);
    }

    /**
     * vg must not be null. Unlike the other workers, recurse is passed down unchanged, so with
     * recurse true the whole view tree is walked.
     */
    private static void _dumpViewGroup(String prefix, ViewGroup vg, boolean recurse, int indent) {
        String tab = strRepeat("\t", indent);
        Log.i(TAG, tab + "dumpViewGroup: start: " + prefix);
        if (recurse) {
            // getChildCount is read on every pass, and each child is fetched by position.
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                if (v instanceof ViewGroup) {
                    ++indent;
                    // The child's toString is appended to the prefix at each level, so deep trees
                    // produce long prefixes holding every ancestor's description.
                    _dumpViewGroup(prefix + ": " + v, (ViewGroup) v, recurse, indent);
                    --indent;
                }
                else {
                    // Leaf views are logged through toString at the parent's indent level.
                    Log.i(TAG, tab + "dumpViewGroup: " + prefix + ": " + v);
                }
            }
        }
        else {
            // Without recursion only the count of direct children is logged.
            Log.i(TAG, tab + "dumpViewGroup: " + prefix + ": elements: " + vg.getChildCount());
        }
        Log.i(TAG, tab + "dumpViewGroup: end: " + prefix);
    }

    public static void dumpArray(String prefix, Object[] array, boolean recurse) {
        // Starts at indent 0, so top-level lines carry no tabs.
        _dumpArray(prefix, array, recurse, 0);
    }

    public static void dumpBundle(String prefix, Bundle bundle) {
        // No recurse flag; nested Bundles and maps are always walked.
        _dumpBundle(prefix, bundle, 0);
    }

    public static void dumpContentValues(String prefix, ContentValues cv, boolean recurse) {
        // cv must be non-null, as the worker does not check it.
        _dumpContentValues(prefix, cv, recurse, 0);
    }

    /**
     * Logs the cursor as a fixed-width text table: a bar, a header row of column names, a bar, one
     * line per row and a closing bar. Every cell is 24 characters wide followed by "|".
     */
    public static void dumpCursor(String prefix, Cursor cursor) {
        String formatInt;
        String formatStr;
        String header;
        String static_bars;

        // The start line is logged even when the cursor turns out to be null.
        Log.i(TAG, "dumpCursor: Dumping cursor start: " + prefix);

        if (cursor == null) {
            Log.i(TAG, "dumpCursor: null");
            return;
        }

        Log.i(TAG, "dumpCursor: " + prefix + ": columns: " + cursor.getColumnCount());
        Log.i(TAG, "dumpCursor: " + prefix + ": rows: " + cursor.getCount());

        // column name information
        final int WIDTH = 24;
        // One bar segment is WIDTH+1 characters to cover a cell plus its "|".
        static_bars = strRepeat("=", WIDTH + 1);
        // One extra "=" matches the leading "|" of each row. For 3 columns the bar is 25*3+1 = 76
        // characters, the same as a header or data row.
        static_bars = strRepeat(static_bars, cursor.getColumnCount()) + "=";
        // "I:" plus a 22-wide left-justified number makes 24 characters; any long value, at most
        // 20 characters with its sign, fits without widening the cell.
        formatInt = "I:%-" + (WIDTH - 2) + "d";                               // integer field
        // "S:" plus a string padded and cut to exactly 22 characters keeps each string cell at 24;
        // longer values are truncated.
        formatStr = "S:%-" + (WIDTH - 2) + "." + (WIDTH - 2) + "s";          // string field
        Log.i(TAG, "dumpCursor: " + prefix + ": " + static_bars);
        StringBuilder header_sb = new StringBuilder();
        header_sb.append("|");
        for (int next_index = 0; next_index < cursor.getColumnCount(); next_index++) {
            // Column names are padded or truncated to 24 characters so each header cell lines up
            // with the data cells below.
            String fmt = "%-" + WIDTH + "." + WIDTH + "s|";
            header_sb.append(String.format(fmt, cursor.getColumnName(next_index)));
        }
        header = header_sb.toString();
        Log.i(TAG, "dumpCursor: " + prefix + ": " + header);
        Log.i(TAG, "dumpCursor: " + prefix + ": " + static_bars);

        StringBuilder record_sb;
        // dump cursor
        if (cursor.moveToFirst()) {
            do {
                record_sb = new StringBuilder();
                record_sb.append("|");
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    {
                        // The cell format is chosen from the column's runtime type in the current
                        // row, so one column can show different types from row to row.
                        int type = cursor.getType(column);
                        switch (type) {
                            case Cursor.FIELD_TYPE_NULL:
                                // fmt is declared in this first case and stays in scope for the
                                // whole switch block, which is why the later cases assign it
                                // without declaring it.
                                String fmt = "%-" + WIDTH + "s";
                                record_sb.append(String.format(fmt, "*NULL*"));
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                // Integer cells are read with getLong, so values beyond int range
                                // print in full.
                                record_sb.append(String.format(Locale.getDefault(), formatInt, cursor.getLong(column)));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                // Float values are not printed; only the marker fills the cell.
                                fmt = "%-" + WIDTH + "s";
                                record_sb.append(String.format(fmt, "*FLOAT*"));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                record_sb.append(String.format(formatStr, cursor.getString(column)));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                fmt = "%-" + WIDTH + "s";
                                record_sb.append(String.format(fmt, "*BLOB*"));
                                break;
                        }
                        // Each cell ends with "|", so a row has one more "|" than it has columns.
                        record_sb.append("|");
                    }
                }
                Log.i(TAG, "dumpCursor: " + prefix + ": " + record_sb.toString());
            } while (cursor.moveToNext());
            // The closing bar is logged only when at least one row was read.
            Log.i(TAG, "dumpCursor: " + prefix + ": " + static_bars);
        }
        // getCount reports the number of rows, not how many lines were logged here.
        Log.i(TAG, "dumpCursor: Dumping cursor end: " + prefix + ": " + cursor.getCount() + " records");
    }

    public static void dumpJsonArray(String prefix, JSONArray array, boolean recurse) {
        // With recurse false only the element count and the JSON text are logged.
        _dumpJsonArray(prefix, array, recurse, 0);
    }

    public static void dumpJsonObject(String prefix, JSONObject object) {
        // Every key is logged, and nested objects are walked fully.
        _dumpJsonObject(prefix, object, 0);
    }

    public static void dumpList(String prefix, List list, boolean recurse) {
        // The list must be non-null to get a start line; null logs one message and returns.
        _dumpList(prefix, list, recurse, 0);
    }

    public static void dumpMap(String prefix, Map map) {
        // No recurse flag; nested maps, Bundles and JSON objects are always descended.
        _dumpMap(prefix, map, 0);
    }

    public static void dumpSet(String prefix, Set set, boolean recurse) {
        // With recurse false, one summary line shows the size and the set's toString.
        _dumpSet(prefix, set, recurse, 0);
    }

    public static void dumpViewGroup(String prefix, ViewGroup vg, boolean recurse) {
        // With recurse true, every descendant ViewGroup is walked as well.
        _dumpViewGroup(prefix, vg, recurse, 0);
    }

    /**
     * Returns a type tag that the dumpers use to choose a branch and to label lines. It never
     * returns null: null and any unmatched type give "", so callers can call equals on the result
     * directly. Order matters here. String is checked before CharSequence, and Bundle and
     * ContentValues before Parcelable. Every specific type comes before Serializable, since
     * Integer, String, Locale, maps such as HashMap and all Java arrays are also Serializable.
     */
    public static String getObjectInstance(Object obj) {
        if (obj instanceof Integer) {
            return "INTEGER";
        }
        else if (obj instanceof Long) {
            return "LONG";
        }
        else if (obj instanceof Float) {
            return "FLOAT";
        }
        else if (obj instanceof Double) {
            return "DOUBLE";
        }
        else if (obj instanceof Boolean) {
            return "BOOLEAN";
        }
        else if (obj instanceof String) {
            return "STRING";
        }
        else if (obj instanceof CharSequence) {
            return "CHARSEQUENCE";
        }
        else if (obj instanceof Bundle) {
            return "BUNDLE";
        }
        else if (obj instanceof List<?>) {
            return "LIST";
        }
        else if (obj instanceof byte[]) {
            // Primitive arrays are not Object[], so they need their own checks; the dumpers treat
            // them as scalars and print them through toString.
            return "BYTE_ARRAY";
        }
        else if (obj instanceof int[]) {
            return "INT_ARRAY";
        }
        else if (obj instanceof ContentValues) {
            return "CONTENT_VALUES";
        }
        else if (obj instanceof ContentValues[]) {
            return "CONTENT_VALUES_ARRAY";
        }
        else if (obj instanceof JSONObject) {
            return "JSONObject";
        }
        else if (obj instanceof JSONArray) {
            return "JSONArray";
        }
        else if (obj instanceof Locale) {
            return "LOCALE";
        }
        else if (obj instanceof Parcelable) {
            return "PARCELABLE";
        }
        else if (obj instanceof Object[]) {
            // Matches any array of references not caught above, such as String[]; these are the
            // arrays the dumpers iterate.
            return "ARRAY";
        }
        else if (obj instanceof Map) {
            // Only reached by maps that are not Parcelable, so they are the ones walked entry by
            // entry.
            return "MAP";
        }
        else if (obj instanceof Serializable) {
            return "SERIALIZABLE";
        }
        // Null also ends here, since instanceof is false for null in every test above.
        return "";
    }
}
