/*
 * A mutable holder for one logging call: a recorder fills it through the setters, and replay reads
 * it back through the LocationInfo getters. The getters return the stored objects as they are, so
 * the argument array is shared with whoever set it.
 */
package logging.event;

import logging.Marker;
import logging.core.SubstituteLogger;

/**
 * One logging call recorded while a SubstituteLogger has no delegate.
 */
public class LoggingEvent implements LocationInfo {

    private Level level;
    private Marker marker;
    private String loggerName;
    /**
     * The SubstituteLogger that recorded the call; unlike the other fields, it is not part of
     * LocationInfo.
     */
    private SubstituteLogger logger;
    private String threadName;
    private String message;
    /**
     * The message's arguments, kept apart from the message text; null until set.
     */
    private Object[] argumentArray;
    /**
     * 0 until setTimeStamp is called.
     */
    private long timeStamp;
    private Throwable throwable;

    @Override
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public SubstituteLogger getLogger() {
        return logger;
    }

    public void setLogger(SubstituteLogger logger) {
        this.logger = logger;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object[] getArgumentArray() {
        return argumentArray;
    }

    public void setArgumentArray(Object[] argumentArray) {
        this.argumentArray = argumentArray;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
