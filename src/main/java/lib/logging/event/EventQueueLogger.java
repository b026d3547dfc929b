/*
 * Records each logging call as a LoggingEvent and appends it to a queue supplied by the caller,
 * instead of writing it anywhere. SubstituteLogger creates one of these when it has no delegate
 * and is not in no-op mode. It passes in itself and its own queue, so events gathered before a
 * real logger exists can be read back from that queue. Messages are stored unformatted alongside
 * their argument array, and the marker is always null.
 */
package lib.logging.event;

import logging.Logger;
import logging.Marker;
import logging.core.SubstituteLogger;
import logging.event.Level;
import logging.event.LoggingEvent;

import java.util.Queue;

public class EventQueueLogger implements Logger {

    SubstituteLogger logger;
    String name;
    Queue<LoggingEvent> events;

    public EventQueueLogger(SubstituteLogger logger, Queue<LoggingEvent> events) {
        this.logger = logger;
        // The name is copied once here, so every event carries the substitute's name as it was at
        // construction.
        this.name = logger.getName();
        this.events = events;
    }

    private void recordEvent(Level level, String msg, Object[] args, Throwable throwable) {
        recordEventWithMarker(level, null, msg, args, throwable);
    }

    private void recordEventWithMarker(Level level, Marker marker, String msg, Object[] args, Throwable throwable) {
        LoggingEvent event = new LoggingEvent();
        // Timestamp and thread name are captured at call time, so they describe the original
        // caller rather than whoever later drains the queue.
        event.setTimeStamp(System.currentTimeMillis());
        event.setLevel(level);
        event.setLogger(logger);
        event.setLoggerName(name);
        event.setMarker(marker);
        event.setMessage(msg);
        event.setArgumentArray(args);
        event.setThrowable(throwable);
        event.setThreadName(Thread.currentThread().getName());
        // Queue.add throws if a capacity-limited queue is full, and that exception propagates to
        // the code that made the logging call.
        events.add(event);
    }

    @Override
    public void error(String msg) {
        recordEvent(Level.ERROR, msg, null, null);
    }

    @Override
    public void warnPair(String format, Object arg1, Object arg2) {
        recordEvent(Level.WARN, format, new Object[] { arg1, arg2 }, null);
    }

    @Override
    public void warnThrowable(String msg, Throwable t) {
        recordEvent(Level.WARN, msg, null, t);
    }

    @Override
    public void infoWithArg(String format, Object arg) {
        recordEvent(Level.INFO, format, new Object[] { arg }, null);
    }

    @Override
    public void warnWithArg(String format, Object arg) {
        recordEvent(Level.WARN, format, new Object[] { arg }, null);
    }

    @Override
    public void errorThrowable(String msg, Throwable t) {
        recordEvent(Level.ERROR, msg, null, t);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void trace(String msg) {
        recordEvent(Level.TRACE, msg, null, null);
    }

    @Override
    public void debugWithArg(String format, Object arg) {
        recordEvent(Level.DEBUG, format, new Object[] { arg }, null);
    }

    @Override
    public void errorWithArg(String format, Object arg) {
        recordEvent(Level.ERROR, format, new Object[] { arg }, null);
    }

    @Override
    public void info(String msg) {
        recordEvent(Level.INFO, msg, null, null);
    }

    @Override
    public void warn(String msg) {
        recordEvent(Level.WARN, msg, null, null);
    }

    @Override
    public boolean isEnabled() {
        // Always true, so no level check filters anything out before it is queued.
        return true;
    }
}
