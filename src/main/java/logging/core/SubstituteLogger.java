/*
 * Logger that forwards every call to whatever resolveDelegate picks at that moment. That is the
 * delegate once setDelegate has supplied one. Otherwise it is the shared NopLogger when built with
 * nopIfUnset, or else an EventQueueLogger that buffers calls into the queue given to the
 * constructor. Because delegate is volatile and read on each call, a logger handed out early
 * switches to the real one as soon as it is set. Callers can also query the delegate's state and,
 * through reflection, call a public log(LocationInfo) method on it when its class has one.
 */
package logging.core;

import logging.Logger;
import lib.logging.event.EventQueueLogger;
import logging.event.LocationInfo;
import logging.event.LoggingEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Queue;

public class SubstituteLogger implements Logger {

    /**
     * Null until setDelegate runs; volatile so a delegate set on one thread is seen by calls on
     * other threads.
     */
    private volatile Logger delegate;
    /**
     * Boxed so that null means the reflective lookup has not run yet.
     */
    private Boolean logMethodAvailable;
    private Method logMethod;
    private EventQueueLogger eventLogger;
    private final String name;
    private Queue<LoggingEvent> events;
    private final boolean nopIfUnset;

    public SubstituteLogger(String name, Queue<LoggingEvent> events, boolean nopIfUnset) {
        this.name = name;
        this.events = events;
        this.nopIfUnset = nopIfUnset;
    }

    private Logger ensureEventLogger() {
        if (eventLogger == null) {
            // Created lazily and handed this substitute, so queued events point back at it as
            // their logger.
            eventLogger = new EventQueueLogger(this, events);
        }
        return eventLogger;
    }

    @Override
    public boolean isEnabled() {
        return resolveDelegate().isEnabled();
    }

    @Override
    public void error(String msg) {
        resolveDelegate().error(msg);
    }

    @Override
    public void warnPair(String format, Object arg1, Object arg2) {
        resolveDelegate().warnPair(format, arg1, arg2);
    }

    @Override
    public void warnThrowable(String msg, Throwable t) {
        resolveDelegate().warnThrowable(msg, t);
    }

    @Override
    public void infoWithArg(String format, Object arg) {
        resolveDelegate().infoWithArg(format, arg);
    }

    @Override
    public void warnWithArg(String format, Object arg) {
        resolveDelegate().warnWithArg(format, arg);
    }

    @Override
    public void errorThrowable(String msg, Throwable t) {
        resolveDelegate().errorThrowable(msg, t);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        Class clazz = obj.getClass();
        // Equality and hashCode use only the name, so two substitutes with the same name match
        // whatever their delegate or queue; an object whose class is a subclass is never equal.
        if (SubstituteLogger.class != clazz) return false;
        SubstituteLogger other = (SubstituteLogger) obj;
        if (!this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void trace(String msg) {
        resolveDelegate().trace(msg);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public void debugWithArg(String format, Object arg) {
        resolveDelegate().debugWithArg(format, arg);
    }

    Logger resolveDelegate() {
        if (delegate != null) {
            return delegate;
        }
        // With nopIfUnset, calls made before setDelegate are dropped instead of queued.
        if (nopIfUnset) return NopLogger.INSTANCE;
        return ensureEventLogger();
    }

    @Override
    public void errorWithArg(String format, Object arg) {
        resolveDelegate().errorWithArg(format, arg);
    }

    @Override
    public void info(String msg) {
        resolveDelegate().info(msg);
    }

    @Override
    public void warn(String msg) {
        resolveDelegate().warn(msg);
    }

    public boolean hasLogMethod() {
        // The lookup result is cached on the first call, so it reflects the delegate set at that
        // time; getMethod finds only public methods, inherited ones included.
        if (logMethodAvailable != null) return logMethodAvailable;
        try {
            logMethod = delegate.getClass().getMethod("log", LocationInfo.class);
            logMethodAvailable = Boolean.TRUE;
        } catch (NoSuchMethodException e) {
            logMethodAvailable = Boolean.FALSE;
        }
        return logMethodAvailable;
    }

    public boolean isNopDelegate() {
        return delegate instanceof NopLogger;
    }

    public boolean isDelegateMissing() {
        return delegate == null;
    }

    public void invokeLogMethod(LocationInfo locationInfo) {
        if (hasLogMethod()) {
            try {
                logMethod.invoke(delegate, locationInfo);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    public void setDelegate(Logger logger) {
        delegate = logger;
    }
}
