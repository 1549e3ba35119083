/*
 * Creates and keeps one Session for the whole JVM and picks its kind from Properties. The
 * one-argument getSession takes raw properties. getSASAccessSession pulls one credential and the
 * user name out of them, fills in a default session type and marks the caller as SASACCESS, then
 * hands on to getActualSession. The four-argument getSession goes straight to getActualSession
 * with credentials that are already resolved. getActualSession adds the local host name and IP
 * address, and a Spark trace setting when needed. It then dispatches on the session type to a
 * launch helper, which starts the session or wraps any failure in IOException. closeSession and
 * softCloseSession empty the slot so that the next getSession builds a new session. Loading the
 * class also starts the mediation launcher when the container environment variables are present.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SessionManager {

	private static final Logger logger = Logger.getLogger(SessionManager.class);

	/**
	 * EPCS KUBERNETES CODE - START
	 */
	static {
		/*
		 * If this code is in container, then the EPCS Kubernetes host and port
		 * variables exist. The SessionMediation launcher process is started
		 * when the SessionManager is loaded by the JVM.
		 * If not in container, do nothing.
		 */
		String externalHostName = System.getenv("CASENV_EPCS_EXTERNAL_HOST");
		String externalPortName = System.getenv("CASENV_EPCS_EXTERNAL_PORT");

		// Both variables must be set. An exception from selfStart is rethrown as a
		// RuntimeException from the static initializer, so loading SessionManager itself fails.
		if (externalHostName != null && externalPortName != null) {
			logger.info("Found EPCS Kubernetes external host and port in environment.");

			try {
				// selfStart waits for the JVM it starts to exit, so class loading blocks until
				// then.
				SessionMediationLauncher.selfStart();
			} catch (Exception e) {
				logger.error("Exception occurred", e);
				throw new RuntimeException(e);
			}
		} else {
			logger.info("EPCS Kubernetes external host and port in environment not found.");
		}

	}

	/**
	 * EPCS KUBERNETES CODE - END
	 */

	private SessionManager() {

	}

	/**
	 * The single shared session; null means none. It is assigned and cleared only while the
	 * SessionManager class lock is held.
	 */
	private static volatile Session theSession;

	/**
	 * Set to 11 when the trace property is "true". A level of 10 or more makes getActualSession
	 * add the Spark trace-level property.
	 */
	private static short traceLevel;

	/**
	 * Used with {@link Properties} to specify the legacy session type for the
	 * EP driver.
	 */
	public static final String LEGACY_SESSION = "legacy";
	/**
	 * Used with {@link Properties} to specify the Livy session type for the EP
	 * driver.
	 */

	public static final String LIVY_SESSION = "livy";
	/**
	 * Used with {@link Properties} to specify the legacy Livy interactive
	 * session type for the EP driver.
	 */
	public static final String LIVY_LEGACY_SESSION = "livylegacy";
	/**
	 * Used with {@link Properties} to specify the Databricks execution context
	 * session type for the EP driver.
	 */
	public static final String DATABRICKS_SESSION = "databricks";
	/**
	 * Used with {@link Properties} to specify the legacy Databricks notebook
	 * session type for the EP driver.
	 */
	public static final String DATABRICKS_LEGACY_SESSION = "databrickslegacy";
	/**
	 * Property keys. Under the SAS/ACCESS path, user and the four credential keys are removed from
	 * the Properties before the session starts. hostname and ipaddress are always overwritten by
	 * getActualSession.
	 */
	public static final String USERNAME = "user";
	public static final String PASSWORD = "password";
	public static final String PASSWORD_CIPHER = "passwordCipher";
	public static final String AUTH_TOKEN = "authToken";
	public static final String AUTH_TOKEN_CIPHER = "authTokenCipher";
	public static final String RESTURL = "resturl";
	public static final String CLUSTERID = "clusterid";
	public static final String CUSTOM_JARS = "customJars";
	public static final String CUSTOM_JOB_PROPERTIES = "customJobProperties";
	public static final String SESSION_TYPE = "sessionType";
	public static final String SESSION_CALLER = "sessionCaller";
	public static final String HOSTNAME = "hostname";
	public static final String IP_ADDRESS = "ipaddress";
	public static final String TRACE = "trace";
	/**
	 * Used with {@link Properties} to specify that this session was launched by
	 * the SAS Dispatcher.
	 */
	public static final String SESSION_CALLER_DISPATCHER = "DISPATCHER";
	/**
	 * Used with {@link Properties} to specify that this session was launched by
	 * the SAS Embedded Process Connector.
	 */
	public static final String SESSION_CALLER_SASACCESS = "SASACCESS";

	/**
	 * Returns the trace level.
	 * 
	 * @return the trace level
	 */
	public static short getTraceLevel() {
		return traceLevel;
	}

	/**
	 * Sets trace level.
	 * 
	 * @param level
	 *            the level to set
	 */
	public static void setTraceLevel(short level) {
		SessionManager.traceLevel = level;
	}

	/**
	 * Reads the slot under the class lock, so it does not see a session while another thread is
	 * still building one inside getSession.
	 */
	public static boolean isSessionRunning() {
		boolean isRunning = false;
		synchronized (SessionManager.class) {
			if (theSession != null) {
				isRunning = true;
			}
		}
		return isRunning;
	}

	/**
	 * Legacy Livy and legacy Databricks sessions are also built as LegacySession, so this returns
	 * true for them as well.
	 */
	public static boolean isLegacySessionRunning() {
		return isSessionRunning() && theSession instanceof LegacySession;
	}

	public static boolean isLivySessionRunning() {
		return isSessionRunning() && theSession instanceof LivySession;
	}

	public static boolean isDatabricksSessionRunning() {
		return isSessionRunning() && theSession instanceof DatabricksSession;
	}

	public static Session getRunningSession() {
		synchronized (SessionManager.class) {
			return theSession;
		}
	}

	/**
	 * Creates a new SAS Embedded Process session or retrieves the existing
	 * session.
	 */
	public static Session getSession(Properties properties) throws IOException {
		// Only the first caller that finds the slot empty builds a session. Later callers get the
		// existing session, and the properties they pass are ignored.
		if (theSession == null) {
			synchronized (SessionManager.class) {
				if (theSession == null) {
					theSession = getSASAccessSession(properties);
				}
			}
		}

		return theSession;
	}

	/**
	 * Creates a new SAS Embedded Process session or retrieves the existing
	 * session.
	 */
	public static Session getSession(Properties properties, String userName, CipherInfo userPWDCipherInfo,
			CipherInfo authTokenCipher) throws IOException {
		// Skips credential extraction and type defaulting, so properties must already hold
		// SESSION_TYPE, which getActualSession lowercases directly.
		if (theSession == null) {
			synchronized (SessionManager.class) {
				if (theSession == null) {
					theSession = getActualSession(properties, userName, userPWDCipherInfo, authTokenCipher);
				}
			}
		}

		return theSession;
	}

	/**
	 * Picks one credential in the order AUTH_TOKEN, PASSWORD, AUTH_TOKEN_CIPHER, PASSWORD_CIPHER
	 * and uses the same CipherInfo for both the password and the token. Each branch removes the
	 * chosen key and every key after it in that order, so none of the four is left in properties.
	 * For example, PASSWORD plus PASSWORD_CIPHER gives a CipherInfo built from the password
	 * string, and PASSWORD_CIPHER is dropped. The *_CIPHER entries hold CipherInfo objects rather
	 * than strings. With no credential at all, the result is new CipherInfo(null).
	 */
	private static Session getSASAccessSession(Properties properties) throws IOException {
		CipherInfo userPWDCipherInfo, authTokenCipher;
		if (properties.containsKey(AUTH_TOKEN)) {
			userPWDCipherInfo = authTokenCipher = new CipherInfo((String) properties.remove(AUTH_TOKEN));
			properties.remove(PASSWORD);
			properties.remove(AUTH_TOKEN_CIPHER);
			properties.remove(PASSWORD_CIPHER);
		} else {
			if (properties.containsKey(PASSWORD)) {
				userPWDCipherInfo = authTokenCipher = new CipherInfo((String) properties.remove(PASSWORD));
				properties.remove(AUTH_TOKEN_CIPHER);
				properties.remove(PASSWORD_CIPHER);
			} else {
				if (properties.containsKey(AUTH_TOKEN_CIPHER)) {
					userPWDCipherInfo = authTokenCipher = (CipherInfo) properties.remove(AUTH_TOKEN_CIPHER);
					properties.remove(PASSWORD_CIPHER);
				} else {
					if (properties.containsKey(PASSWORD_CIPHER)) {
						userPWDCipherInfo = authTokenCipher = (CipherInfo) properties.remove(PASSWORD_CIPHER);
					} else {
						userPWDCipherInfo = authTokenCipher = new CipherInfo(null);
					}
				}
			}
		}

		// An explicit sessionType is kept. Otherwise, a cluster id plus a REST URL means
		// databrickslegacy, a REST URL alone means livylegacy, and anything else means legacy.
		if (!properties.containsKey(SESSION_TYPE)) {
			if (properties.containsKey(CLUSTERID) && properties.containsKey(RESTURL)) {
				properties.put(SESSION_TYPE, DATABRICKS_LEGACY_SESSION);
			} else if (properties.containsKey(RESTURL)) {
				properties.put(SESSION_TYPE, LIVY_LEGACY_SESSION);
			} else {
				properties.put(SESSION_TYPE, LEGACY_SESSION);
			}
		}

		// Matches "true" in any letter case. The properties are logged only after the credential
		// keys have been removed above.
		String trace = properties.getProperty(TRACE, "false").toLowerCase();
		if (trace.equals("true")) {
			traceLevel = (short) 11;
			for (Map.Entry<Object, Object> pair : properties.entrySet()) {
				String name = (String) pair.getKey();
				String value = (String) pair.getValue();
				logger.info("SAS/Access property : " + name + "=" + value);
			}
		}

		// The user name travels as an argument rather than as a property.
		String userName = (String) properties.remove(USERNAME);
		properties.put(SESSION_CALLER, SessionManager.SESSION_CALLER_SASACCESS);
		return getActualSession(properties, userName, userPWDCipherInfo, authTokenCipher);
	}

	private static Session getActualSession(Properties properties, String userName, CipherInfo userPWDCipherInfo,
			CipherInfo authTokenCipher) throws IOException {
		// Lowercasing lets values such as "Databricks" match the lowercase case labels.
		String sessionType = (properties.getProperty(SESSION_TYPE)).toLowerCase();
		String hostName = InetAddress.getLocalHost().getCanonicalHostName();
		String hostIPAddress = InetAddress.getLocalHost().getHostAddress();
		properties.setProperty(HOSTNAME, hostName);
		properties.setProperty(IP_ADDRESS, hostIPAddress);
		// traceLevel is 11 when trace=true, so the property "spark." plus the EP trace config name
		// is set to "11" for the session.
		if (traceLevel >= (short) 10) {
			properties.put("spark." + InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), "11");
		}
		switch (sessionType) {
		case DATABRICKS_SESSION:
			// Only the Databricks execution-context session receives both credentials. The legacy
			// Databricks session gets only the token cipher, and both Livy kinds get only the
			// password cipher.
			return getDatabricksSession(properties, userName, userPWDCipherInfo, authTokenCipher);
		case DATABRICKS_LEGACY_SESSION:
			return getLegacyDatabricksSession(properties, userName, authTokenCipher);
		case LIVY_SESSION:
			return getLivySession(properties, userName, userPWDCipherInfo);
		case LIVY_LEGACY_SESSION:
			return getLegacyLivyInteractiveSession(properties, userName, userPWDCipherInfo);
		case LEGACY_SESSION:
		// Any unrecognised type, for example "yarn", falls through to a legacy session.
		default:
			return getLegacySession(properties, userName);
		}
	}

	/**
	 * Starts a local legacy session and then checks that it is still active. Throwable is caught,
	 * so Errors are also wrapped in IOException. When reached through getSession, the slot is
	 * still empty because it is assigned only after this returns, so closeSession changes nothing
	 * there.
	 */
	private static Session getLegacySession(Properties properties, String userName) throws IOException {
		Session session;
		logger.info("Launching SAS Embedded Process legacy session.");
		long start = System.currentTimeMillis();

		try {
			LegacySession legacySession = new LegacySession(properties);
			legacySession.startSession(userName);
			session = legacySession;
			// Elapsed milliseconds over 1000.0, for example 2500 ms is logged as 2.5 secs.
			double startupTime = ((System.currentTimeMillis() - start) / 1000.0);
			logger.info("Session start up time: " + startupTime + " secs.");		
		} catch (Throwable e) {
			logger.error("Exception occurred", e);
			closeSession();
			throw new IOException(e);
		}
		// Only the legacy launch checks isActive. A session that started but is not active is
		// reported as an IOException.
		if (!session.isActive() ) {
			String error = "SAS Embedded Process session is no longer active.";
			logger.error(error);
			closeSession();
			throw new IOException(error);			
		}
		
		return session;
	}

	/**
	 * Starts an interactive Livy session with the password CipherInfo. Any failure is logged, the
	 * slot is closed and the failure is rethrown as IOException.
	 */
	private static Session getLivySession(Properties properties, String userName, CipherInfo cipherInfo)
			throws IOException {
		Session session;
		logger.info("Launching SAS Embedded Process interactive Livy session.");
		long start = System.currentTimeMillis();

		try {
			LivySession livySession = new LivySession(properties);
			livySession.startSession(userName, cipherInfo);
			session = livySession;
			double startupTime = ((System.currentTimeMillis() - start) / 1000.0);
			logger.info("Session start up time: " + startupTime + " secs.");
		} catch (Throwable e) {
			logger.error("Exception occurred", e);
			closeSession();
			throw new IOException(e);
		}
		return session;
	}

	private static Session getLegacyLivyBatchSession(Properties properties, String userName, CipherInfo cipherInfo)
			throws IOException {
		Session session;
		logger.info("Launching SAS Embedded Process legacy Livy batch application.");
		long start = System.currentTimeMillis();

		try {
			LegacySession legacySession = new LegacySession(properties);
			legacySession.startSessionDriverInLivyBatchApplication(properties, userName, cipherInfo);
			session = legacySession;
			double startupTime = ((System.currentTimeMillis() - start) / 1000.0);
			logger.info("Session start up time: " + startupTime + " secs.");
		} catch (Throwable e) {
			logger.error("Exception occurred", e);
			closeSession();
			throw new IOException(e);
		}
		return session;
	}

	/**
	 * Runs the legacy session driver inside a Livy interactive session, using the properties again
	 * as its launch settings.
	 */
	private static Session getLegacyLivyInteractiveSession(Properties properties, String userName, CipherInfo cipherInfo)
			throws IOException {
		Session session;
		logger.info("Launching SAS Embedded Process legacy Livy interactive session.");
		long start = System.currentTimeMillis();
		
		try {
			LegacySession legacySession = new LegacySession(properties);
			legacySession.startSessionDriverInLivyInteractive(properties, userName, cipherInfo);
			session = legacySession;
			double startupTime = ((System.currentTimeMillis() - start) / 1000.0);
			logger.info("Session start up time: " + startupTime + " secs.");
		} catch (Throwable e) {
			logger.error("Exception occurred", e);
			closeSession();
			throw new IOException(e);
		}
		return session;
	}

	/**
	 * Starts a Databricks execution-context session with both the password and the token
	 * CipherInfo.
	 */
	private static Session getDatabricksSession(Properties properties, String userName, CipherInfo userPWDCipherInfo,
			CipherInfo authTokenCipherInfo) throws IOException {
		Session session;
		logger.info("Launching SAS Embedded Process Databricks execution context interactive session.");
		long start = System.currentTimeMillis();
		
		try {
			DatabricksSession databricksSession = new DatabricksSession(properties);
			databricksSession.startSession(userName, userPWDCipherInfo, authTokenCipherInfo);
			session = databricksSession;
			double startupTime = ((System.currentTimeMillis() - start) / 1000.0);
			logger.info("Session start up time: " + startupTime + " secs.");
		} catch (Throwable e) {
			logger.error("Exception occurred", e);
			closeSession();
			throw new IOException(e);
		}
		return session;
	}

	/**
	 * Runs the legacy session driver in a Databricks notebook and authenticates with the token
	 * CipherInfo alone.
	 */
	private static Session getLegacyDatabricksSession(Properties properties, String userName, CipherInfo cipherInfo)
			throws IOException {
		Session session;
		logger.info("Launching SAS Embedded Process Databricks legacy notebook session.");
		long start = System.currentTimeMillis();
	
		try {
			LegacySession legacySession = new LegacySession(properties);
			legacySession.startSessionDriverInDatabricksNotebook(properties, userName, cipherInfo);
			session = legacySession;
			double startupTime = ((System.currentTimeMillis() - start) / 1000.0);
			logger.info("Session start up time: " + startupTime + " secs.");
		} catch (Throwable e) {
			logger.error("Exception occurred", e);
			closeSession();
			throw new IOException(e);
		}
		return session;
	}

	/**
	 * Drops the reference without calling close on the session, so the next getSession builds a
	 * fresh one. Package-private.
	 */
	static void softCloseSession() {
		if (theSession != null) {
			synchronized (SessionManager.class) {
				if (theSession != null) {
					theSession = null;
				}
			}
		}
	}

	/**
	 * Calls close before clearing the slot. If close throws, the exception propagates and the slot
	 * keeps the session.
	 */
	public static void closeSession() throws IOException {
		if (theSession != null) {
			synchronized (SessionManager.class) {
				if (theSession != null) {
					theSession.close();
					theSession = null;
				}
			}
		}
	}

}
