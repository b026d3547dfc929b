/*
 * Times one named stage of a content view session in SystemClock.elapsedRealtime milliseconds. A
 * period is started, then either ended with a status and an optional message or given a duration
 * directly. getDuration and getRelativeStartTime report the result, with -1 meaning unknown.
 */
package com.lanvetix.cw.players.system;

import android.os.SystemClock;
import android.util.Log;

public class ContentViewPeriod {
    public static final long UNKNOWN_VALUE = -1;

    private static String TAG = "ContentViewPeriod";
    long mStart = UNKNOWN_VALUE;
    long mEnd = UNKNOWN_VALUE;
    long mDuration = UNKNOWN_VALUE;
    boolean mDurationSetExplicitly = false;
    String mMsg = "";
    ContentViewSession mSession;
    ContentViewPeriodStatus period_status = ContentViewPeriodStatus.unknown;

    ContentViewPeriod(ContentViewSession session) {
        this(session,false);
    }

    /**
     * recordPeriodStart does not read mSession, so running it before the assignment does not
     * change the result.
     */
    ContentViewPeriod(ContentViewSession session, boolean timeStart) {
        if(timeStart)
            recordPeriodStart();
        mSession = session;
    }

    /**
     * An explicitly set duration wins. Otherwise the result is end minus start, so start 1000 and
     * end 1450 give 450, and the stored mDuration is not used on this path.
     */
    public long getDuration() {
        if(mDurationSetExplicitly)
            return  mDuration;
        if (mStart == UNKNOWN_VALUE || mEnd == UNKNOWN_VALUE) {
            Log.e(TAG, String.format("unable to calculate duration between start = %d and end = %d",mStart, mEnd));
            return UNKNOWN_VALUE;
        }
        return mEnd - mStart;
    }

    public String getMsg() {
        return mMsg;
    }

    public ContentViewPeriodStatus getPeriodStatus() {
        return period_status;
    }

    /**
     * Offset from the session's first period start; for example, a session start of 5000 and a
     * period start of 5200 give 200.
     */
    public long getRelativeStartTime() {
        if (mStart == UNKNOWN_VALUE) {
            Log.e(TAG, "unable to calculate relative start time. start time is not set!");
            return UNKNOWN_VALUE;
        }
        return mStart - mSession.getSessionStart();
    }

    public void recordPeriodEnd(ContentViewPeriodStatus status) {
        long t =  SystemClock.elapsedRealtime();
        mEnd = t;
        period_status = status;
        mDuration = mEnd - mStart;
    }

    public void recordPeriodEnd(ContentViewPeriodStatus status, String msg) {
        recordPeriodEnd(status);
        setMsg(msg);
    }

    public void recordPeriodStart() {
        mStart = SystemClock.elapsedRealtime();
        period_status = ContentViewPeriodStatus.started;
    }

    /**
     * Marks the period successful without touching mStart, so its relative start time remains -1
     * unless it was started.
     */
    public void setDurationExplicitly(long duration) {
        mDuration = duration;
        mDurationSetExplicitly = true;
        period_status = ContentViewPeriodStatus.success;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }
}
