/*
 * Submits a Spark application to YARN in cluster mode and follows it to completion, using settings
 * the caller first supplies through the setters. submit prepares a temporary local folder and
 * resolves the local JAR that holds this class. It then builds a ClientArguments vector and a
 * SparkConf from system properties, the EP site settings, user name=value entries and, on Hive
 * LLAP clusters, Hive settings. The Client, application id and tracking URL it stores are later
 * read by waitForCompletion, so submit must succeed first. Both paths end by deleting the
 * temporary folder and removing spark.* and user keys from the JVM system properties.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.HiveHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.HadoopConfigCache;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.thrift.DelegationTokenIdentifier;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.deploy.yarn.Client;
import org.apache.spark.deploy.yarn.ClientArguments;

import scala.Tuple2;

import shadehive.org.apache.hive.jdbc.HiveConnection;

/**
 * Instance fields tie one submit to one waitForCompletion, while the temp folder path and the
 * remembered subfolders are static and shared by every instance in the JVM.
 */
public class Launcher2Yarn {
	private static Logger logger = Logger.getLogger(Launcher2Yarn.class);

	/**
	 * Path fixed once per class load by the static block; it is also set as spark.local.dir, so
	 * Spark scratch files go under it.
	 */
	private static String tempFolder;
	/**
	 * Subfolders seen under the temp folder just before it is deleted; the next preparation step
	 * recreates them, so a later submission in the same JVM starts with the same layout. Null
	 * until the first cleanup.
	 */
	private static List<File> tempSubFolders;
	/**
	 * Lower-cased so the Windows test in getSASEPJarFileName can use startsWith("windows")
	 * whatever case the OS name has.
	 */
	private static String osName = OSInformation.getOsName().toLowerCase();

	/**
	 * Only read and written through its getter and setter; no other method here uses it.
	 */
	private int traceLevel;

	/**
	 * Set from the first application report after submission and quoted in the start-up failure
	 * message.
	 */
	private String trackingURL;
	/**
	 * Id returned by submitApplication; both the start-up poll and the completion monitor query
	 * YARN with it.
	 */
	private ApplicationId appID;
	/**
	 * Null until submitYarnApplication builds it; if waitForCompletion runs without it, the
	 * resulting exception is caught there and the call returns false.
	 */
	private Client client;

	// required default optional parameters
	private String hostName = "localhost";
	/**
	 * Sent as the second driver argument; if never set, the driver receives the text "-1".
	 */
	private int portNumber = -1;
	/**
	 * Main class handed to --class.
	 */
	private String driverClassName = MainDriver.class.getName();
	/**
	 * Source for the LLAP check, the EP site load, the version value and the Hive settings and
	 * tokens.
	 */
	private Configuration hadoopConf;

	// required exposed metadata attributes
	private String applicationName;
	/**
	 * Entries in name=value form; applied over the generated Spark settings, later removed from
	 * the system properties, then cleared.
	 */
	private Vector<String> _DISPATCHER_PROPERTIES;
	/**
	 * Passed to a helper that turns it into a comma-separated path list for spark.yarn.dist.files.
	 */
	private String customJar;
	/**
	 * Full local path: the file itself is shipped with a file: prefix, while only its base name
	 * reaches the driver.
	 */
	private String stubScalaCodeFileName;
	/**
	 * Each entry becomes its own --arg after host, port and the stub name.
	 */
	private String[] driverArguments;
	/**
	 * Fixed at construction; turns on the LLAP Spark settings and, with security on, the
	 * HiveServer2 delegation token.
	 */
	private boolean isHiveLLAP;

	static {
		// The random UUID keeps folders from separate JVMs that share a temp dir apart, giving
		// e.g. <tmp>/sparkep-<uuid>.
		String uuid = UUID.randomUUID().toString();
		String javaTempFolder = OSInformation.getJavaTempDir();
		tempFolder = javaTempFolder + OSInformation.getFileSeparator() + "sparkep-" + uuid;
	}

	public Launcher2Yarn() {
		// Uses the cached Hadoop configuration; the other constructor lets the caller pass one in.
		hadoopConf = HadoopConfigCache.getHadoopConf();
		isHiveLLAP = UtilityFunctions.isHiveLLAP(hadoopConf);
	}

