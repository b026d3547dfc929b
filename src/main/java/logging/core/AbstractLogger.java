/*
 * Common serializable base for loggers in this package, adding no behaviour.
 */
package logging.core;

import logging.Logger;

import java.io.Serializable;

abstract class AbstractLogger implements Logger, Serializable {

  private static final long serialVersionUID = 7535258609338176893L;

}
