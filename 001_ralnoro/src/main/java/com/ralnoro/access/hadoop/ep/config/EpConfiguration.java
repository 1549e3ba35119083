package com.ralnoro.access.hadoop.ep.config;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.utils.AdminUtil;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * EPConfiguration class in the com.ralnoro.access.hadoop.ep.config package extends
 * the AbstractConfiguration class to maintain all the configuration
 * settings specific to SAS/EP.
 *
 */
public class EpConfiguration extends AbstractConfiguration {
	private static final Logger logger = Logger.getLogger(EpConfiguration.class);
	private static EpConfiguration epConfiguration;
	
	private InputStream inputXML = null;
	private boolean isCreation;
	
	/**
	 * Constructor
	 */
	private EpConfiguration() {
	}

	/**
	 * Method to augment the master configuration and generate the EpConfiguration object.
	 * @param masterConfig The Configuration object
	 * @return EpConfiguration The generated EpConfiguration object
	 * @throws IOException 
	 */
	public static synchronized EpConfiguration augment(Configuration masterConfig) throws IOException {

		// If this is the first time for this JVM ...
		try {
			// The EP configuration is loaded once per JVM and reused for every later master
			// configuration; only the augmenting step runs on each call.
			if (epConfiguration == null) {

				// Create the SAS/EP configuration object.
				epConfiguration = new EpConfiguration();
				
				// Load the SAS/EP configuration file into the SAS/EP configuration object.
				epConfiguration.loadIntoSelfV2(masterConfig);
			}

			// Augment the SAS/EP configuration object.
			epConfiguration.augmentExistingConfiguration(masterConfig);
		}
		catch (IOException ioe) {
			// Clearing the singleton after a failed load or augment makes the next call retry the
			// load instead of reusing a half-built object.
			epConfiguration = null;
			throw ioe;
		}
		
		// Return the configuration object.
		return epConfiguration;
	}

	/**
	 * Method to create the EpConfiguration object.
	 * @param masterConfig The Configuration object
	 * @param properties the initial property values
	 * @return EpConfiguration The generated EpConfiguration object
	 */
	public static synchronized EpConfiguration create(Configuration masterConfig, String[] properties) {
		// When an instance already exists, whether from augment or an earlier create, the
		// properties and master configuration passed here are ignored.
		if (epConfiguration == null)
		{
			// Create the SAS/EP configuration object.
			epConfiguration = new EpConfiguration();
			// This flag makes augmentCLASSPATH prepend $HADOOP_CONF_DIR and makes the classpath,
			// TKPATH and LD_PRELOAD results be written back into this object as well.
			epConfiguration.isCreation = true;
	
			// Add the initial property values specified to this JVM.
			if (properties != null && properties.length > 0) {
				epConfiguration.addInitialProperties(properties);
			}
			
			// Augment the master configuration with values from the SAS/EP
			// configuration object.
			epConfiguration.augmentMasterConfiguration(masterConfig);
	
			// Adjust the Hadoop CLASSPATH.
			epConfiguration.augmentCLASSPATH(masterConfig);
			
			// Adjust the LDLIBRARYPATH.
			epConfiguration.augmentLDLIBRARY(masterConfig);
		}
		
		// Return the configuration object.
		return epConfiguration;
	}

	/**
	 * Method to add the specified SAS/EP properties to this object.
	 * @param properties The properties to add to this object.
	 */
	private void addInitialProperties(String[] properties) {
		
		StringTokenizer tokens;
		// The first two array entries are skipped; only entries from index 2 on are read as
		// name=value pairs.
		for (int i = 2; i < properties.length; i++) {
			tokens = new StringTokenizer(properties[i], "=");
			// Entries without an '=' are dropped. Everything after the '=' that follows the name
			// is kept as the value, so "a=b=c" stores "b=c".
			if (tokens.countTokens() > 1) {
				String propertyName = tokens.nextToken().trim();
				String propertyValue = tokens.nextToken("").substring(1).trim();
				this.set(propertyName, propertyValue);
			}
		}
		
		// Add a time stamp property indicating when this object was created.
		DateFormat dateFormat = new SimpleDateFormat("E MM/dd/yyyy 'at' hh:mm:ss a zzz");
		Date date = new Date();
		String timestamp = dateFormat.format(date);
		this.setStrings(InputParms.SAS_EP_CONFIG_TIMESTAMP.getConfigParm(), new String[] {timestamp});
	}