	public Launcher2Yarn(Configuration conf) {
		hadoopConf = conf;
		isHiveLLAP = UtilityFunctions.isHiveLLAP(hadoopConf);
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

	/**
	 * Returns the live vector rather than a copy; cleanUpSystemProperties clears it and resets the
	 * field to null after each run.
	 */
	public Vector<String> getCustomProperties() {
		return _DISPATCHER_PROPERTIES;
	}

	public void setCustomProperties(Vector<String> props) {
		_DISPATCHER_PROPERTIES = props;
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

	/**
	 * Return the tracking URL of this SAS Embedded Process submitted to YARN.
	 * 
	 * @return the tracking URL of this SAS Embedded Process submitted to YARN.
	 */
	public String getTrackingURL() {
		return trackingURL;
	}
	
	public int getTraceLevel() {
		return traceLevel;
	}

	public void setTraceLevel(int traceLevel) {
		this.traceLevel = traceLevel;
	}

	/**
	 * Creates the temp folder, logging only when mkdir reports a new folder, then recreates the
	 * subfolders remembered by the last cleanup. It has to run before the Windows JAR copy, which
	 * writes into this folder.
	 */
	private void handleSparkTemporaryLocalFolderBeforeSubmission() {
		File tempFolderFile = new File(tempFolder);
		boolean isCreated = tempFolderFile.mkdir();
		if (isCreated) {
			logger.info("Created " + tempFolderFile.toString());
		}

		if (tempSubFolders != null && tempSubFolders.size() > 0) {
			for (File subFolder : tempSubFolders) {
				subFolder.mkdir();
				logger.info("Making sub folder: " + subFolder.toString());
			}
		}
	}

	/**
	 * Records the current subfolders before deleting the whole tree, so the before-submission step
	 * can rebuild them. It runs on the submission failure path and after completion.
	 */
	private void handleSparkTemporaryLocalFolderAfterSubmission() {
		File tempFolderFile = new File(tempFolder);

		tempSubFolders = UtilityFunctions.getSubFoldersUnderFolder(tempFolderFile, false);
		UtilityFunctions.deleteRecursively(tempFolderFile);
	}

	/**
	 * Appends a flag and, only when value is non-null, its value: ("--arg","x") adds two entries,
	 * while ("--flag",null) adds just the flag.
	 */
	void addApplicationArgument(Vector<String> submitArgs, String key, String value) {
		submitArgs.add(key);
		if (value != null) {
			submitArgs.add(value);
		}
	}

	/**
	 * Splits each entry at its first '=', so "a.b=c=d" gives name a.b and value c=d, and both
	 * sides are trimmed before setting. An entry with no '=' or nothing after it aborts with
	 * IOException. The caller runs this after the generated settings, so user values replace them.
	 */
	private void addUserProvidedConfigurationProperties(SparkConf sparkConf) throws IOException {

		if (_DISPATCHER_PROPERTIES != null && _DISPATCHER_PROPERTIES.size() > 0) {
			Iterator<String> it = _DISPATCHER_PROPERTIES.iterator();
			while (it.hasNext()) {
				String property = it.next();
				int pos = property.indexOf('=');
				if (pos < 0) {
					throw new IOException(
							"An invalid property name and value pair was specified: [" + property + "]");
				}

				String name = property.substring(0, pos);
				String value = property.substring(pos + 1);
				if (value.length() == 0) {
					throw new IOException("Property " + name + " does not have a value assign to it.");
				} else {

					sparkConf.set(name.trim(), value.trim());
				}
			}
		}

	}

	/**
	 * Ensures the temp folder exists, then returns the local path of the JAR that contains this
	 * class. Step 0 must come first because the Windows branch copies into that folder.
	 */
	private String getSASEPJarFileName() throws IOException {
		// 0) Prepare temp folder
		handleSparkTemporaryLocalFolderBeforeSubmission();

		// 1) sasep.jar
		String localSASEPJAR = SparkUtils.getJARPathForClass(getClass());
		logger.info("Local SAS/EP JAR file: " + localSASEPJAR);

		// On Windows, a JAR on a UNC path is copied into the temp folder
		if (osName.startsWith("windows")) {
			// After slashes become backslashes, a UNC path starts with two backslashes; such a JAR
			// is copied into the temp folder as sasep.jar and that copy's path is returned.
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

		return localSASEPJAR;
	}

	/**
	 * Builds spark.yarn.dist.files: stub /w/S.scala plus a helper list L gives
	 * "file:/w/S.scala,L". The comma is added only when the stub was written first, and the key
	 * stays unset when neither part yields anything.
	 */
	private void addCustomFilesToDistributeCache(SparkConf sparkConf) throws IOException {

		boolean needComma = false;
		StringBuffer buffer = new StringBuffer();
		if (stubScalaCodeFileName != null && stubScalaCodeFileName.length() > 0) {
			buffer.append("file:"+stubScalaCodeFileName);
			needComma = true;
		}

		if (customJar != null && customJar.length() > 0) {
			String listOfJarFiles = UtilityFunctions.getFilePathAsStringSeparatedByComma(customJar);
			if (listOfJarFiles != null) {
				if(needComma) {
					buffer.append(",");
				}
				buffer.append(listOfJarFiles);
			}
		}

		if (buffer.length() > 0) {
			sparkConf.set("spark.yarn.dist.files", buffer.toString());
		}
	}
	
	 /**
	  * Adds the required Hive LLAP properties to the Spark Conf.
	  * BEWARE, be careful if you decide to change any of them!!!
	  * @param sparkConf
	  * @throws IOException
	  */
	 private void setHiveLlapPropertiesInSparkConf( SparkConf sparkConf) throws IOException {
		 // Any of these may be null; the matching Spark key is then skipped.
		 String llapDaemonService  = hadoopConf.get("hive.llap.daemon.service.hosts");
		 String hiveServer2URL     = hadoopConf.get("llap.if.hs2.connection");
		 String zookeeperQuorum    = hadoopConf.get("hive.zookeeper.quorum"); 
		 String hiveMetastoreURI   = hadoopConf.get("hive.metastore.uris");
		 
		// Each key below is written only when absent from the SparkConf, so values already
		// supplied by the user or by the loaded Spark properties are kept.
		if((sparkConf.get("spark.sql.hive.hiveserver2.jdbc.url", null)) == null) {
		    if(hiveServer2URL != null) {
				sparkConf.set("spark.sql.hive.hiveserver2.jdbc.url", hiveServer2URL);
				logger.info("LLAP : JDBC URL: " + hiveServer2URL);		    	
		    }
		}
	 
		 if((sparkConf.get("spark.datasource.hive.warehouse.metastoreUri", null)) == null) {
			if(hiveMetastoreURI != null) {
				sparkConf.set("spark.datasource.hive.warehouse.metastoreUri", hiveMetastoreURI);
				logger.info("LLAP : Hive MetaStore URI: " + hiveMetastoreURI);

			}
		 }

		 if((sparkConf.get("spark.hadoop.hive.llap.daemon.service.hosts", null)) == null) {
			 if(llapDaemonService != null) {
				 sparkConf.set("spark.hadoop.hive.llap.daemon.service.hosts", llapDaemonService);
				 logger.info("LLAP : Daemon Service: " + llapDaemonService);
			 }
		 }
		
		 if((sparkConf.get("spark.hadoop.hive.zookeeper.quorum", null)) == null) {
			 if(zookeeperQuorum != null) {
				 sparkConf.set("spark.hadoop.hive.zookeeper.quorum", zookeeperQuorum);
				 logger.info("LLAP : Zookeeper Quorum: " + zookeeperQuorum);
			 }
		 }
		 
		 // Unlike the keys above, the staging dir always gets /tmp when unset, with no Hadoop
		 // value behind it.
		 if((sparkConf.get("spark.datasource.hive.warehouse.load.staging.dir", null)) == null) {
			 sparkConf.set("spark.datasource.hive.warehouse.load.staging.dir", "/tmp");
			 logger.info("LLAP : Hive staging dir: " + "/tmp");
		 }

		 // With security on, the principal comes from the HiveServer2 Kerberos principal setting,
		 // and credentials are enabled unless a value is already present.
		 if(UserGroupInformation.isSecurityEnabled()) {
			 if((sparkConf.get("spark.sql.hive.hiveserver2.jdbc.url.principal", null)) == null) {
				 String hivePrincipal = hadoopConf.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());
				 sparkConf.set("spark.sql.hive.hiveserver2.jdbc.url.principal", hivePrincipal);
				 logger.info("LLAP : Hive principal: " + hivePrincipal);
			 }
			
			 if((sparkConf.get("spark.security.credentials.hiveserver2.enabled", null)) == null) {
				 sparkConf.set("spark.security.credentials.hiveserver2.enabled", "true");
				 logger.info("LLAP : Hive security: enabled");
			 }
		 }
		 else {
			 // Without security this value is written unconditionally, replacing any existing one.
			 sparkConf.set("spark.security.credentials.hiveserver2.enabled", "false");
			 logger.info("LLAP : Hive security: disabled");
		 }
	}

	 
	/**
	 * Loads the Spark defaults into system properties first, since new SparkConf(true) picks up
	 * spark.* system properties. The driver, executor and AM option values read from them are
	 * appended after the generated options, so the sets below keep them instead of overwriting
	 * them. After that, user properties override the defaults, and the LLAP step fills only keys
	 * still unset.
	 */
	private SparkConf createAndPopulateSparkConfiguration() throws IOException {

		Properties systemProperties = SparkUtils.loadSparkConfIntoSystemProperties();
		SparkConf sparkConf = new SparkConf(true);

		// jvmCommonOptions gathers the -D settings shared by driver, AM and executors; each role
		// then adds its own library path and extra options.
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
		// Only a warning; submission goes on without JAVA_HOME.
		if (javaHome == null || javaHome.length() == 0) {
			logger.warn("Environment variable JAVA_HOME is not set.");
		}

		String hadoopConfigDir = System.getenv("HADOOP_CONF_DIR");
		String yarnConfigDir = System.getenv("YARN_CONF_DIR");

		// EP site settings, loaded with the Hadoop configuration as input; they supply the EP
		// home, preload, TK paths, memory and debug values.
		Configuration sasepConfig = SparkUtils.loadSASEPSite(hadoopConf);

		String sparkConfDriverExtraJavaOptions = systemProperties.getProperty("spark.driver.extraJavaOptions");
		String sparkConfDriverExtraLibPath = systemProperties.getProperty("spark.driver.extraLibraryPath");
		String sparkConfDriverExtraClassPath = systemProperties.getProperty("spark.driver.extraClassPath");
		String sparkConfExecutorExtraJavaOptions = systemProperties.getProperty("spark.executor.extraJavaOptions");
		String sparkConfExecutorExtraClassPath = systemProperties.getProperty("spark.executor.extraClassPath");
		String sparkConfExecutorExtraLibPath = systemProperties.getProperty("spark.executor.extraLibraryPath");
		String sparkConfYarnExtraJavaOptions = systemProperties.getProperty("spark.yarn.am.extraJavaOptions");

		String ldPreload = sasepConfig.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), null);
		String sasepHome = sasepConfig.get(InputParms.SAS_EP_HOME.getConfigParm(), null);

		String playpenPath = sasepConfig.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
		String tkPath = sasepConfig.get(InputParms.SAS_EP_TKPATH.getConfigParm(), "");

		// A value of 0 means unset, and then no max-memory option is added.
		long maxMemory = sasepConfig.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), 0);

		boolean isDebug = sasepConfig.getBoolean(InputParms.SAS_EP_DEBUG.getConfigParm(), false);
		// Debug options are added only when debug is on and the debuggable task count, which
		// defaults to 1, is above zero.
		if (isDebug) {
			int debuggableTasks = sasepConfig.getInt(InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm(), 1);
			if (debuggableTasks > 0) {
				String cprPath = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm(), "");
				String display = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm(), null);
				String cprHome = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm(), null);
				jvmCommonOptions.append(" -D" + InputParms.SAS_EP_DEBUG.getConfigParm() + "="
						+ Boolean.toString(isDebug));
				jvmCommonOptions
						.append(" -D" + InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm() + "="
								+ Integer.toString(debuggableTasks));
				jvmCommonOptions.append(" -D" + InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm() + "=" + cprPath);
				jvmCommonOptions.append(" -D" + InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm() + "=" + display);
				jvmCommonOptions.append(" -D" + InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm() + "=" + cprHome);
			}
		}

		// These three have fallbacks when absent: the encoding becomes the string "20", and
		// language and country come from the JVM default locale.
		jvmCommonOptions
				.append(" -D" + InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm() + "="
						+ sasepConfig.get(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(),
								Integer.toString(20)));

		jvmCommonOptions.append(" -D" + InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm() + "="
				+ sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(),
						Locale.getDefault().getLanguage()));

		jvmCommonOptions.append(" -D" + InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm() + "="
				+ sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(),
						Locale.getDefault().getCountry()));

		// TKPATH is the playpen path followed by the configured TK path
		if (playpenPath != null && playpenPath.length() > 0) {
			// Playpen /p and TK path /t give "/p:/t". If only one is set, that one is used alone.
			// If neither is set, the result is an empty string, which is still passed as the
			// option and as the env values below.
			tkPathBuffer.append(playpenPath);
		}

		if (tkPathBuffer.length() > 0 && tkPath != null && tkPath.length() > 0) {
			tkPathBuffer.append(":");
		}

		if (tkPath != null && tkPath.length() > 0) {
			tkPathBuffer.append(tkPath);
		}

		tkPath = tkPathBuffer.toString();
		jvmCommonOptions
				.append(" -D" + InputParms.SAS_EP_TKPATH.getConfigParm() + "=" + tkPath);

		if (maxMemory != 0) {
			jvmCommonOptions.append(
					" -D" + InputParms.SAS_EP_MAX_MEMORY.getConfigParm() + "=" + Long.toString(maxMemory));
		}

		// EP home /opt/ep gives class path entries /opt/ep/conf and /opt/ep/jars/sasep.jar.
		String sasepConfigFolder = sasepHome + "/conf";
		String sasepJarFile = sasepHome + "/jars/sasep.jar";

		// Driver
		driverExtraClassPath.append(sasepConfigFolder);
		// Driver class path order: EP conf, EP JAR, HADOOP_CONF_DIR, YARN_CONF_DIR, then any
		// existing driver class path. Executors get the same entries without the two config dirs.
		driverExtraClassPath.append(":" + sasepJarFile);
		if (hadoopConfigDir != null) {
			driverExtraClassPath.append(":" + hadoopConfigDir);
		}
		if (yarnConfigDir != null) {
			driverExtraClassPath.append(":" + yarnConfigDir);
		}
		if (sparkConfDriverExtraClassPath != null) {
			driverExtraClassPath.append(":" + sparkConfDriverExtraClassPath);
		}

		// The native library path starts with the combined TK path and keeps any existing value
		// after a colon.
		driverExtraLibraryPath.append(tkPath);
		if (sparkConfDriverExtraLibPath != null) {
			driverExtraLibraryPath.append(":" + sparkConfDriverExtraLibPath);
		}

		driverExtraJVMOptions.append(jvmCommonOptions);
		driverExtraJVMOptions.append(" -Djava.library.path=" + driverExtraLibraryPath.toString());

		// JVM options
		if (sparkConfDriverExtraJavaOptions != null) {
			driverExtraJVMOptions.append(" " + sparkConfDriverExtraJavaOptions);
		}

		// Application Master
		yarnExtraJVMOptions.append(jvmCommonOptions);
		// The AM reuses the driver library path instead of having its own.
		yarnExtraJVMOptions.append(" -Djava.library.path=" + driverExtraLibraryPath.toString());
		if (sparkConfYarnExtraJavaOptions != null) {
			yarnExtraJVMOptions.append(" " + sparkConfYarnExtraJavaOptions);
		}

		// Driver, in cluster mode
		sparkConf.set("spark.driver.extraJavaOptions", driverExtraJVMOptions.toString());
		sparkConf.set("spark.yarn.am.extraJavaOptions", yarnExtraJVMOptions.toString());
		sparkConf.set("spark.driver.extraClassPath", driverExtraClassPath.toString());
		sparkConf.set("spark.driver.extraLibraryPath", driverExtraLibraryPath.toString());
		sparkConf.set("spark.local.dir", tempFolder);

		// Executor
		executorExtraClassPath.append(sasepConfigFolder);
		executorExtraClassPath.append(":" + sasepJarFile);
		if (sparkConfExecutorExtraClassPath != null) {
			executorExtraClassPath.append(":" + sparkConfExecutorExtraClassPath);
		}

		executorExtraLibraryPath.append(tkPath);
		if (sparkConfExecutorExtraLibPath != null) {
			executorExtraLibraryPath.append(":" + sparkConfExecutorExtraLibPath);
		}

		executorExtraJVMOptions.append(jvmCommonOptions);
		executorExtraJVMOptions.append(" -Djava.library.path=" + executorExtraLibraryPath.toString());
		if (sparkConfExecutorExtraJavaOptions != null) {
			executorExtraJVMOptions.append(" " + sparkConfExecutorExtraJavaOptions);
		}

		sparkConf.set("spark.executor.extraJavaOptions", executorExtraJVMOptions.toString());
		sparkConf.set("spark.executor.extraClassPath", executorExtraClassPath.toString());
		sparkConf.set("spark.executor.extraLibraryPath", executorExtraLibraryPath.toString());

		// Users can change it
		sparkConf.set("spark.speculation", "false");

		// Users can change it
		sparkConf.set("spark.yarn.max.executor.failures", "1");

		// Executor environment variables
		if (ldPreload != null) {
			// LD_PRELOAD is forwarded only when configured, but TKPATH, LD_LIBRARY_PATH and the EP
			// home are always set for both executors and the AM.
			sparkConf.set("spark.executorEnv.LD_PRELOAD", ldPreload);
		}
		sparkConf.set("spark.executorEnv.TKPATH", tkPath);
		sparkConf.set("spark.executorEnv.LD_LIBRARY_PATH", tkPath);
		sparkConf.set("spark.executorEnv.SAS_EP_HOME", sasepHome);

		// AppMaster environment variables
		if (ldPreload != null) {
			sparkConf.set("spark.yarn.appMasterEnv.LD_PRELOAD", ldPreload);
		}
		sparkConf.set("spark.yarn.appMasterEnv.TKPATH", tkPath);
		sparkConf.set("spark.yarn.appMasterEnv.LD_LIBRARY_PATH", tkPath);
		sparkConf.set("spark.yarn.appMasterEnv.SAS_EP_HOME", sasepHome);
		sparkConf.set("spark.yarn.maxAppAttempts", "1"); // Force it to be one
															// single launch

		sparkConf.set("spark.app.name", applicationName);
		// These are set before the user properties are applied, so user entries for the same keys
		// replace them.
		sparkConf.set("spark.master", "yarn");
		sparkConf.set("spark.submit.deployMode", "cluster");
		sparkConf.set("SPARK_YARN_MODE", "true");

		// The version value is read from the Hadoop configuration, not the EP site, and is copied
		// under its Spark key only when present.
		String hdpVersion = hadoopConf.get(InputParms.SAS_EP_HDP_VERSION.getConfigParm(), null);
		if (hdpVersion != null) {
			sparkConf.set(InputParms.SAS_EP_HDP_VERSION_SPARK.getConfigParm(), hdpVersion);
		}

		// Allow override by the user
		addUserProvidedConfigurationProperties(sparkConf);

		// Add custom local files (Scala stub code and custom JARs) to be
		// distributed for the "cluster" deploy mode
		addCustomFilesToDistributeCache(sparkConf);
		
		if( isHiveLLAP) {
			// set the Hive LLAP properties
			// BEWARE: be careful when you try to change this section!!!
			setHiveLlapPropertiesInSparkConf(sparkConf);		
		}

		return sparkConf;
	}

	/**
	 * Undoes the system-property side effects of a run: first every key starting with spark.,
	 * including those loaded while building the SparkConf, then each user property name. Entries
	 * without '=' are skipped here instead of failing. The user vector is then emptied and
	 * dropped, so a second submit on this instance has none unless they are set again.
	 */
	private void cleanUpSystemProperties() {
		// Remove spark.* properties from the system properties
		Iterator<Map.Entry<Object, Object>> set = System.getProperties().entrySet().iterator();
		while (set.hasNext()) {
			Map.Entry<Object, Object> pair = set.next();
			String key = (String) pair.getKey();
			if (key.startsWith("spark.")) {
				set.remove();
			}
		}

		// Remove custom properties from the system properties
		if (_DISPATCHER_PROPERTIES != null && _DISPATCHER_PROPERTIES.size() > 0) {
			Iterator<String> it = _DISPATCHER_PROPERTIES.iterator();
			while (it.hasNext()) {
				String property = it.next();
				int pos = property.indexOf('=');
				if (pos < 0) {
					continue;
				}

				String name = property.substring(0, pos);
				System.getProperties().remove(name.trim());
			}
			_DISPATCHER_PROPERTIES.clear();
			_DISPATCHER_PROPERTIES = null;
		}
	}

	private void addHiveDelegationTokensToUserCredential(Configuration config, boolean addHiveToken,
			boolean addMetastoreToken) throws IOException {

		// Tokens are requested with the current user's short name as owner and the HiveServer2
		// Kerberos principal as renewer, then decoded from URL-string form into the user's
		// credentials. A JDBC failure, including one on close, becomes IOException, while a
		// metastore failure is only logged.
		UserGroupInformation currentUser = UserGroupInformation.getCurrentUser();
		String principal = config.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());

		if (addHiveToken) {
			logger.info("Extracting Hive delegation token" + " from JDBC connection. Hive principal: " + principal);

			// Create new Helper for the Hive Delegation token
			HiveHelper hiveHelper = new HiveHelper(config, null, null, null, null, null);
			Connection hiveConnection = null;
			String tokenString = null;

			try {
				hiveConnection = hiveHelper.getConnection("default", false);

				String hiveJAR = SparkUtils.getJARPathForClass(hiveConnection.getClass());
				logger.info("JDBC JAR file: " + hiveJAR);

				// shadehive.org.apache.hive.jdbc.HiveConnection
				if (hiveConnection.getClass().getName().equals("shadehive.org.apache.hive.jdbc.HiveConnection")) {
					tokenString = ((HiveConnection) (hiveConnection)).getDelegationToken(
							currentUser.getShortUserName(), principal);
				} else {
					tokenString = ((org.apache.hive.jdbc.HiveConnection) (hiveConnection)).getDelegationToken(
							currentUser.getShortUserName(), principal);
				}
			} catch (SQLException se) {
				logger.error("Exception occurred", se);
				throw new IOException(se);
			} finally {
				if (hiveConnection != null) {
					try {
						hiveConnection.close();
					} catch (SQLException se2) {
						logger.error("Exception occurred", se2);
						throw new IOException(se2);
					}
				}
			}

			Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
			delegationToken.decodeFromUrlString(tokenString);

			// The same token is stored under two aliases so a lookup by either name finds it.
			currentUser.addToken(new Text("hive.server2.delegation.token"), delegationToken);
			currentUser.addToken(new Text("hiveserver2ClientToken"), delegationToken);

		}

		// Add Hive HiveMetaStore token
		if (addMetastoreToken) {
			final String HIVE_METASTORE_TOKEN = "HIVE_METASTORE_TOKEN";

			// Note: Make sure to close the HiveMetaStoreClient at the end
			try {
				logger.info("Extracting HiveMetaStore delegation token" + " from HiveMetaStoreClient:" + principal);

				HiveMetaStoreClient metaStoreClient = MetadataHelper.getHiveMetaStoreClient(config);
				String metStoreTokenStr = metaStoreClient.getDelegationToken(currentUser.getShortUserName(), principal);

				// The metastore delegation token
				Token<DelegationTokenIdentifier> metStoreDelegationToken = new Token<DelegationTokenIdentifier>();
				metStoreDelegationToken.decodeFromUrlString(metStoreTokenStr);

				currentUser.addToken(new Text(HIVE_METASTORE_TOKEN), metStoreDelegationToken);

				MetadataHelper.closeHiveMetaStoreClient();
			} catch (Exception e) {
				logger.error("Exception occurred", e);
			}
		}
	}
	
	/**
	 * Uses the four-argument monitorApplication with a 1000 ms interval when a reflective lookup
	 * finds it. Otherwise it invokes the three-argument overload by reflection. Either way it
	 * returns the pair of YARN state and final status that the Client reports.
	 */
	private Tuple2<YarnApplicationState, FinalApplicationStatus> monitorApplicationExecution()
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {

		Tuple2<YarnApplicationState, FinalApplicationStatus> stateStatusTuple = null;
		try {
			Client.class.getMethod("monitorApplication", ApplicationId.class, boolean.class, boolean.class,
					long.class);
			stateStatusTuple = client.monitorApplication(appID, false, false, 1000L);
		} catch (NoSuchMethodException e) {
			Method monitorMethod = Client.class.getMethod("monitorApplication", ApplicationId.class, boolean.class,
					boolean.class);
			stateStatusTuple = (Tuple2<YarnApplicationState, FinalApplicationStatus>) monitorMethod.invoke(client, appID,
					false, false);
		}
		return stateStatusTuple;
	}

	/**
	 * To make sure that the YARN Application Master container is up and running
	 * 
	 * @throws InterruptedException
	 * @throws IOException 
	 */
	private void monitorApplicationStartUp() throws InterruptedException, IOException {
		// Polls the report every 500 ms. RUNNING ends the wait, FAILED, FINISHED or KILLED throw
		// with the tracking URL, and any other state, such as ACCEPTED, keeps polling.
		YarnApplicationState yarnAppState;
		ApplicationReport appReporter;
		boolean isKeepLooking = true;

		while (isKeepLooking) {
			Thread.sleep(500);
			appReporter = client.getApplicationReport(appID);
			yarnAppState = appReporter.getYarnApplicationState();
			switch (yarnAppState) {
			case RUNNING:
				logger.info("SAS Spark Embedded Process is RUNNING.");
				isKeepLooking = false;
				break;
			case FAILED:
			case FINISHED:
			case KILLED:
				throw new IOException(
						"YARN Application Master container failed to start up. Use the tracking URL [ " + trackingURL + " ] to see the YARN application log.");
			default:
			}
		}
	}

	private String submitYarnApplication(Vector<String> submitArgs) throws IOException {

		// Steps run in order: build the SparkConf, add the Hive token if needed, create the Client
		// and submit, store the tracking URL, then wait for RUNNING. Any Throwable triggers the
		// same temp-folder and system-property cleanup as waitForCompletion and is rethrown
		// wrapped in IOException. On success, that cleanup is left to waitForCompletion.
		String[] appArguments = submitArgs.toArray(new String[submitArgs.size()]);

		try {
			// Prepare spark configuration
			SparkConf sparkConf = createAndPopulateSparkConfiguration();

			// Add Hive Delegation tokens to the user's credentials
			if (isHiveLLAP && UserGroupInformation.isSecurityEnabled()) {
				// Only the HiveServer2 token is requested, since the metastore flag is false. It
				// is added before the Client exists, so it is already in the current user's
				// credentials when submission happens.
				addHiveDelegationTokensToUserCredential(hadoopConf, true, false);
			}

			ClientArguments clientArguments = new ClientArguments(appArguments);
			client = new Client(clientArguments, sparkConf);

			appID = client.submitApplication();

			// The report is read right after submission, so the URL is known even if start-up then
			// fails.
			ApplicationReport appReporter = client.getApplicationReport(appID);
			trackingURL = appReporter.getTrackingUrl();
			logger.info("SAS Spark EP tracking URL: " + trackingURL);

			// Monitor the application startup
			monitorApplicationStartUp();

		} catch (Throwable thrw) {
			String errorMessage = thrw.getMessage();
			logger.error("Failed to submit SAS Spark EP application due to: " + errorMessage);
			logger.error("Exception occurred", thrw);

			// Delete the temporary folder
			handleSparkTemporaryLocalFolderAfterSubmission();

			// Clean up the system properties
			cleanUpSystemProperties();
			
			throw new IOException(thrw);
		}
		
		return trackingURL;
	}
	
	/**
	 * Wait for the SAS EP application running on YARN to complete. Log the final state.
	 */
	public boolean waitForCompletion() {
		
		// Success requires a final status of SUCCEEDED; any other status, or any Throwable, gives
		// false. Cleanup runs on both outcomes before the result is logged.
		boolean isSuccessful = true;
		String errorMessage = null;

		try {
			// Monitor the application
			Tuple2<YarnApplicationState, FinalApplicationStatus> stateStatusTuple = monitorApplicationExecution();

			YarnApplicationState appState = (YarnApplicationState) stateStatusTuple._1();
			FinalApplicationStatus finalStatus = (FinalApplicationStatus) stateStatusTuple._2();

			logger.info("Application has finished. State: " + appState.toString() + " Final Status: "
					+ finalStatus.toString());

			if (finalStatus != FinalApplicationStatus.SUCCEEDED) {
				isSuccessful = false;
			}
		} catch (Throwable thrw) {
			isSuccessful = false;
			errorMessage = thrw.getMessage();
			logger.error("Exception occurred", thrw);
		}
		
		// Delete the temporary folder
		handleSparkTemporaryLocalFolderAfterSubmission();

		// Clean up the system properties
		cleanUpSystemProperties();

		if (isSuccessful) {
			logger.info("SAS Spark EP application finished SUCCESSFULLY.");
		} else {
			logger.error("SAS Spark EP application FAILED due to: " + errorMessage);
		}
		
		return isSuccessful;		
	}

	/**
	 * Submit to YARN the Spark Job corresponding to the SAS Embedded Process.
	 * 
	 * @return the tracking URL of the Yarn application.
	 * @throws IOException
	 */
	public String submit() throws IOException {
		

		// The JAR step also creates the temp folder and must precede submission. With defaults and
		// one user argument u, the vector is --class <driver> --jar <jar> --arg localhost --arg -1
		// --arg u. When a stub is set, --arg <stub base name> comes before u.
		logger.info("Submitting SAS Spark EP application.");

		/*****************************************
		 * 1) Prepare the JAR file for Spark
		 *****************************************/
		String localSASEPJAR = getSASEPJarFileName();

		/*****************************************
		 * 2) Create the argument vector
		 *****************************************/
		Vector<String> submitArgs = new Vector<String>();

		// 2.a) Main Class for the Spark Job
		addApplicationArgument(submitArgs, "--class", driverClassName);

		// 2.b) Deploy in this JAR in cluster mode
		addApplicationArgument(submitArgs, "--jar", localSASEPJAR);

		// 2.c) Driver arguments
		addApplicationArgument(submitArgs, "--arg", hostName);
		// Concatenating with "" turns the port into text, e.g. 8080 becomes "8080".
		addApplicationArgument(submitArgs, "--arg", "" + portNumber);

		if (stubScalaCodeFileName != null && stubScalaCodeFileName.length() > 0) {

			// Locate the Scala stub code file
			File scalaFile = new File(stubScalaCodeFileName);
			// Only the file name goes to the driver, e.g. /w/Stub.scala becomes Stub.scala; the
			// full path is shipped through spark.yarn.dist.files.
			String stubBaseName = scalaFile.getName();
			addApplicationArgument(submitArgs, "--arg", stubBaseName);
		}

		// Add user's arguments
		if (driverArguments != null && driverArguments.length > 0) {
			for (int t = 0; t < driverArguments.length; t++) {
				addApplicationArgument(submitArgs, "--arg", driverArguments[t]);
			}
		}

		/*****************************************
		 * 3) Submit the Spark YARN Application
		 *****************************************/
		return submitYarnApplication(submitArgs);
	}

}
