/*
 * Factory that hands out the one shared NopLogger for any requested name.
 */
package logging.core;

import logging.Logger;
import logging.LoggerFactory;

public class NopLoggerFactory implements LoggerFactory {
  
  public NopLoggerFactory() {
  }

  @Override
  public Logger getLogger(String name) {
    return NopLogger.INSTANCE;
  }

}
