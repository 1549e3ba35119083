/*
 * Builds a spark-submit argument list for a YARN cluster-mode job and runs SparkSubmit.main inside
 * this JVM. submit adds the resource, name, master, deploy-mode and class options.
 * setupSparkLauncherArguments then merges spark-defaults.conf, a site Hadoop Configuration and
 * environment variables into --conf pairs for the driver, application master and executors,
 * creates the local temp folder and appends the application jar. submit then adds the positional
 * application arguments. invokeSparkSubmit records the outcome and deletes the temp folder,
 * keeping its subfolder list in a static field so the next submission recreates them. Setters must
 * be called before submit.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.spark.deploy.SparkSubmit;

/**
 * Instances hold one submission's settings, but tempFolder and tempSubFolders are static, so every
 * Launcher in the same JVM shares one temp folder path and one remembered subfolder list.
 */
public class Launcher {

	private static Logger logger = Logger.getLogger(Launcher.class);

	/**
	 * Fixed once when the class loads, e.g. <java temp dir>/sparkep-<uuid>; every later submission
	 * in this JVM reuses that same path.
	 */
	private static String tempFolder;
	/**
	 * Stays null until the first cleanup after a submission, then holds the subfolders found just
	 * before deletion so the next submission can recreate them empty.
	 */
	private static List<File> tempSubFolders;

	static {

		// A random UUID keeps the folder name distinct from that of any other JVM that loads this
		// class.
		String uuid = UUID.randomUUID().toString();
		// unique local temporary folder under the Java temporary directory
		String javaTempFolder = OSInformation.getJavaTempDir();
		tempFolder = javaTempFolder + OSInformation.getFileSeparator() + "sparkep-" + uuid;
	}

	/**
	 * Lowercased once so the later startsWith("windows") test matches regardless of how the OS
	 * name is capitalised.
	 */
	private static String osName = OSInformation.getOsName().toLowerCase();

	private String trackingURL;

	/**
	 * A value of 10 or more makes submit add --verbose; lower values add nothing.
	 */
	private int traceLevel = 0;

	private String hostName = "localhost";
	/**
	 * submit does not read hostName or portNumber; it passes either the listener's address and
	 * port or the literal "localhost" and "-1".
	 */
	private int portNumber = -1;

	/**
	 * Passed to spark-submit as --class, so by default the cluster runs MainDriver.
	 */
	private String driverClassName = MainDriver.class.getName();

	private Configuration hadoopConf;
	private String applicationName;

	/**
	 * Entries must have the form "name=value". addDispatcherProperties clears this vector and sets
	 * it to null, so the properties apply to one submission only.
	 */
	private Vector<String> _DISPATCHER_PROPERTIES;

	private String customJar;
	private String stubScalaCodeFileName;
	private String[] driverArguments;

	/**
	 * When true, submit starts a listener thread and passes its IP address and port as the first
	 * two application arguments.
	 */
	private boolean isApplicationListener;
	/**
	 * Written by invokeSparkSubmit and again by submit; it stays false until a submission has
	 * completed successfully.
	 */
	private boolean isSuccessful;

	public Launcher() {

		// A new Hadoop Configuration loads the default Hadoop resources found on the classpath.
		hadoopConf = new Configuration();

	}

