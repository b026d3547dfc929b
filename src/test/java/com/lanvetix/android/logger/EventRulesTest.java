/*
 * Runs event loggers under Robolectric and reads what they wrote back through ShadowLog, checking
 * duplicate suppression, the mapping of levels to log priorities and the fields of the lifecycle
 * JSON.
 */
package com.lanvetix.android.logger;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.lanvetix.android.logger.events.USPLogDownloadManagerServiceEvent;
import com.lanvetix.android.logger.events.USPLogExoPlaybackExceptionEvent;
import com.lanvetix.android.logger.events.USPLogHTTPSensor;
import com.lanvetix.android.logger.events.USPLogLauncherLifecycle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    @Test
    public void duplicatesAreDroppedUntilTheLogIsCleared() {
        USPLogHTTPSensor.logCheckDuplicate("offline", Log.ERROR);
        // The same message at another level still counts as a duplicate, so only one line is
        // logged.
        USPLogHTTPSensor.logCheckDuplicate("offline", Log.WARN);
        assertEquals(1, ShadowLog.getLogsForTag("USP_PingMonitor").size());
        USPLogHTTPSensor.clearMessageLog();
        // After clearMessageLog the message is new again; index 1 is this second line, logged at
        // WARN.
        USPLogHTTPSensor.logCheckDuplicate("offline", Log.WARN);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("USP_PingMonitor").get(1).type);
    }

    @Test
    public void levelsMapToLogPrioritiesAndUnknownLevelsLogNothing() throws Exception {
        USPLogDownloadManagerServiceEvent.log("DownloadQueue", Log.ERROR, "", "failed");
        // 42 is no Android log priority, so this call writes nothing and the tag keeps a single
        // line.
        USPLogDownloadManagerServiceEvent.log("DownloadQueue", 42, "", "dropped");
        assertEquals(1, ShadowLog.getLogsForTag("DownloadManager").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("DownloadManager").get(0).type);

        USPLogLauncherLifecycle.logState("state", "a", "b", 7L, Log.WARN);
        ShadowLog.LogItem state = ShadowLog.getLogsForTag("USPState").get(0);
        assertEquals(Log.WARN, state.type);
        // The JSON puts the two strings and the number under usp.lifecycle.
        JSONObject lifecycle = new JSONObject(state.msg).getJSONObject("usp").getJSONObject("lifecycle");
        assertEquals("a", lifecycle.getString("value_str_1"));
        assertEquals("b", lifecycle.getString("value_str_2"));
        assertEquals(7, lifecycle.getInt("int_value"));
    }

    @Test
    public void aPlaybackExceptionWithoutACauseIsLogged() {
        // createForRemote builds an exception without a cause, so the logger has to handle a null
        // cause and still log at ERROR.
        USPLogExoPlaybackExceptionEvent.log(ExoPlaybackException.createForRemote("cast lost"));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("ExoPlayer").get(0).type);
    }
}
