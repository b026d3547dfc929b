package logging.event;

/**
 * Level of a recorded logging call, most severe first.
 */
public enum Level {
    ERROR, WARN, INFO, DEBUG, TRACE
}
