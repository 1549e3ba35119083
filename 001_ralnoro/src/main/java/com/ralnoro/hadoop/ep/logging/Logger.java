/*
 * Writes log lines to one shared file and does not go through log4j. The file, its writer and its
 * path are static and shared by every instance, while each instance holds only the simple name of
 * its caller class. getLogger opens the writer the first time it is called, in append mode. Each
 * line is prefixed with a timestamp, the thread name and the caller name. When the file reaches
 * the size limit it is truncated and writing starts again from empty.
 */
package com.ralnoro.hadoop.ep.logging;

import com.ralnoro.access.hadoop.ep.utils.OSInformation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

public class Logger {

	/**
	 * This is 524,288,000 bytes. The size is checked before each write, not after it.
	 */
	private static final long MAX_LOG_SIZE = 500L * 1024L * 1024L;
	private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSS");
	private static String logFileName;
	private static File logFile;
	private static PrintWriter logPrintWriter;

	private String callerName;

	static {
		// The environment variable takes priority. The OS-based defaults apply only when it is
		// unset.
		logFileName = System.getenv("SAS_EP_LOG_FILE_NAME");
		if (logFileName == null) {
			final String osName = OSInformation.getOsName().toLowerCase();
			if (osName.startsWith("windows")) {
				// On Windows the file goes in the Java temp directory, joined with the platform
				// file separator.
				logFileName = OSInformation.getJavaTempDir() + OSInformation.getFileSeparator() + "sasep.log";

			} else {
				logFileName = "/tmp/sasep.log";
			}
		}
	}

	private Logger() {
	}

	/**
	 * Get an instance of a logger.
	 * 
	 * @param caller
	 *            The calling class.
	 * @return A new logger instance.
	 */
	public static Logger getLogger(final Class<?> caller) {

		// Opening the writer here, before the instance is returned, means the shared file is ready
		// before the first message.
		getLogWriter();

		final Logger newLogger = new Logger();
		newLogger.callerName = caller.getSimpleName();
		return newLogger;
	}

	/**
	 * Get the writer that writes to a log file.
	 */
	private static void getLogWriter() {

		// The null check runs once outside the lock to skip it on later calls, and again inside
		// the lock so that only one thread opens the file.
		if (logPrintWriter == null) {
			synchronized (Logger.class) {
				if (logPrintWriter == null) {
					internalCreateLogWriter(logFileName, true);
				}
			}

		}
	}

	private static void internalCreateLogWriter(final String logFileName, final boolean isAppend) {

		logFile = new File(logFileName);

		// These owner-only flags apply only if the file already exists. On the first run the POSIX
		// permissions set after opening decide the access.
		logFile.setWritable(true, true);
		logFile.setReadable(true, true);

		// This gives owner read and write, and read-only for the group and others, which is
		// rw-r--r--.
		final Set<PosixFilePermission> permissions = new HashSet<>();
		permissions.add(PosixFilePermission.OWNER_READ);
		permissions.add(PosixFilePermission.OWNER_WRITE);
		permissions.add(PosixFilePermission.GROUP_READ);
		permissions.add(PosixFilePermission.OTHERS_READ);

		try {
			logPrintWriter = openLogWriter(logFile, isAppend);

			// The permissions are set after opening because opening with CREATE makes sure the
			// file exists.
			Files.setPosixFilePermissions(Paths.get(logFileName), permissions);
		} catch (final IOException e) {

			// If opening or setting permissions fails, the writer stays null. writeToLog then
			// drops every message, and the only sign is this console line.
			System.out.println("ERROR: Failed to create a log file writer: " + e.getMessage());
			logPrintWriter = null;
		}
	}

	private static PrintWriter openLogWriter(final File file, final boolean isAppend) throws IOException {
		// NOFOLLOW_LINKS stops the writer following the path if it is a symbolic link. In append
		// mode earlier content is kept; otherwise the file is cut to zero length.
		final OutputStream out = isAppend
				? Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						StandardOpenOption.APPEND, LinkOption.NOFOLLOW_LINKS)
				: Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS);
		// The writer uses the platform default charset.
		return new PrintWriter(new OutputStreamWriter(out));
	}

	private void writeToLog(final String msg) {

		// log to the file if logging is on
		if (logPrintWriter != null) {
			synchronized (logPrintWriter) {

				// The check uses the size on disk. This is reliable because every line is flushed
				// straight after it is written.
				final long fileSize = logFile.length();

				// For example, once the file holds 524,288,000 bytes the next message reopens it
				// truncated. That message becomes the first line of the emptied file.
				if (fileSize >= MAX_LOG_SIZE) {
					logPrintWriter.flush();
					logPrintWriter.close();
					try {
						logPrintWriter = openLogWriter(logFile, false);
					} catch (final IOException e) {

						System.out.println("ERROR: Failed to re-create a log file writer: " + e.getMessage());
						logPrintWriter = null;
						return;
					}

				}

				final LocalDateTime now = LocalDateTime.now();
				// A line looks like "2024/01/31 13:05:07.123 [main][MyClass] INFO: started", with
				// the level tag taken from the calling method.
				logPrintWriter.println(dateTimeFormatter.format(now) + " [" + Thread.currentThread().getName() + "]["
						+ callerName + "] " + msg);
				logPrintWriter.flush();
			}
		}

	}

	private void writeStackTraceToLog(final Throwable ex) {
		final StringWriter sw = new StringWriter();
		// The whole stack trace is gathered into one string and written as one log entry under the
		// same prefix.
		ex.printStackTrace(new PrintWriter(sw));
		String exceptionAsString = sw.toString();
		this.writeToLog(exceptionAsString);
	}

	public void debug(final Object msg) {
		this.writeToLog("DEBUG: " + msg);
	}

	public void debug(final Object msg, final Throwable t) {
		this.writeToLog("DEBUG: " + msg);
		this.writeStackTraceToLog(t);
	}

	public void error(final Object msg) {
		this.writeToLog("ERROR: " + msg);
	}

	public void error(final Object msg, final Throwable t) {
		this.writeToLog("ERROR: " + msg);
		this.writeStackTraceToLog(t);
	}

	public void info(final Object msg) {
		this.writeToLog("INFO: " + msg);
	}

	public void info(final Object msg, final Throwable t) {
		this.writeToLog("INFO: " + msg);
		this.writeStackTraceToLog(t);
	}

	public void warn(final Object msg) {
		this.writeToLog("WARN: " + msg);
	}

	public void warn(final Object msg, final Throwable t) {
		this.writeToLog("WARN: " + msg);
		this.writeStackTraceToLog(t);
	}

	public void fatal(final Object msg) {
		this.writeToLog("FATAL: " + msg);
	}

	public void fatal(final Object msg, final Throwable t) {
		this.writeToLog("FATAL: " + msg);
		this.writeStackTraceToLog(t);
	}

	public void trace(final Object msg) {
		this.writeToLog("TRACE: " + msg);
	}

	public void trace(final Object msg, final Throwable t) {
		this.writeToLog("TRACE: " + msg);
		this.writeStackTraceToLog(t);
	}

	/**
	 * The writer is shared by all instances, so closing it stops logging for every logger. A later
	 * getLogger call reopens the file in append mode.
	 */
	public void close() {
		logPrintWriter.flush();
		logPrintWriter.close();
		logPrintWriter = null;
	}

}
