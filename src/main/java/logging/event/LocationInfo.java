package logging.event;

import logging.Marker;

/**
 * A logging call as data, as handed to a delegate's public log(LocationInfo) method when queued
 * calls are replayed.
 */
public interface LocationInfo {

    Level getLevel();

    String getLoggerName();

    Marker getMarker();

    String getMessage();

    Object[] getArgumentArray();

    Throwable getThrowable();

    String getThreadName();

    long getTimeStamp();
}
