package com.lanvetix.cw.players.system.exo_player;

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
     * Example: level 3 with a 1500 ms zap gives 5; level 3 with 900 ms gives 3; level 6 always
     * stays 6.
     */
    @Override
    public int getContentViewSessionLogLevel() {

        long zapTime = getPeriod(ContentViewPeriodName.zap).getDuration();
        // Raise to warning level (5) when zapping took too long
        if ((mLogLevel < 5) && (zapTime > LOG_ZAP_WARNING_IF_HIGER_THAN_MS)) {
            return 5;
        } else {
            return mLogLevel;
        }
    }

}
