/*
 * Extends the log4j Logger with a fixed set of abstract logging methods, entry and exit hooks, and
 * public level flags. The level shown to callers comes from an optional wrapped log4j logger.
 */
package com.ralnoro.hadoop.ep.logging;

import org.apache.log4j.Level;

public abstract class AbstractLogger extends org.apache.log4j.Logger {

	protected AbstractLogger(String name) {
		super(name);
	}

	/**
	 * These flags and the delegate are not set anywhere in this class. Subclasses or callers must
	 * assign them before they are used.
	 */
	public boolean isTrace;
	public boolean isDebug;
	public boolean isInfo;
	public org.apache.log4j.Logger logger;

	public abstract void debug(Object message);
	public abstract void debug(Object message, Throwable t);
	public abstract void error(Object message);
	public abstract void error(Object message, Throwable t);
	public abstract void info(Object message);
	public abstract void info(Object message, Throwable t);
	public abstract void warn(Object message);
	public abstract void warn(Object message, Throwable t);
	public abstract void fatal(Object message);
	public abstract void fatal(Object message, Throwable t);
	public abstract void trace(Object message);
	public abstract void trace(Object message, Throwable t);
	public abstract void entry(String caller);
	public abstract void entry(String caller, Object param);
	public abstract void exit(String caller);
	public abstract void exit(String caller, Object result);

	/**
	 * Delegates to the wrapped logger when one is set. Without a delegate it reports OFF, so no
	 * level counts as enabled.
	 */
	public Level getEffectiveLevel() {
		if(logger != null) {
			return logger.getEffectiveLevel();
		} else {
			return Level.OFF;
		}
	}
}
