/*
 * Declares how named periods are started, ended or explicitly timed, and how the session log level
 * is read; ContentViewSession implements all of it.
 */
package com.lanvetix.cw.players.system;

public interface ContentViewSessionInterface {

    public int getContentViewSessionLogLevel();

    public ContentViewPeriod getPeriod(ContentViewPeriodName content_period_name);

    public void recordPeriodDurationExplicitly(ContentViewPeriodName period_name, long duration);

    public void recordPeriodEnd(ContentViewPeriodName period_name, ContentViewPeriodStatus status);

    public void recordPeriodEndWithErrorMessage(ContentViewPeriodName period_name, ContentViewPeriodStatus status, String msg);

    public void recordPeriodStart(ContentViewPeriodName period_name);

}
