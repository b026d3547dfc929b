/*
 * Checks that a version event writes one JSON line at INFO under the "Version" tag carrying the
 * version, title and message, and that clear() empties a USPLog built up with add().
 */
package com.lanvetix.android.logger;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.lanvetix.android.logger.events.USPLogVersion;
import com.lanvetix.cw.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class USPLogTest {

    @Test
    public void eventWritesOneJsonLineAtItsLevel() throws Exception {
        String title = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        USPLogVersion.log(title, "1.2");

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Version").get(0);
        assertEquals(Log.INFO, item.type);
        JSONObject line = new JSONObject(item.msg);
        assertEquals("1.2", line.getJSONObject("usp").getJSONObject("version").getString("version"));
        assertEquals(title, line.getJSONObject("usp").getJSONObject("version").getString("sw_title"));
        assertEquals("Version of " + title + " is 1.2", line.getString("message"));
    }

    @Test
    public void clearEmptiesTheEntries() {
        // add returns the log itself, so entries chain; two are added before clear.
        USPLog log = USPLog.getInstance("Test", "test", null).add("a", 1).add("b", 2);
        log.clear();
        assertEquals(0, log.length());
    }
}
