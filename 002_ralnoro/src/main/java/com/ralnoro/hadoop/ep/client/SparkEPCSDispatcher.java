/*
 * Drives a Spark Embedded Process continuous session through static SessionManager calls: checking
 * it, reading its tracking URL, closing, starting and running a Scala program on it. Settings such
 * as _PROPERTIES, customJar, scalaProgram, scalaProgramFile, scalaMode and trackingURL are
 * inherited from MapRedDispatcher, built from the configuration and arguments.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class SparkEPCSDispatcher extends MapRedDispatcher {

	private static Logger logger = Logger.getLogger(SparkEPCSDispatcher.class);

	SparkEPCSDispatcher(Configuration conf, String[] args, String user,
			String passwd) throws IOException {
		super(conf, args, user, passwd);
	}

	static boolean isSessionRunning() {
		return SessionManager.isSessionRunning();
	}

	static String getSessionTrackingURL() {
		return SessionManager.getTrackingURL();
	}

	static void stopSparkEPCS() throws IOException {
		logger.info("Stopping Spark EP Continuous Session.");
		SessionManager.closeSession();
	}

	String startSparkEPCS() throws IOException {
		// A non-null tracking URL counts as a running session, so it is returned without setting
		// up the environment again.
		String turl = SessionManager.getTrackingURL();
		if (turl != null) {
			logger.info("Spark Embedded Process Continuous Session already running.");
			return turl;
		}

		setEnvironmentForSparkEP();

		Session session = SessionManager.getSession(_PROPERTIES, customJar);
		trackingURL = session.getTrackingURL();
		return trackingURL;
	}

	boolean executeScalaProgram() throws IOException {
		boolean isSuccess = false;
		byte[] program = null;

		// Inline program text wins over a program file; if both are null or empty an IOException
		// is thrown.
		if (scalaProgram != null && scalaProgram.length() > 0) {
			program = scalaProgram.getBytes();
		} else if (scalaProgramFile != null && scalaProgramFile.length() > 0) {
			program = UtilityFunctions.readLocalFileIntoArray(scalaProgramFile);
		} else {
			throw new IOException("Scala program was not specified.");
		}

		// Obtained with the same properties and jar as in startSparkEPCS.
		Session session = SessionManager.getSession(_PROPERTIES, customJar);

		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode(program);
		request.setScalaMode(scalaMode);

		// HdepClient.executeScalaProgram turns this result into 0 for true and -1 for false.
		isSuccess = session.execute(request);
		trackingURL = session.getTrackingURL();
		logger.info(request.getMessage());
		logger.info("Scala program execution request [" + request.getRequestId() + "] State: " + request.getStatusString() + ". Execution time: " + request.getElapsedTime() + " ms.");

		return isSuccess;
	}
}