	/**
	 * Method to augment this object with the master configuration and the
	 * local additional libraries being deployed to cluster.
	 * @param masterConfig The master Configuration object.
	 * @throws IOException 
	 */
	private synchronized void augmentExistingConfiguration(Configuration masterConfig) throws IOException {
		
		// If this master config has not yet been augmented ...
		if (!masterConfig.getBoolean(InputParms.SAS_EP_CONFIG_AUGMENTED.getConfigParm(), false)) {
			
			// Augment the master configuration with the SAS/EP properties specified.
			augmentMasterConfiguration(masterConfig);
			
			// Augment the Hadoop CLASSPATH.
			augmentCLASSPATH(masterConfig);
			
			// Augment the LDLIBRARYPATH.
			augmentLDLIBRARY(masterConfig);
			
			// Set flag to indicate master config has now been augmented.
			masterConfig.setBoolean(InputParms.SAS_EP_CONFIG_AUGMENTED.getConfigParm(), true);
			
			//Explicitly disable Hadoop uber jobs which have a single mapper (to allow all SAS/EP mappers to run in parallel).
			masterConfig.setBoolean("mapreduce.job.ubertask.enable", false);
			// Clearing the uber size limits too means no leftover setting can bring a small job
			// back into a single uber task.
			masterConfig.unset("mapreduce.job.ubertask.maxmaps");
			masterConfig.unset("mapreduce.job.ubertask.maxreduces");
			
			// Get trace level.
			short traceLevel = (short)masterConfig.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 4);
			
			// If tracing enabled ...
			if (traceLevel >= 7) {
				
				// Enable Hadoop logging to debug if level 7 or higher tracing enabled.
				masterConfig.set("mapreduce.reduce.log.level", "DEBUG");
				masterConfig.set("mapreduce.map.log.level", "DEBUG");
				
				// Print the class path information.
				AdminUtil.dumpClassPath(getClassLoader());
				
				// Print all environment variables for this JVM.
				AdminUtil.dumpJVMProcessEnvironment(masterConfig);

				// Print Configuration properties for this job.
				AdminUtil.dumpHadoopConfiguration(masterConfig);
			}
		}

