/*
 * Logger that discards everything: it reports itself disabled, names itself NOP, and every logging
 * method is final and empty.
 */
package logging.core;

public class NopLogger extends AbstractLogger {
  private static final long serialVersionUID = -517220405410904473L;

  protected NopLogger() {
  }

  /**
   * Shared instance returned by NopLoggerFactory for any name, and by SubstituteLogger when no
   * delegate is set and nopIfUnset is true; SubstituteLogger.isNopDelegate recognises it by type.
   */
  public final static NopLogger INSTANCE = new NopLogger();

    @Override
    final public boolean isEnabled() {
        return false;
    }

    @Override
    final public void error(String msg) {
    }

    @Override
    final public void warnPair(String format, Object arg1, Object arg2) {
    }

    @Override
    final public void warnThrowable(String msg, Throwable t) {
    }

    @Override
    final public void infoWithArg(String format, Object arg) {
    }

    @Override
    final public void warnWithArg(String format, Object arg) {
    }

    @Override
    final public void errorThrowable(String msg, Throwable t) {
    }

    @Override
    public String getName() {
        return "NOP";
    }

    @Override
    final public void trace(String msg) {
    }

    @Override
    final public void debugWithArg(String format, Object arg) {
    }

    @Override
    final public void errorWithArg(String format, Object arg) {
    }

    @Override
    final public void info(String msg) {
    }

    @Override
    final public void warn(String msg) {
    }
}
