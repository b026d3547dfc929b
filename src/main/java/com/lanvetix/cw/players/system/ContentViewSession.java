/*
 * Keeps at most one ContentViewPeriod per ContentViewPeriodName for one Content and tracks when
 * the session started. Callers start a period by name, then either end it or set its duration
 * directly. An ending that carries a message raises the session log level to ERROR.
 */
package com.lanvetix.cw.players.system;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ContentViewSession implements  ContentViewSessionInterface{
    Content mContent;
    protected int mLogLevel = Log.INFO;
    private static String TAG = "ContentViewSession";
    /**
     * Zero means no period has started yet; it is set once, on the first recordPeriodStart.
     */
    long mSessionStart = 0l;
    private Map<ContentViewPeriodName, ContentViewPeriod> periodMap = new HashMap<ContentViewPeriodName, ContentViewPeriod>();

    public ContentViewSession(Content content) {
        mContent = content;
    }

    public Content getContent() {
        return mContent;
    }

    @Override
    public int getContentViewSessionLogLevel() {
        return mLogLevel;
    }

    @Override
    public ContentViewPeriod getPeriod(ContentViewPeriodName period_name) {
        return periodMap.get(period_name);
    }

    /**
     * Returns the live map, so changes made by callers affect the session.
     */
    public Map<ContentViewPeriodName, ContentViewPeriod> getPeriodMap() {
        return periodMap;
    }

    public long getSessionStart() {
        return mSessionStart;
    }

    @Override
    public void recordPeriodDurationExplicitly(ContentViewPeriodName period_name, long duration) {
        // A missing period is created without a start time, so its relative start time stays -1
        // and mSessionStart is left unchanged.
        ContentViewPeriod period = getPeriod(period_name);
        if(period == null) {
            period = new ContentViewPeriod(this);
            periodMap.put(period_name, period);
        }
        period.setDurationExplicitly(duration);
    }

    @Override
    public void recordPeriodEnd(ContentViewPeriodName period_name, ContentViewPeriodStatus status) {
        recordPeriodEndWithErrorMessage(period_name, status, "");
    }

    @Override
    public void recordPeriodEndWithErrorMessage(ContentViewPeriodName period_name, ContentViewPeriodStatus status, String msg) {
        // Any non-empty message raises the level to ERROR for the rest of the session; msg must be
        // non-null.
        if(!msg.isEmpty())
            mLogLevel = Log.ERROR;

        ContentViewPeriod period = getPeriod(period_name);
        // Names that were never started or explicitly timed get no end; nothing is created here.
        if(period == null)
            Log.v(TAG, String.format("unable to record end for content period '%s'." + "content must be previously created!",period_name.getName()));
        else
            period.recordPeriodEnd(status, msg);
    }

    @Override
    public void recordPeriodStart(ContentViewPeriodName period_name) {
        // A repeated start keeps the first period and its start time, so restarting a stage does
        // not reset it.
        if(getPeriod(period_name) != null)
            return;

        if(mSessionStart == 0l)
            mSessionStart = SystemClock.elapsedRealtime();

        ContentViewPeriod period = new ContentViewPeriod(this,true);
        periodMap.put(period_name,period);
    }
}