	public Launcher(Configuration conf) {
		this.hadoopConf = conf;

	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {

		this.applicationName = applicationName;
	}

	public String getHostName() {

		return hostName;
	}

	public void setHostName(String hostName) {

		this.hostName = hostName;
	}

	public int getPortNumber() {

		return portNumber;
	}

	public void setPortNumber(int port) {

		this.portNumber = port;
	}

	public String getDriverClassName() {

		return driverClassName;
	}

	public void setDriverClassName(String driverClassname) {

		this.driverClassName = driverClassname;
	}

	public Vector<String> getCustomProperties() {
		return _DISPATCHER_PROPERTIES;
	}

	public void setCustomProperties(Vector<String> props) {
		this._DISPATCHER_PROPERTIES = props;
	}

	public String getCustomJar() {

		return customJar;
	}

	public void setCustomJar(String customJar) {

		this.customJar = customJar;
	}

	public String getStubScalaCodeFileName() {

		return stubScalaCodeFileName;
	}

	public void setStubScalaCodeFileName(String stubScalaCodeBaseFileName) {

		this.stubScalaCodeFileName = stubScalaCodeBaseFileName;
	}

	public String[] getDriverArguments() {

		return driverArguments;
	}

	public void setDriverArguments(String[] driverArguments) {

		this.driverArguments = driverArguments;
	}

	public String getTrackingURL() {

		return this.trackingURL;
	}

	public int getTraceLevel() {
		return traceLevel;
	}

	public void setTraceLevel(int traceLevel) {
		this.traceLevel = traceLevel;
	}

	public boolean isApplicationListener() {
		return isApplicationListener;
	}

	public void setApplicationListener(boolean isApplicationListener) {
		this.isApplicationListener = isApplicationListener;
	}

	/**
	 * mkdir creates only the last path level and returns false if the folder already exists; the
	 * result is logged, not checked. The subfolders recreated here are the ones recorded during
	 * the previous cleanup.
	 */
	private void handleSparkTemporaryLocalFolderBeforeSubmission() {

		File tempFolderFile = new File(tempFolder);
		boolean isCreated = tempFolderFile.mkdir();
		logger.info("Created : " + isCreated + " " + tempFolderFile.toString());
		// make the sub folders if exist
		if (tempSubFolders != null && tempSubFolders.size() > 0) {
			for (File subFolder : tempSubFolders) {
				subFolder.mkdir();
				logger.info("Making sub folder: " + subFolder.toString());
			}
		}

	}

	/**
	 * The subfolder list is read before deletion, since nothing would remain to list afterwards;
	 * invokeSparkSubmit calls this whether submission succeeded or threw.
	 */
	private void handleSparkTemporaryLocalFolderAfterSubmission() {

		// get all sub folders under the parent folder
		File tempFolderFile = new File(tempFolder);
		tempSubFolders = UtilityFunctions.getSubFoldersUnderFolder(tempFolderFile, false);
		UtilityFunctions.deleteRecursively(tempFolderFile);

	}

	/**
	 * Load all properties of Spark configuration
	 */
	private Properties loadSparkConf() throws IOException {

		// The classpath is searched first, so a spark-defaults.conf resource there takes
		// precedence over one in SPARK_CONF_DIR.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		InputStream stream = classLoader.getResourceAsStream("spark-defaults.conf");

		if (stream == null) {

			String sparkConfDir = System.getenv("SPARK_CONF_DIR");
			if (sparkConfDir == null)
				logger.warn("Environment variable SPARK_CONF_DIR is not set.");
			// If SPARK_CONF_DIR is unset, string concatenation yields a path starting with "null",
			// which normally does not exist, so the exception below is thrown.
			File sparkConfFile = new File(sparkConfDir + OSInformation.getFileSeparator() + "spark-defaults.conf");
			if (!sparkConfFile.exists() || !sparkConfFile.isFile())
				throw new FileNotFoundException("Spark configuration file spark-defaults.conf was not found.");
			stream = new FileInputStream(sparkConfFile);
		}

		Properties sparkConfProps = new Properties();
		sparkConfProps.load(stream);
		stream.close();
		return sparkConfProps;

	}

	/**
	 * For example, key spark.speculation with value false adds two elements: "--conf" and
	 * "spark.speculation=false".
	 */
	private void addConfigurationArgument(Vector<String> submitArgs, String key, String value) {

		submitArgs.add("--conf");
		submitArgs.add(key + "=" + value);

	}

	/**
	 * With a null value only the key is added; this is how positional entries such as the jar path
	 * and application arguments are appended.
	 */
	private void addArgument(Vector<String> submitArgs, String key, String value) {

		submitArgs.add(key);
		if (value != null)
			submitArgs.add(value);

	}

	@SuppressWarnings("boxing")
	private void addDispatcherProperties(Vector<String> submitArgs) throws IOException {

		if (this._DISPATCHER_PROPERTIES == null || this._DISPATCHER_PROPERTIES.size() <= 0)
			return;
		Iterator<String> it = this._DISPATCHER_PROPERTIES.iterator();
		while (it.hasNext()) {
			String property = it.next();
			// The split is at the first '=', so "a=b=c" gives name "a" and value "b=c", while "a="
			// is rejected as having no value.
			int pos = property.indexOf('=');
			if (pos < 0)
				throw new IOException("An invalid property name and value pair was specified: [" + property + "]");
			String name = property.substring(0, pos);
			String value = property.substring(pos + 1);
			if (value.length() == 0)
				throw new IOException("Property " + name + " does not have a value assign to it.");
			addConfigurationArgument(submitArgs, name.trim(), value.trim());
		}
		// Clearing and nulling marks the properties as consumed, so the guard at the top returns
		// at once on any later call.
		this._DISPATCHER_PROPERTIES.clear();
		this._DISPATCHER_PROPERTIES = null;
	}

	private void setupSparkLauncherArguments(Vector<String> submitArgs) throws IOException {

		// Holds the -D options shared by the driver, the application master and executors; each of
		// those copies it before adding its own library path and defaults.
		StringBuffer jvmCommonOptions = new StringBuffer();

		StringBuffer driverExtraJVMOptions = new StringBuffer();
		StringBuffer executorExtraJVMOptions = new StringBuffer();
		StringBuffer yarnExtraJVMOptions = new StringBuffer();

		StringBuffer driverExtraClassPath = new StringBuffer();
		StringBuffer driverExtraLibraryPath = new StringBuffer();

		StringBuffer executorExtraClassPath = new StringBuffer();
		StringBuffer executorExtraLibraryPath = new StringBuffer();

		StringBuffer tkPathBuffer = new StringBuffer();

		String javaHome = System.getenv("JAVA_HOME");
		if (javaHome == null || javaHome.length() == 0)
			logger.warn("Environment variable JAVA_HOME is not set.");
		String hadoopConfigDir = System.getenv("HADOOP_CONF_DIR");
		String yarnConfigDir = System.getenv("YARN_CONF_DIR");

		// sas-ep-site.xml
		Configuration sasepConfig = SparkUtils.loadSASEPSite(this.hadoopConf);

		Properties sparkConfProps = loadSparkConf();
		String sparkConfDriverExtraJavaOptions = sparkConfProps.getProperty("spark.driver.extraJavaOptions");
		String sparkConfDriverExtraLibPath = sparkConfProps.getProperty("spark.driver.extraLibraryPath");
		String sparkConfDriverExtraClassPath = sparkConfProps.getProperty("spark.driver.extraClassPath");
		String sparkConfExecutorExtraJavaOptions = sparkConfProps.getProperty("spark.executor.extraJavaOptions");
		String sparkConfExecutorExtraClassPath = sparkConfProps.getProperty("spark.executor.extraClassPath");
		String sparkConfExecutorExtraLibPath = sparkConfProps.getProperty("spark.executor.extraLibraryPath");
		String sparkConfYarnExtraJavaOptions = sparkConfProps.getProperty("spark.yarn.am.extraJavaOptions");

		String ldPreload = sasepConfig.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), null);
		String sasepHome = sasepConfig.get(InputParms.SAS_EP_HOME.getConfigParm(), null);
		// handling TKPath setup to support playpen
		String playpenPath = sasepConfig.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
		String tkPath = sasepConfig.get(InputParms.SAS_EP_TKPATH.getConfigParm(), "");