		// Close the input stream.
		this.close();
	}

	/**********************************************************************************
	 * READING for Hadoop File System 
	 **********************************************************************************/

	/**
	 * Method to load the configuration file specific to SAS/EP.
	 * @param masterConfig The master Configuration object
	 * @throws IOException
	 */
	private void loadIntoSelfV1(Configuration masterConfig) throws IOException {
		
		// Load sasep-site.xml file from the classpath if it exists since it takes precedence over other configuration settings.
		boolean isLoaded = UtilityFunctions.loadIntoConfigurationFromClasspath(this, "sasep-site.xml");
		
		// If the sasep-site.xml file was not loaded.
		if (!isLoaded) {
			
			// If user specified a SAS/EP configuration file ...
			String epConfigFile = masterConfig.get(InputParms.SAS_EP_CONFIG_FILE.getConfigParm(), "/sas/ep/config/ep-config.xml");
			Path configPath = new Path(epConfigFile);
			FileSystem fs = configPath.getFileSystem(masterConfig);
			if (fs.exists(configPath)) {
					
				// Open the stream to the SAS/EP configuration file in HDFS.
				inputXML = fs.open(configPath);
		
				// If input stream is null, then the file was not found.
				// Throw an exception indicating that the SAS/EP configuration file was not found in HDFS.
				if (inputXML == null) {
					throw new MapperException(MessageFormat.format(
							MapperUtil.getResourceBundle(masterConfig).getString(
									"parser.cannot.find.config.file.fmt.txt"),
									epConfigFile));
				}
		
				// Add the SAS/EP configuration file to this object
				this.addResource(inputXML);
			} else {
				String msg = MessageFormat.format(
						MapperUtil.getResourceBundle(masterConfig).getString(
								"parser.cannot.find.config.file.fmt.txt"),
								epConfigFile);
				logger.warn(msg);
			}
		}
	}

	/**
	 * Method to load the Configuration file specific to SAS/EP.
	 * @param masterConfig The master Configuration object
	 * @throws IOException
	 */
	private void loadIntoSelfV2(Configuration masterConfig) throws IOException {
		
		// If user specified a SAS/EP configuration file ...
		String userConfigFile = masterConfig.get(InputParms.SAS_EP_CONFIG_FILE.getConfigParm());
		// An explicitly configured file takes precedence over everything else, and if it is
		// missing the load fails instead of falling back.
		if (userConfigFile != null) {
			Path userConfigPath = new Path(userConfigFile);
			FileSystem fs = userConfigPath.getFileSystem(masterConfig);
			if (!fs.exists(userConfigPath)) {
				throw new IOException("User provided SAS EP configuration file " + userConfigFile + " not found.");
			}
			inputXML = fs.open(userConfigPath);
			this.addResource(inputXML);
			logger.info("SAS/EP user provided configuration file has been loaded from HDFS. [" + userConfigPath.toString() + "]");
			return;
		}

		// If the sasep-site.xml file is in the classpath ...
		URL url = UtilityFunctions.loadConfigurationFileFromClasspath("sasep-site.xml");
		// Next comes sasep-site.xml on the classpath, then /sas/ep/config/ep-config.xml, then
		// /sas/ep/config/sasep-site.xml. If none exists, the object stays empty and only warnings
		// are logged.
		if (url != null) {
			this.addResource(url);
			logger.info("SAS/EP site configuration file has been loaded. [" + url.toString() + "]");
			return;
		}
			
		// If the ep-config.xml file is not in the expected location ...
		Path configPath = new Path("/sas/ep/config/ep-config.xml");
		FileSystem fs = configPath.getFileSystem(masterConfig);
		if (!fs.exists(configPath)) {
			logger.warn("SAS/EP configuration file [" + configPath.toString() + "] was not found.");
				
			// Check this alternate location ...
			configPath = new Path("/sas/ep/config/sasep-site.xml");
			fs = configPath.getFileSystem(masterConfig);
			if (!fs.exists(configPath)) {
				logger.warn("SAS/EP configuration file [" + configPath.toString() + "] was not found.");
				return;
			}
		}
			
		// Open the stream to the SAS/EP configuration file in HDFS.
		inputXML = fs.open(configPath);
	
		// Add the SAS/EP configuration file to this object
		this.addResource(inputXML);

		logger.info("SAS/EP configuration file has been loaded from HDFS. [" + configPath.toString() + "]");
	}

	/**
	 * Method to copy every property of this SAS/EP configuration object,
	 * except mapreduce.application.classpath, into the master Configuration object.
	 * @param masterConf Configuration object that needs to be augmented.
	 */
	private void augmentMasterConfiguration(Configuration masterConf) {
		// Keys and values are trimmed before they are copied, and each one overwrites any value
		// the master already has.
		Iterator<Map.Entry<String, String>> itc = this.iterator();
		while (itc.hasNext()) {
			Map.Entry<String, String> entry = itc.next();
			String name = entry.getKey();

			// Do not copy the mapreduce.application.classpath property.
			if (!name.equals("mapreduce.application.classpath")) {
				masterConf.set(name.trim(), entry.getValue().trim());
			}
		}
	}

	/**
	 * Method to augment the master configuration with classpath
	 * @param masterConf The master configuration
	 */
	private void augmentCLASSPATH(Configuration masterConf) {
		StringBuilder buffer = new StringBuilder();
		StringBuilder classPathBuffer = new StringBuilder();
		
		// These values are read from the master, so they already include anything
		// augmentMasterConfiguration just copied into it.
		String epJavaPlaypen = masterConf.get(InputParms.SAS_EP_JAVA_PLAYPEN.getConfigParm(), null);
		String epClassPath = masterConf.get(InputParms.SAS_EP_CLASSPATH.getConfigParm(), null);

		// If this is a job creation ... 
		if (isCreation) {
			// The entries are comma-separated. For example, with playpen "/p" and classpath "/c"
			// on creation, the result is "$HADOOP_CONF_DIR,/p,/c". Without a classpath, the result
			// ends in a trailing comma.
			classPathBuffer.append("$HADOOP_CONF_DIR,");
		}
		
		// Append the JavaPlaypen path if specified by user.
		if (epJavaPlaypen != null && epJavaPlaypen.length() > 0) {
			classPathBuffer.append(epJavaPlaypen).append(",");
		}

		// Append the SAS/EP CLASSPATH specified by user.
		if (epClassPath != null && epClassPath.length() > 0) {
			classPathBuffer.append(epClassPath);
		}
		
		String[] appClassPathProps = {"mapreduce.application.classpath"};
		String propValue;
		for (int i = 0; i < appClassPathProps.length; i++) {
			propValue = masterConf.get(appClassPathProps[i], null);
			buffer.delete(0, buffer.length());
			// The EP entries come first, followed by the master's existing application classpath.
			// For example, "/p,/c" plus "x" gives "/p,/c,x".
			buffer.append(classPathBuffer.toString());
			if (propValue != null && propValue.length() > 0) {
				buffer.append(",").append(propValue);
			}
			masterConf.set(appClassPathProps[i], buffer.toString());
		}

		// Set the SAS/EP classpath property in the master config to the combined classpath.
		masterConf.set(InputParms.SAS_EP_CLASSPATH.getConfigParm(), classPathBuffer.toString());
		
		// If this is a job creation ...
		if (isCreation) {
			this.set(InputParms.SAS_EP_CLASSPATH.getConfigParm(), classPathBuffer.toString());
		}
	}

	/**
	 * Method to augment the master configuration with LDLIBRARYPATH.
	 * @param masterConfig The master configuration
	 */
	private void augmentLDLIBRARY(Configuration masterConfig) {
		StringBuilder buffer = new StringBuilder();
		StringBuilder ldLibraryBuffer = new StringBuilder();

		String epTKPath = masterConfig.get(InputParms.SAS_EP_TKPATH.getConfigParm(), null);
		String epTKPlaypen = masterConfig.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), null);

		// Append passed TK playpen if specified.
		if (epTKPlaypen != null && epTKPlaypen.length() > 0) {
			// Library paths are joined with ':'. For example, playpen "/tp" and TK path "/tk" give
			// "/tp:/tk".
			ldLibraryBuffer.append(epTKPlaypen).append(":");
		}

		// Append passed TK path if specified.
		if (epTKPath != null && epTKPath.length() > 0) {
			ldLibraryBuffer.append(epTKPath);
		}

		// Set the SAS/EP TKPATH to the new path string in the sasep master config object.
		masterConfig.set(InputParms.SAS_EP_TKPATH.getConfigParm(), ldLibraryBuffer.toString());

		// If this is a job creation ...
		if (isCreation) {
			this.set(InputParms.SAS_EP_TKPATH.getConfigParm(), ldLibraryBuffer.toString());
		}

		// Get the SAS/EP home path.
		String epHome = this.get(InputParms.SAS_EP_HOME.getConfigParm(), "NOTFOUND");

		// Get the LD Preload path.
		String epLDPreloadPath = this.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), "NOTFOUND");

		// Set the LD Preload path to the LD preload path in the master ep config object.
		masterConfig.set(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), epLDPreloadPath);

		// If this is a job creation ...
		if (isCreation) {
			this.set(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), epLDPreloadPath);
		}

		String mergedLDLIBPATH;
		// Both the task and application-master environments are rewritten in full. Any entries
		// other than LD_LIBRARY_PATH in the existing value are dropped.
		String[] mapredAdminUserEnv = {"mapreduce.admin.user.env", "yarn.app.mapreduce.am.env"};
		String propValue;		
		for (int i = 0; i < mapredAdminUserEnv.length; i++) {
			mergedLDLIBPATH = null;
			
			propValue = masterConfig.get(mapredAdminUserEnv[i], null);
			if (propValue != null) {
				mergedLDLIBPATH = mergeLDLIBRARYPATH(propValue);
			}
			buffer.delete(0, buffer.length());
			// For example, with home "/h", preload "/l.so", EP path "/tp:/tk" and existing
			// "LD_LIBRARY_PATH=/x", the result is
			// "SAS_EP_HOME=/h,LD_PRELOAD=/l.so,LD_LIBRARY_PATH=/tp:/tk:/x".
			buffer.append("SAS_EP_HOME=").append(epHome);
			buffer.append(",");
			buffer.append("LD_PRELOAD=").append(epLDPreloadPath);
			buffer.append(",");
			buffer.append("LD_LIBRARY_PATH=").append(ldLibraryBuffer.toString());
			if (mergedLDLIBPATH != null && mergedLDLIBPATH.length() > 0) {
				buffer.append(":").append(mergedLDLIBPATH);
			}
			masterConfig.set(mapredAdminUserEnv[i], buffer.toString());
		}
	}

	/**
	 * Method to merge the LDlibrary from the mapred-site.xml file for our
	 * internal LDLibrarypath. It just pulls out the LD_LIBARY information from the variable
	 * @param variable Variable to parse
	 * @return string String representing the merged library path
	 */
	private String mergeLDLIBRARYPATH(String variable) {
		StringBuilder buffer = new StringBuilder();
		String name, value;
		
		// Entries are split on ',' and then on '='. Only entries that contain exactly one '=' and
		// are named LD_LIBRARY_PATH count, and when several match they are joined with ':'.
		StringTokenizer variables = new StringTokenizer(variable, ",");
		while (variables.hasMoreTokens()) {
			StringTokenizer nameValuePair = new StringTokenizer(variables.nextToken(), "=");
			
			// If this is a name value pair ...
			if (nameValuePair.countTokens() == 2) {
				name = nameValuePair.nextToken();
				value = nameValuePair.nextToken();
				
				if (name.equals("LD_LIBRARY_PATH")) {
					if (buffer.length() > 0)
						buffer.append(":");
					buffer.append(value);
				}
			}
		}

		if (buffer.length() > 0)
			return buffer.toString();

		// Null, not an empty string, signals that no LD_LIBRARY_PATH entry was found.
		return null;
	}

	/**
	 * Method to close the input stream to the SAS/EP configuration file.
	 * @throws IOException
	 */
	private void close() throws IOException {
		if (inputXML != null) {
			inputXML.close();
		}
	}

	/**
	 * Getter for SAS Home path.
	 * @return String representing path to the SAS Home directory
	 */
	public String getEPHome() {
		return this.get(InputParms.SAS_EP_HOME.getConfigParm());
	}

	/**
	 * Getter for tkpath. A string that provides path to
	 * location of shared libraries referenced by ep][.so
	 * @return String representing path to location of shared libraries referenced by ep][.so
	 */
	public String getTKPath() {
		return this.get(InputParms.SAS_EP_TKPATH.getConfigParm());
	}

	/**
	 * Getter for the TK playpen.
	 * @return String representing path to location of the TK playpen
	 */
	public String getTKPlaypen() {
		return this.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm());
	}

	/**
	 * Getter for ld.preload.
	 * @return String
	 */
	public String getLDPreload() {
		return this.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm());
	}

	/**
	 * Getter for SAS/EP classpath.
	 * @return String The EP classpath.
	 */
	public String getEPClassPath() {
		return this.get(InputParms.SAS_EP_CLASSPATH.getConfigParm());
	}

	/**
	 * Method to set all java System properties required to execute the Mapper tasks correctly. 
	 * @param config A Configuration object that contains all SAS system properties.
	 * @throws IOException
	 */
	public static void setSystemProperties(Configuration config) throws IOException {
		if (config == null) {
			throw new IOException("Job Configuration cannot be NULL.");
		}
		long maxMemory = 0;

		// Set the session encoding system properties so it can be accessed by the SAS/EP tracker code
		System.setProperty(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), 
				           config.get(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), "0"));

		// Set the User locale properties so it can be accessed by the SAS/EP tracker code
		System.setProperty(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), 
		                   config.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), 
		                   Locale.getDefault().getLanguage()));
		System.setProperty(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), 
                		   config.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), 
                		   Locale.getDefault().getCountry()));
		
		// Set the TKPATH system property so it can be accessed by the SAS/EP tracker code
		StringBuilder buffer = new StringBuilder();
		String playpenPath = config.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
		String tkPath = config.get(InputParms.SAS_EP_TKPATH.getConfigParm(), "");
		if (playpenPath != null && playpenPath.length() > 0) {
			buffer.append(playpenPath);
		}
		// A separator is added only when both parts are present, so a single part never gains a
		// leading or trailing separator.
		if (buffer.length() > 0 && tkPath != null && tkPath.length() > 0) {
			buffer.append(OSInformation.getPathSeparator());
		}
		if (tkPath != null && tkPath.length() > 0) {
			buffer.append(tkPath);
		}
		System.setProperty(InputParms.SAS_EP_TKPATH.getConfigParm(), buffer.toString());

		// Set the debug system property.
		boolean isDebug = config.getBoolean(InputParms.SAS_EP_DEBUG.getConfigParm(), false);
		System.setProperty(InputParms.SAS_EP_DEBUG.getConfigParm(), Boolean.toString(isDebug));
		
		// If debug turned on ...
		if (isDebug) {
			
			// Get the number of debuggable map tasks.
			int debuggableTasks = config.getInt(InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm(), 1);
			System.setProperty(InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm(), 
					           Integer.toString(debuggableTasks));
			if (debuggableTasks > 0) {
			
				// Get the CPR path.
				String cprPath = config.get(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm(), "");
				
				// Get the display host setting for CPR.
				String display = config.get(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm(), null);
				
				// Get the CPR_HOME value to use.
				String cprHome = config.get(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm(), null);
				
				// Set the CPR environment system property.
				System.setProperty(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm(), cprPath);
				// If the display or CPR home setting is missing, the value here is null.
				// System.setProperty rejects a null value with a NullPointerException.
				if (display != null) {
					System.setProperty(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm(), display);
				}
				if (cprHome != null) {
					System.setProperty(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm(), cprHome);
				}
			}
		}
		
		// double check the memory used by each mapper
		String mapRedFramework =  config.get("mapreduce.framework.name", null);
		// The limit applies only when a non-YARN framework is named explicitly. When the framework
		// is unset or YARN, 0 is published. A configured 0 on other frameworks becomes
		// Integer.MAX_VALUE.
		if ((mapRedFramework != null) && !mapRedFramework.equalsIgnoreCase("YARN"))
		{
			maxMemory = config.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), Integer.MAX_VALUE);
			if (maxMemory == 0)
			{
				maxMemory=Integer.MAX_VALUE;
			}
		}
		System.setProperty(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), Long.toString(maxMemory));		
	}
}
