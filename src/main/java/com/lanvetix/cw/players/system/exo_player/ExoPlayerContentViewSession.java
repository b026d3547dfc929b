package com.lanvetix.cw.players.system.exo_player;

import android.util.Log;

import com.lanvetix.cw.players.system.Content;
import com.lanvetix.cw.players.system.ContentViewPeriodName;
import com.lanvetix.cw.players.system.ContentViewSession;
import com.lanvetix.cw.players.system.ContentViewSessionInterface;

public class ExoPlayerContentViewSession extends ContentViewSession implements ContentViewSessionInterface {

    /**
     * Milliseconds, compared strictly: a 1000 ms zap does not raise the level.
     */
    int LOG_ZAP_WARNING_IF_HIGER_THAN_MS = 1000;

    ExoPlayerContentViewSession(Content _content) {
        super(_content);
    }

    /**
     * Example: DEBUG with a 1500 ms zap gives WARN; DEBUG with 900 ms gives DEBUG; ERROR always
     * stays ERROR.
     */
    @Override
    public int getContentViewSessionLogLevel() {

        long zapTime = getPeriod(ContentViewPeriodName.zap).getDuration();
        // Raise to warning level when zapping took too long
        if ((mLogLevel < Log.WARN) && (zapTime > LOG_ZAP_WARNING_IF_HIGER_THAN_MS)) {
            return Log.WARN;
        } else {
            return mLogLevel;
        }
    }

}