		// Zero means unset, and the -D option for it is appended only when the value is non-zero.
		long maxMemory = sasepConfig.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), 0);
		boolean isDebug = sasepConfig.getBoolean(InputParms.SAS_EP_DEBUG.getConfigParm(), false);
		// The debug -D options are added only when debug is on and the debuggable task count,
		// which defaults to 1, is positive. A missing display or home value is appended as the
		// text "null".
		if (isDebug) {
			int debuggableTasks = sasepConfig.getInt(InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm(), 1);
			if (debuggableTasks > 0) {

				String cprPath = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm(), "");
				String display = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm(), null);
				String cprHome = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm(), null);

				jvmCommonOptions.append(" -D" + InputParms.SAS_EP_DEBUG.getConfigParm() + "="
						+ Boolean.toString(isDebug));
				jvmCommonOptions.append(" -D" + InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm() + "="
						+ Integer.toString(debuggableTasks));
				jvmCommonOptions.append(" -D" + InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm() + "=" + cprPath);
				jvmCommonOptions.append(" -D" + InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm() + "=" + display);
				jvmCommonOptions.append(" -D" + InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm() + "=" + cprHome);

			}
		}
		// When the site configuration has no session encoding, the default written is the string
		// "20".
		jvmCommonOptions.append(" -D" + InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm() + "="
				+ sasepConfig.get(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), Integer.toString(20)));

		// Set SAS_EP_USER_LOCALE_LANGUAGE and
		// SAS_EP_USER_LOCALE_COUNTRY
		jvmCommonOptions.append(" -D" + InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm() + "="
				+ sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale.getDefault()
						.getLanguage()));
		jvmCommonOptions.append(" -D" + InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm() + "="
				+ sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale.getDefault()
						.getCountry()));

		// handling TKPath setup to support playpen
		if (playpenPath != null && playpenPath.length() > 0)
			tkPathBuffer.append(playpenPath);
		// The colon is added only when both parts are present. For example, playpen "/p" with
		// tkPath "/t" gives "/p:/t", either one alone is used unchanged, and neither gives "".
		if (tkPathBuffer.length() > 0 && tkPath != null && tkPath.length() > 0)
			tkPathBuffer.append(":");
		if (tkPath != null && tkPath.length() > 0)
			tkPathBuffer.append(tkPath);

		// From here on tkPath holds the combined value, which is used for library paths,
		// java.library.path and the TKPATH and LD_LIBRARY_PATH environment entries.
		tkPath = tkPathBuffer.toString();

		// Set TKPATH to JVM options
		jvmCommonOptions.append(" -D" + InputParms.SAS_EP_TKPATH.getConfigParm() + "=" + tkPath);

		if (maxMemory != 0)
			jvmCommonOptions.append(" -D" + InputParms.SAS_EP_MAX_MEMORY.getConfigParm() + "="
					+ Long.toString(maxMemory));
		// END: properties set to JVM options

		String sasepConfigFolder = sasepHome + "/conf";
		String sasepJarFile = sasepHome + "/jars/sasep.jar";

		// The classpath order is the conf folder, the jar, HADOOP_CONF_DIR, YARN_CONF_DIR and then
		// the spark-defaults value. Java searches earlier entries first.
		driverExtraClassPath.append(sasepConfigFolder);
		driverExtraClassPath.append(":" + sasepJarFile);
		if (hadoopConfigDir != null)
			driverExtraClassPath.append(":" + hadoopConfigDir);
		if (yarnConfigDir != null)
			driverExtraClassPath.append(":" + yarnConfigDir);
		if (sparkConfDriverExtraClassPath != null)
			driverExtraClassPath.append(":" + sparkConfDriverExtraClassPath);

		// always add TKPath
		driverExtraLibraryPath.append(tkPath);
		if (sparkConfDriverExtraLibPath != null)
			driverExtraLibraryPath.append(":" + sparkConfDriverExtraLibPath);

		// The library path goes both into java.library.path here and into
		// spark.driver.extraLibraryPath below. Values from spark-defaults.conf come after this
		// method's own options.
		driverExtraJVMOptions.append(jvmCommonOptions);
		// Set the library path into the Java library path here for
		// driver (prepend TK PATH)
		driverExtraJVMOptions.append(" -Djava.library.path=" + driverExtraLibraryPath.toString());
		if (sparkConfDriverExtraJavaOptions != null)
			driverExtraJVMOptions.append(" " + sparkConfDriverExtraJavaOptions);

		// The application master reuses the driver's library path, not the executor one built
		// later.
		yarnExtraJVMOptions.append(jvmCommonOptions);
		// Set the library path into the Java library path here for
		// Yarn Application Master (prepend TK PATH)
		yarnExtraJVMOptions.append(" -Djava.library.path=" + driverExtraLibraryPath.toString());
		if (sparkConfYarnExtraJavaOptions != null)
			yarnExtraJVMOptions.append(" " + sparkConfYarnExtraJavaOptions);

		// set the driver's extra class path, library path and java options

		addConfigurationArgument(submitArgs, "spark.driver.extraJavaOptions", driverExtraJVMOptions.toString());
		addConfigurationArgument(submitArgs, "spark.yarn.am.extraJavaOptions", yarnExtraJVMOptions.toString());

		addConfigurationArgument(submitArgs, "spark.driver.extraClassPath", driverExtraClassPath.toString());

		addConfigurationArgument(submitArgs, "spark.driver.extraLibraryPath", driverExtraLibraryPath.toString());

		// override the Spark local temporary folder

		addConfigurationArgument(submitArgs, "spark.local.dir", tempFolder);

		// set the executor's extra class path, library path, java options,
		// environment variables and others
		executorExtraClassPath.append(sasepConfigFolder);
		// Unlike the driver classpath, the executor classpath does not include HADOOP_CONF_DIR or
		// YARN_CONF_DIR.
		executorExtraClassPath.append(":" + sasepJarFile);
		if (sparkConfExecutorExtraClassPath != null)
			executorExtraClassPath.append(":" + sparkConfExecutorExtraClassPath);

		// always add TKPath
		executorExtraLibraryPath.append(tkPath);
		if (sparkConfExecutorExtraLibPath != null)
			executorExtraLibraryPath.append(":" + sparkConfExecutorExtraLibPath);

		executorExtraJVMOptions.append(jvmCommonOptions);
		// Set the library path into the Java library path here for
		// executors (prepend TK PATH)
		executorExtraJVMOptions.append(" -Djava.library.path=" + executorExtraLibraryPath.toString());

		if (sparkConfExecutorExtraJavaOptions != null)
			executorExtraJVMOptions.append(" " + sparkConfExecutorExtraJavaOptions);

		addConfigurationArgument(submitArgs, "spark.executor.extraJavaOptions", executorExtraJVMOptions.toString());

		addConfigurationArgument(submitArgs, "spark.executor.extraClassPath", executorExtraClassPath.toString());

		addConfigurationArgument(submitArgs, "spark.executor.extraLibraryPath", executorExtraLibraryPath.toString());

		// Speculation is turned off so Spark never launches duplicate copies of slow tasks.
		addConfigurationArgument(submitArgs, "spark.speculation", "false");

		// For executor environment
		addConfigurationArgument(submitArgs, "spark.executorEnv.LD_PRELOAD", ldPreload);
		addConfigurationArgument(submitArgs, "spark.executorEnv.TKPATH", tkPath);
		// LD_LIBRARY_PATH is set to tkPath alone; it is not joined with any existing value.
		addConfigurationArgument(submitArgs, "spark.executorEnv.LD_LIBRARY_PATH", tkPath);
		addConfigurationArgument(submitArgs, "spark.executorEnv.SAS_EP_HOME", sasepHome);

		// set environment variables for the Application Master
		addConfigurationArgument(submitArgs, "spark.yarn.appMasterEnv.LD_PRELOAD", ldPreload);
		addConfigurationArgument(submitArgs, "spark.yarn.appMasterEnv.TKPATH", tkPath);
		addConfigurationArgument(submitArgs, "spark.yarn.appMasterEnv.LD_LIBRARY_PATH", tkPath);
		addConfigurationArgument(submitArgs, "spark.yarn.appMasterEnv.SAS_EP_HOME", sasepHome);
		// One attempt means YARN does not restart the application master after it fails.
		addConfigurationArgument(submitArgs, "spark.yarn.maxAppAttempts", "1");

		// set the dispatcher properties
		if (this._DISPATCHER_PROPERTIES != null && this._DISPATCHER_PROPERTIES.size() > 0)
			addDispatcherProperties(submitArgs);

		// The folder must exist before the Windows branch below, which may copy the jar into it.
		handleSparkTemporaryLocalFolderBeforeSubmission();

		// if under Windows the jar file path starts with "\\", it is on a
		// shared folder, so make a copy of the sasep.jar file in the
		// temporary folder
		String localSASEPJAR = SparkUtils.getJARPathForClass(this.getClass());
		logger.info("Local SAS/EP JAR file: " + localSASEPJAR);
		logger.info("OS Name: " + Launcher.osName);
		if (Launcher.osName.startsWith("windows")) {

			// For example, "//host/share/x.jar" becomes "\\host\share\x.jar". The double-backslash
			// prefix marks a network share, so the jar is copied to tempFolder\sasep.jar and that
			// local path is submitted instead.
			localSASEPJAR = localSASEPJAR.replace("/", "\\");
			if (localSASEPJAR.startsWith("\\\\")) {

				String tempSasepjar = tempFolder + OSInformation.getFileSeparator() + "sasep.jar";
				File sourcejar = new File(localSASEPJAR);
				File targetjar = new File(tempSasepjar);
				UtilityFunctions.copyFileUsingStream(sourcejar, targetjar);
				localSASEPJAR = tempSasepjar;
				logger.info("Local SAS/EP JAR file copied to: " + localSASEPJAR);
			}
		}

		// add local SAS/EP jar file
		addArgument(submitArgs, localSASEPJAR, null);

	}

	/**
	 * The listener runs on its own thread so it can accept connections while SparkSubmit.main
	 * blocks. submit stops it with forceStop after submission returns.
	 */
	private ApplicationClientEventListener startApplicationClientEventListener() throws IOException {

		ApplicationClientEventListener listenerServer = null;
		listenerServer = new ApplicationClientEventListener();
		Thread serverThread = new Thread(listenerServer);
		serverThread.start();

		return listenerServer;
	}

	/**
	 * Catching Throwable turns any exception or Error from SparkSubmit.main into a false result.
	 * Temp folder cleanup runs on both paths before the outcome is logged.
	 */
	private boolean invokeSparkSubmit(Vector<String> submitArgs) {

		String errorMessage = null;
		this.isSuccessful = true;
		String[] xargs = submitArgs.toArray(new String[submitArgs.size()]);
		try {
			SparkSubmit.main(xargs);
		} catch (Throwable thrw) {
			this.isSuccessful = false;
			errorMessage = thrw.getMessage();
			logger.error("Exception occurred", thrw);
		}

		handleSparkTemporaryLocalFolderAfterSubmission();

		if (this.isSuccessful)
			logger.info("SAS Spark EP application launcher finished SUCCESSFULLY.");
		else
			logger.error("SAS Spark EP application FAILED due to: " + errorMessage);

		return this.isSuccessful;
	}

	/**
	 * Nothing is awaited, because submit runs SparkSubmit synchronously; this returns the outcome
	 * of the last submit, or false if none has run.
	 */
	@SuppressWarnings({ "synthetic-access", "boxing" })
	public boolean waitForCompletion() {

		return isSuccessful;

	}

	/**
	 * Launches a Spark EP application
	 */
	@SuppressWarnings({ "synthetic-access", "boxing" })
	public String submit() throws IOException {

		// The option order is fixed: --files, --jars, --name, optionally --verbose, --master,
		// --deploy-mode, --class, the --conf pairs and jar, then the application arguments.
		logger.info("Kicking off SAS Spark EP application launcher.");

		ApplicationClientEventListener listenerServer = null;

		Vector<String> submitArgs = new Vector<String>();

		// stub Scala code file
		if (this.stubScalaCodeFileName != null && this.stubScalaCodeFileName.length() > 0)
			addArgument(submitArgs, "--files", this.stubScalaCodeFileName);

		// custom JAR files
		if (this.customJar != null && this.customJar.length() > 0)
			addArgument(submitArgs, "--jars", this.customJar);

		// application name
		addArgument(submitArgs, "--name", this.applicationName);

		// set up verbose argument
		if (traceLevel >= 10) {
			addArgument(submitArgs, "--verbose", null);
		}

		// default to run jobs on YARN
		addArgument(submitArgs, "--master", "yarn");
		// cluster deploy mode
		addArgument(submitArgs, "--deploy-mode", "cluster");
		addArgument(submitArgs, "--class", this.driverClassName);

		// set up of SAS Spark EP properties (override those in
		// conf/spark-defaults.conf via --conf) and their JVM options
		setupSparkLauncherArguments(submitArgs);

		// set up a listener
		if (this.isApplicationListener) {
			listenerServer = startApplicationClientEventListener();
		}

		// The driver receives positional arguments in this order: host, port, optional stub base
		// name, then the driver arguments. Without a listener the first two are "localhost" and
		// "-1".
		if (listenerServer != null) {

			// local SAS/EP listener IP and port number
			addArgument(submitArgs, listenerServer.getIPAddress(), null);
			addArgument(submitArgs, listenerServer.getPortAsString(), null);
		} else {
			// dummy local host name
			addArgument(submitArgs, "localhost", null);
			// dummy port number
			addArgument(submitArgs, "-1", null);
		}

		// set up stub Scala code name
		if (this.stubScalaCodeFileName != null && this.stubScalaCodeFileName.length() > 0) {

			File scalaFile = new File(this.stubScalaCodeFileName);
			// getName drops the directory, so "/tmp/a/Stub.scala" becomes "Stub.scala", matching
			// the name --files gives the shipped copy.
			String stubBaseName = scalaFile.getName();
			addArgument(submitArgs, stubBaseName, null);
		}

		// set up driver class arguments
		if (this.driverArguments != null && this.driverArguments.length > 0) {
			// Each driver argument is appended in order as its own positional element.
			for (int t = 0; t < driverArguments.length; t++)
				addArgument(submitArgs, driverArguments[t], null);
		}

		// invokeSparkSubmit returns only after SparkSubmit.main finishes, so the listener stays up
		// for the whole submission.
		this.isSuccessful = invokeSparkSubmit(submitArgs);

		// stop listening to the SAS/EP client
		if (listenerServer != null)
			listenerServer.forceStop();

		// The return value is always null; callers read the outcome through waitForCompletion.
		return null;
	}

}
