/*
 * Logging contract implemented by the queue, no-op and substitute loggers: each logging method
 * fixes a level and takes a message plus up to two arguments or a throwable.
 */
package logging;

public interface Logger {

    String ROOT_LOGGER_NAME = "ROOT";

    boolean isEnabled();

    void error(String msg);

    void warnPair(String format, Object arg1, Object arg2);

    void warnThrowable(String msg, Throwable t);

    void infoWithArg(String format, Object arg);

    void warnWithArg(String format, Object arg);

    void errorThrowable(String msg, Throwable t);

    String getName();

    void trace(String msg);

    void debugWithArg(String format, Object arg);

    void errorWithArg(String format, Object arg);

    void info(String msg);

    void warn(String msg);


}
