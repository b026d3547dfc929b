/*
 * Builds one player log for a content view session. It holds a summary of the zap period's
 * duration, a nested content record with id and title, and one nested record per entry of the
 * session's period map. Each period record carries duration, relative start, status and any
 * message. The whole tree is sent at the session's own log level.
 */
package com.lanvetix.android.logger.events;

import android.util.Log;

import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.players.system.ContentViewPeriod;
import com.lanvetix.cw.players.system.ContentViewPeriodName;
import com.lanvetix.cw.players.system.ContentViewSession;

import java.util.Map;

public class USPLogZapDurationEvent {

    private static final String TAG = "USPPlayer";

    public static void log(ContentViewSession contentViewSession) {
        ContentViewPeriod zapPeriod = contentViewSession.getPeriod(ContentViewPeriodName.zap);
        // Without a zap period there is no duration to report, so nothing is logged beyond the
        // logcat error.
        if (zapPeriod == null) {
            Log.e(TAG, "zap period is not found. cannot log!");
            return;
        }
        long totalZapTime = zapPeriod.getDuration();

        // For a 350 ms zap on a title "News", the message reads "ZAP 350 ms for 'News'".
        USPLog log = USPLog.getInstance(TAG, "player",
                String.format("ZAP %s ms for '%s'",totalZapTime,contentViewSession.getContent().getContentTitle()))
            .add("zap_duration", totalZapTime);

        USPLog logContent = USPLog.getInstance(TAG,"content",null);
        logContent.add("id",contentViewSession.getContent().getContentId());
        logContent.add("title",contentViewSession.getContent().getContentTitle());

        log.add(logContent);

        Map<ContentViewPeriodName,ContentViewPeriod> periodMap = contentViewSession.getPeriodMap();
        for (Map.Entry<ContentViewPeriodName,ContentViewPeriod> eachPeriod : periodMap.entrySet()) {
            ContentViewPeriodName periodName = eachPeriod.getKey();
            ContentViewPeriod period = eachPeriod.getValue();
            USPLog currPeriodLog = USPLog.getInstance(TAG, periodName.getName(),null);
            currPeriodLog.add("duration",period.getDuration());
            currPeriodLog.add("start",period.getRelativeStartTime());
            currPeriodLog.add("status",period.getPeriodStatus());
            String periodMsg = period.getMsg();
            // An empty message is omitted rather than logged as an empty field.
            if (!periodMsg.isEmpty())
                currPeriodLog.add("message",periodMsg);
            log.add(currPeriodLog);
        }

        // Sends the log at the session's log level
        log.logAtLevel(contentViewSession.getContentViewSessionLogLevel());
    }


}
