package com.ralnoro.hadoop.ep.client;

import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

/**
 * The dispatcher SessionRunner submits through: a Spark dispatcher built from a plain-text
 * password, which submits the Spark application (to a running session or to YARN) and waits for
 * it to end.
 */
public class SparkSessionDispatcher extends SparkDispatcher {

	SparkSessionDispatcher(Configuration conf, String[] args, String user, String password) throws IOException {
		// The plain-text password is wrapped in a CipherInfo, the form the parent constructor
		// takes.
		super(conf, args, user, new CipherInfo(password), null);
	}

	/**
	 * Submits the Spark application and waits for its completion.
	 * @return true if the application succeeded
	 */
	boolean submitSparkApplication() throws IOException {
		// Submission must come first; waitForCompletion blocks until the application ends.
		submit();
		return waitForCompletion();
	}
}
