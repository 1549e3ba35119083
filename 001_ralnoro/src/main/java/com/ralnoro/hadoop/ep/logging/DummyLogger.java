package com.ralnoro.hadoop.ep.logging;

/**
 * The logger LoggerFactory hands out when tracing is off: it has no wrapped logger, its level
 * flags stay false, and every call writes nothing.
 */
public class DummyLogger extends AbstractLogger {

    public DummyLogger(String name) {
        // No log4j logger is looked up, so nothing here depends on log4j configuration.
        super(name);
    }

    /**
     * Arguments are ignored and their toString is never called. Callers still evaluate any
     * expression they pass.
     */
    public void debug(Object message) { }
    public void debug(Object message, Throwable t) { }
    public void error(Object message) { }
    public void error(Object message, Throwable t) { }
    public void info(Object message) { }
    public void info(Object message, Throwable t) { }
    public void warn(Object message) { }
    public void warn(Object message, Throwable t) { }
    public void fatal(Object message) { }
    public void fatal(Object message, Throwable t) { }
    public void trace(Object message) { }
    public void trace(Object message, Throwable t) { }
    public void entry(String caller) { }
    public void entry(String caller, Object param) { }
    public void exit(String caller) { }
    public void exit(String caller, Object result) { }
}
