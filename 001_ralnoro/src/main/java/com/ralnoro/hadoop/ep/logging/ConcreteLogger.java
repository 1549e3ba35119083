package com.ralnoro.hadoop.ep.logging;

import org.apache.log4j.Level;

/**
 * The logger LoggerFactory hands out when tracing is on: it writes through the log4j logger of
 * the same name, and its level flags follow that logger's level when it is created.
 */
public class ConcreteLogger extends AbstractLogger {

    /** Passed to log4j so that location info (%l) names the caller, not this class. */
    private static final String FQCN = ConcreteLogger.class.getName();

    public ConcreteLogger(String name) {
        super(name);
        logger = org.apache.log4j.Logger.getLogger(name);
        // The flags are read once, here. A later log4j level change does not update them, but
        // write still passes through log4j's own level check.
        isTrace = logger.isTraceEnabled();
        isDebug = logger.isDebugEnabled();
        isInfo = logger.isInfoEnabled();
    }

    private void write(Level level, Object message, Throwable t) {
        // Every level goes through this call, so log4j filters by the logger's current level even
        // when a flag above is stale.
        logger.log(FQCN, level, message, t);
    }

    public void debug(Object message) { write(Level.DEBUG, message, null); }
    public void debug(Object message, Throwable t) { write(Level.DEBUG, message, t); }
    public void error(Object message) { write(Level.ERROR, message, null); }
    public void error(Object message, Throwable t) { write(Level.ERROR, message, t); }
    public void info(Object message) { write(Level.INFO, message, null); }
    public void info(Object message, Throwable t) { write(Level.INFO, message, t); }
    public void warn(Object message) { write(Level.WARN, message, null); }
    public void warn(Object message, Throwable t) { write(Level.WARN, message, t); }
    public void fatal(Object message) { write(Level.FATAL, message, null); }
    public void fatal(Object message, Throwable t) { write(Level.FATAL, message, t); }
    public void trace(Object message) { write(Level.TRACE, message, null); }
    public void trace(Object message, Throwable t) { write(Level.TRACE, message, t); }

    /**
     * The text, including the toString of param or result, is built on every call, whether or not
     * TRACE is enabled.
     */
    public void entry(String caller) { write(Level.TRACE, "Entering " + caller, null); }
    public void entry(String caller, Object param) { write(Level.TRACE, "Entering " + caller + " with " + param, null); }
    public void exit(String caller) { write(Level.TRACE, "Exiting " + caller, null); }
    public void exit(String caller, Object result) { write(Level.TRACE, "Exiting " + caller + " with " + result, null); }
}
