/*
 * Checks that MessageLog keeps each entry as "priority;tag;message", echoes log() calls to the
 * Android log, empties on drain and keeps counting past a drain.
 */
package net.lanvetix.download_manager.service;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessageLogTest {

    @Test
    public void logAddsTheEntryAndEchoesItToTheAndroidLog() {
        MessageLog log = new MessageLog();
        log.log(Log.WARN, "ApkInstaller", "md5 mismatch");
        log.addEntry(3, "DownloadQueue", "done");

        assertEquals(Log.WARN, ShadowLog.getLogsForTag("ApkInstaller").get(0).type);
        assertEquals("done", log.getLastMessage());
        // Log.WARN is 5 in Android, so the first entry reads "5;…", while addEntry stores its raw
        // 3 as given.
        assertEquals(List.of("5;ApkInstaller;md5 mismatch", "3;DownloadQueue;done"), log.drainEntries());
        assertEquals(List.of(), log.drainEntries());
        // The count is still 2 after the drain, so it counts entries added, not entries held.
        assertEquals(2, log.count);
    }
}
