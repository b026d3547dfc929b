/*
 * Checks the util helpers: name resolution under a timeout, and the Dumper's logging of cursors,
 * bundles, maps, JSON objects and view trees. Each dump is read back from Robolectric's ShadowLog
 * under the "Dumper" tag, so the assertions see only the logged text.
 */
package com.lanvetix.cw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * Joins every Dumper message with newlines, so a check can search across all dumped lines and
     * show the whole log when it fails.
     */
    private static String dumped() {
        return ShadowLog.getLogsForTag("Dumper").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void namesResolveWithinTheTimeoutAndUnknownOnesDoNot() {
        assertTrue(DNSResolver.resolveDNS("localhost"));
        long start = System.currentTimeMillis();
        // The .invalid name cannot resolve. The call is given 3000 ms, and the elapsed-time check
        // allows under 6000 ms, so it must give up near its own limit instead of waiting on the
        // system resolver.
        assertFalse(DNSResolver.resolveDNS("no-such-host.invalid", 3000));
        assertTrue(System.currentTimeMillis() - start < 6000);
    }

    @Test
    public void cursorsAreDumpedAsATableOfEqualWidthRows() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "display_name", "rating"});
        cursor.addRow(new Object[] {7, "Stand-in News", null});
        cursor.addRow(new Object[] {8, "A channel name longer than the column", 1.5});
        Dumper.dumpCursor("channels", cursor);
        // Keeps only this cursor's border lines, which start with "=", and its row lines, which
        // start with "|". Six of them are expected for the header and the two rows.
        List<String> table = ShadowLog.getLogsForTag("Dumper").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("dumpCursor: channels: =") || m.startsWith("dumpCursor: channels: |")).collect(Collectors.toList());
        assertEquals(6, table.size());
        for (String line : table) {
            // Every kept line must be the prefix plus 1 plus 25 per column. With the 22-character
            // prefix and three columns that is 22 + 1 + 75 = 98 characters, so the long channel
            // name cannot widen its row.
            assertEquals(line, "dumpCursor: channels: ".length() + 1 + 25 * 3, line.length());
        }
        // The integer id shows up with an "I:" before its value, and the null rating is written as
        // *NULL* instead of being left out.
        assertTrue(dumped(), dumped().contains("|I:7"));
        assertTrue(dumped(), dumped().contains("*NULL*"));
    }

    @Test
    public void bundlesMapsJsonAndViewTreesAreDumpedWithTheirContents() throws Exception {
        Bundle inner = new Bundle();
        inner.putInt("quality", 85);
        Bundle bundle = new Bundle();
        bundle.putString("channel", "News");
        bundle.putBundle("signal", inner);
        bundle.putStringArray("languages", new String[] {"de", "en"});
        Dumper.dumpBundle("intent", bundle);
        Dumper.dumpMap("settings", Map.of("timeout", 1800));
        Dumper.dumpJsonObject("config", new JSONObject().put("logger", new JSONObject().put("level", "I")));
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setText("Power off");
        root.addView(title);
        Dumper.dumpViewGroup("menu", root, true);
        String log = dumped();
        // Each key and value must show up, including the nested bundle's entry, the child view's
        // class name and the array line with its element count.
        for (String expected : new String[] {"channel", "News", "quality", "85", "timeout", "1800", "level", "TextView", "intent: languages: ARRAY elements: 2"}) {
            assertTrue(expected + " in\n" + log, log.contains(expected));
        }
    }
}
