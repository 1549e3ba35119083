package com.ralnoro.hadoop.ep.logging;

import com.ralnoro.access.hadoop.ep.client.DevParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import org.apache.hadoop.mapred.TaskLogAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Provide log4j settings
 */
public class LoggerFactory {

    public static final int ALL = 7;

    public static final int TRACE = 6;

    public static final int DEBUG = 5;

    public static final int INFO = 4;

    public static final int WARN = 3;

    public static final int ERROR = 2;

    public static final int FATAL = 1;

    public static final int OFF = 0;

    private static boolean isTrace = false;

    private static int traceLevel = 0;

    /**
     * Created eagerly so getLogger never returns null when tracing is disabled.
     */
    private static final AbstractLogger dummyLogger = new DummyLogger("DummyLogger");

    // [%d - date and time]
    // [u - Server PID]
    // [c - logger layer]
    // [l - file name/location in code]
    // [m - message]
    // [n - new line]
    private static final String LAYOUT = "[%d{yyyy-MM-dd HH:mm:ss.SSSS}] %u %-15c{1} %l %m%n";

    /**
     * Static initializer for log filter settings
     */
    static {
        // Runs once at class load, so the log level property must be set before any logger is
        // requested.
        setTraceToFileBasedOnConfigParameters();
    }

    private static void setTraceToFileBasedOnConfigParameters() {
        // An unset or unparsable system property falls back to 0, meaning logging off.
        traceLevel = MapperUtil.evaluateIntegerProperty(
                System.getProperty(DevParms.LOG_LEVEL.getConfigParm()), 0);

        // Only values 0 to 7 configure log4j; anything outside that range resets traceLevel to OFF
        // and leaves the root logger untouched.
        if (traceLevel <= ALL && traceLevel >= OFF) {
            try {

                // log4j may not be in the class path
                Class.forName("org.apache.log4j.Logger");

                Logger rootLogger = Logger.getRootLogger();
                // The root logger starts at OFF, so level 0 silences it while adding no appender
                // and leaving isTrace false.
                rootLogger.setLevel(Level.OFF); // default

                if (traceLevel > OFF) {
                    PatternLayout epLogLayout = new EPPatternLayout(
                            LAYOUT);

                    // prepare log4j
                    switch (traceLevel) {

                    case FATAL:
                        rootLogger.setLevel(Level.FATAL);
                        break;
                    case ERROR:
                        rootLogger.setLevel(Level.ERROR);
                        break;
                    case WARN:
                        rootLogger.setLevel(Level.WARN);
                        break;
                    case INFO:
                        rootLogger.setLevel(Level.INFO);
                        break;
                    case DEBUG:
                        rootLogger.setLevel(Level.DEBUG);
                        break;
                    case TRACE:
                        rootLogger.setLevel(Level.TRACE);
                        break;
                    case ALL:
                        rootLogger.setLevel(Level.ALL);
                        break;
                    default:
                        break;
                    }

                    // Add the appender to the root logger
                    TaskLogAppender tlapp = new TaskLogAppender();
                    // add the layout to the appender
                    tlapp.setLayout(epLogLayout);
                    // Immediate flush keeps task log output complete even if the task JVM dies
                    // abruptly.
                    tlapp.setImmediateFlush(true);
                    rootLogger.addAppender(tlapp);
                    isTrace = true;
                }
            } catch (Exception ex) {
                // Any failure while setting up log4j leaves tracing off, so getLogger then hands
                // out the dummy logger.
                isTrace = false;
            }
        } else {
            // log level out of range
            traceLevel = OFF;
        }

    }

    /**
     * hide the constructor so nobody can make a LoggerFactory
     */
    private LoggerFactory() {
        // nothing to do
    }

    /**
     *
     * @param clazz the class whose name is used for the logger
     * @return the logger
     */
    public static synchronized AbstractLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    /**
     *
     * @param name the logger name
     * @return a concrete logger when tracing is enabled, otherwise the dummy logger
     */
    public static synchronized AbstractLogger getLogger(String name) {

        // When tracing is off every caller shares the one dummy logger instead of creating a new
        // logger per name.
        if (isTrace) {
            // we want to chop off all the package name info
            // and have the log output only the simple class name
            int dotPos = name.lastIndexOf(".");
            // With no dot, lastIndexOf gives -1 and the whole name is kept; "a.b.Foo" becomes
            // "Foo".
            name = name.substring(dotPos + 1);

            // Padding to 15 characters lines up with the %-15c column in LAYOUT.
            name = MapperUtil.fillTailWith(' ', name, 15);
            return new ConcreteLogger(name);
        }
        return dummyLogger;
    }
}
