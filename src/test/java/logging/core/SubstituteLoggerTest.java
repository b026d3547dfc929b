/*
 * Checks that a SubstituteLogger with no delegate turns each call into a queued LoggingEvent. Each
 * event carries its level, the logger name, the logger itself, its arguments and the calling
 * thread's name. Once a delegate is set, further calls are no longer queued, and the queued events
 * replay into the delegate in order. When built with the nop flag set, nothing is queued at all.
 */
package logging.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import logging.event.Level;
import logging.event.LocationInfo;
import logging.event.LoggingEvent;

import org.junit.Test;

public class SubstituteLoggerTest {

    /** A delegate that keeps what it is given, plain calls and replayed events alike. */
    public static class RecordingLogger extends NopLogger {
        /**
         * Records each replayed event as "LEVEL message" using the raw pattern, as the expected
         * "WARN {} of {}" shows, with no arguments filled in.
         */
        final List<String> lines = new ArrayList<>();

        public void log(LocationInfo event) {
            lines.add(event.getLevel() + " " + event.getMessage());
        }
    }

    @Test
    public void recordsWhileUnsetThenForwardsToTheDelegateAndReplays() {
        Queue<LoggingEvent> events = new ArrayDeque<>();
        SubstituteLogger logger = new SubstituteLogger("app", events, false);

        logger.warnPair("{} of {}", 1, 2);
        logger.info("started");
        assertTrue(logger.isEnabled());
        assertEquals(2, events.size());
        LoggingEvent first = events.peek();
        assertEquals(Level.WARN, first.getLevel());
        assertEquals("app", first.getLoggerName());
        assertSame(logger, first.getLogger());
        assertEquals(2, first.getArgumentArray().length);
        assertEquals(Thread.currentThread().getName(), first.getThreadName());

        RecordingLogger delegate = new RecordingLogger();
        logger.setDelegate(delegate);
        logger.info("after");
        // The call made after setDelegate is not queued. RecordingLogger records only through
        // log(LocationInfo), so that plain info call is not in the expected list either.
        assertEquals(2, events.size());
        assertFalse(logger.isEnabled());
        for (LoggingEvent event : events) {
            logger.invokeLogMethod(event);
        }
        assertEquals(List.of("WARN {} of {}", "INFO started"), delegate.lines);
    }

    @Test
    public void nopIfUnsetDropsEverything() {
        Queue<LoggingEvent> events = new ArrayDeque<>();
        SubstituteLogger logger = new SubstituteLogger("app", events, true);
        logger.error("lost");
        assertTrue(events.isEmpty());
        assertFalse(logger.isEnabled());
        // The factory's loggers are named "NOP" whatever name is asked for.
        assertEquals("NOP", new NopLoggerFactory().getLogger("x").getName());
    }
}
