/*
 * Submits a Spark application to YARN in cluster mode through Spark's YARN Client, waits until it
 * is running, and later polls it until it ends. Callers set fields through the setters, call
 * submit(), and then call waitForCompletion(). submit() creates a local temp folder, finds the
 * local jar, builds the client arguments, and builds a SparkConf from Spark defaults, the sasep
 * configuration, user properties and Hive LLAP settings. It adds Hive delegation tokens when
 * needed, submits, and blocks until the application is RUNNING. waitForCompletion() polls until a
 * terminal state, then deletes the temp folder and removes spark.* system properties. All
 * instances in the JVM share the static temp folder and its remembered subfolder list.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.HiveHelper;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.HadoopConfigCache;

import java.io.File;
import java.io.IOException;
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
import org.apache.hadoop.hive.metastore.security.DelegationTokenIdentifier;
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

import org.apache.hive.jdbc.HiveConnection;

/**
 * It is responsible to submit a SAS/EP application to YARN, monitoring its startup process, and 
 * monitoring its execution, and determining its exit or termination code.  
 */
public class Launcher2Yarn {


   private static final Logger logger = Logger.getLogger(Launcher2Yarn.class);
   /**
    * Computed once per JVM when the class loads and shared by every instance. It becomes
    * spark.local.dir and is where a jar from a network path is copied.
    */
   private static final String tempFolder;
   /**
    * Holds the subfolders found just before the temp folder was last deleted, so the next
    * submission can recreate them. It is null until the first cleanup.
    */
   private static List<File>   tempSubFolders;

   static {
      String uuid = UUID.randomUUID().toString();
      String javaTempFolder = OSInformation.getJavaTempDir();
      // With a Java temp dir of /tmp and separator /, this gives /tmp/sparkep- followed by the
      // random UUID, so separate JVMs do not share a folder.
      tempFolder = javaTempFolder + OSInformation.getFileSeparator() + "sparkep-" + uuid;
   }


   /**
    * Lower-cased once so that the startsWith("windows") check in getSASEPJarFileName matches
    * whatever case the OS reports.
    */
   private static final String osName = OSInformation.getOsName().toLowerCase();

   /**
    * At 10 or higher, every SparkConf entry is logged before submission.
    */
   private int                 traceLevel;
   /**
    * Taken from the application report right after submission. submit() returns it, and the
    * startup failure message includes it.
    */
   private String              trackingURL;
   private ApplicationId       appID;
   /**
    * Created on each submission. Both monitor loops poll through it, so submit() must succeed
    * before waitForCompletion() can monitor anything.
    */
   private Client              client;
   private String              hostName            = "localhost";
   /**
    * Passed to the driver as a string argument, so the default -1 is sent as "-1" when no port was
    * set.
    */
   private int                 portNumber          = -1;
   private String              internalHostName    = "localhost";
   /**
    * The internal host and port are passed to the driver only when this is above 0, so the default
    * -1 leaves both out.
    */
   private int                 internalPortNumber  = -1;
   /**
    * Added as a driver argument only when non-null.
    */
   private String              sessionKey;
   private String              driverClassName     = MainDriver.class.getName();
   private Configuration       hadoopConf;
   private String              applicationName;
   /**
    * Copied into the SparkConf, then cleared, set to null, and its keys removed from system
    * properties by cleanUpSystemProperties. It must be set again before another submission.
    */
   private Properties          customProperties; 
   private String              customJar;
   /**
    * When non-empty, the file is shipped through spark.yarn.dist.files and only its base name is
    * passed to the driver.
    */
   private String              stubScalaCodeFileName;
   private String[]            driverArguments;
   /**
    * Fixed at construction from hadoopConf. It controls the LLAP Spark settings and whether Hive
    * delegation tokens are fetched on secure clusters.
    */
   private final boolean       isHiveLLAP; 
   /**
    * On a secure cluster this turns off Spark's Hadoop filesystem token fetching. It is also
    * passed to HiveHelper.
    */
   private boolean             isFromMapReduce;
   private String              yarnApplicationID; 
   private String              yarnQueueName;
   /**
    * When true, neither the java playpen paths nor the default sasep jar entries are added to the
    * driver or executor class paths.
    */
   private boolean             isSASAccess; 

   /**
    * Set true only after a successful submit() and false at the end of waitForCompletion(). It is
    * volatile so other threads see the change.
    */
   private volatile boolean    isRunning; 
   /**
    * Defaults to true, so waitForCompletion() called before any submission returns true.
    */
   private volatile boolean    isSuccessful        = true;


/**
 * Uses the cached Hadoop configuration, or creates one loaded with hive-site.xml from the classpath.
 */
   public Launcher2Yarn() {
      hadoopConf = HadoopConfigCache.getHadoopConf();
      // The cache may hold no configuration. In that case a fresh one is built and hive-site.xml
      // is loaded into it from the classpath, so the LLAP check below still has Hive settings.
      if (hadoopConf == null) {
         hadoopConf = new Configuration();
         UtilityFunctions.loadIntoConfigurationFromClasspath(hadoopConf, "hive-site.xml");
      }
      isHiveLLAP = UtilityFunctions.isHiveLLAP(hadoopConf); 
   }

/**
 * It constructor takes specified Hadoop configuration.
 * @param conf Specified Hadoop configuration
 */
   public Launcher2Yarn(Configuration conf) {
      // The given configuration is used as is, with no hive-site.xml loading. The LLAP check
      // depends entirely on what the caller put in it.
      hadoopConf = conf;
      isHiveLLAP = UtilityFunctions.isHiveLLAP(hadoopConf); 
   }

   public boolean isSASAccess() {
      return isSASAccess;
   }


   public void setSASAccess(boolean isSASAccess) {
      this.isSASAccess = isSASAccess;
   }


   public String getYarnApplicationID() {
      return yarnApplicationID;
   }


   public String getYarnQueueName() {
      return yarnQueueName;
   }

   public boolean isFromMapReduce() {
      return isFromMapReduce;
   }

   public void setFromMapReduce(boolean isFromMapReduce) {
      this.isFromMapReduce = isFromMapReduce;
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

   public String getInternalHostName() {
      return internalHostName;
   }

   public void setInternalHostName(String hostName) {
      this.internalHostName = hostName;
   }

   public int getInternalPortNumber() {
      return internalPortNumber;
   }

   public void setInternalPortNumber(int port) {
      this.internalPortNumber = port;
   }

   public String getSessionKey() {
      return sessionKey;
   }

   public void setSessionKey(String sessionKey) {
      this.sessionKey = sessionKey;
   }


   public String getDriverClassName() {
      return driverClassName;
   }

   public void setDriverClassName(String driverClassname) {
      this.driverClassName = driverClassname;
   }

   public Properties getCustomProperties() {
      return customProperties;
   }

   public void setCustomProperties(Properties props) {
      this.customProperties = props;
      // props must not be null because getProperty is called on it at once. A missing customJars
      // key leaves customJar null, so no extra jars are shipped.
      this.customJar = customProperties.getProperty("customJars");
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
      return trackingURL;
   }


   public int getTraceLevel() {
      return traceLevel;
   }

   public void setTraceLevel(int traceLevel) {
      this.traceLevel = traceLevel;
   }


   private void handleSparkTemporaryLocalFolderBeforeSubmission() {
      File tempFolderFile = new File(tempFolder);
      // mkdir creates only the last path element and returns false when the folder already exists.
      // Neither case stops submission; only a successful create is logged.
      boolean isCreated = tempFolderFile.mkdir();
      if (isCreated)
         logger.info("Created " + tempFolderFile.toString());
      // Recreates each subfolder recorded at the previous cleanup. Each mkdir result is logged but
      // not acted on.
      if (tempSubFolders != null && tempSubFolders.size() > 0) {
         for (File subFolder : tempSubFolders) {
            boolean isOk = subFolder.mkdir();
            logger.info("Making sub folder: " + subFolder.toString() + "[" + isOk + "]");
         }
      }
   }


   private void handleSparkTemporaryLocalFolderAfterSubmission() {
      File tempFolderFile = new File(tempFolder);
      // The subfolder list must be captured before deletion; afterwards there is nothing left to
      // list.
      tempSubFolders = UtilityFunctions.getSubFoldersUnderFolder(tempFolderFile, false);
      UtilityFunctions.deleteRecursively(tempFolderFile);
   }


   /**
    * A null value adds only the key. For example, key --arg with value 8080 adds two elements,
    * while key --flag with null adds one.
    */
   void addApplicationArgument(Vector<String> submitArgs, String key, String value) {
      submitArgs.add(key);
      if (value != null)
         submitArgs.add(value);
   }


   /**
    * Copies every user property into the SparkConf, trimming keys and values, and overrides
    * anything set earlier for the same key. Keys and values are cast to String, so a non-String
    * entry throws ClassCastException.
    */
   private void addUserProvidedConfigurationProperties(SparkConf sparkConf) {

      if (customProperties != null && customProperties.size() > 0) {
         Iterator<Map.Entry<Object, Object>> set = customProperties.entrySet().iterator();
         while (set.hasNext()) {
            Map.Entry<Object, Object> pair = set.next();
            String name = (String)pair.getKey();
            String value = (String)pair.getValue();
            sparkConf.set(name.trim(), value.trim());
         }
      }

   }


   private String getSASEPJarFileName() throws IOException {
      // Resolves the jar that holds this class. That path is what submit() passes to the client
      // with --jar.
      String localSASEPJAR = SparkUtils.getJARPathForClass(this.getClass());
      logger.info("Local SAS/EP JAR file: " + localSASEPJAR);
      if (osName.startsWith("windows")) {
         assert localSASEPJAR != null;
         // On Windows the path is switched to backslashes so the UNC check below can recognise a
         // path starting with two backslashes.
         localSASEPJAR = localSASEPJAR.replace("/", "\\");
         // if running from Network drive, we need to copy the full sasep.jar file to a local folder 
         if (localSASEPJAR.startsWith("\\\\")) {
            // The copy goes into tempFolder, which is why submit() creates that folder before it
            // calls this method.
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
    * Adds user provided custom jar files to spark.jars so they are shipped to the cluster.
    */
   private void addCustomJARFilesToDistributedCache(Properties systemProperties, SparkConf sparkConf) throws IOException {

      // The comma-separated jar list is appended to spark.jars from the Spark defaults. For
      // example, a default of a.jar plus b.jar,c.jar gives a.jar,b.jar,c.jar. Because the base
      // value comes from systemProperties, a spark.jars set through custom properties is replaced
      // here.
      if (customJar != null && customJar.length() > 0) {
         String listOfJarFiles = UtilityFunctions.getFilePathAsStringSeparatedByComma(customJar);
         String distJars =  systemProperties.getProperty("spark.jars");
         if (distJars != null) 
            sparkConf.set("spark.jars", distJars + "," + listOfJarFiles);
         else 
            sparkConf.set("spark.jars",  listOfJarFiles);
      }
   }


   /**
    * It extracts LLAP related information from hive-site.xml and set appropriate Spark properties. 
    *  
    * @param sparkConf
    */
   private void setHiveLlapPropertiesInSparkConf(SparkConf sparkConf)  {

      // All four values come from hadoopConf, which means hive-site.xml when the no-argument
      // constructor loaded it. A null value leaves its Spark key unset.
      String llapDaemonService = hadoopConf.get("hive.llap.daemon.service.hosts");
      String hiveServer2URL     = hadoopConf.get("llap.if.hs2.connection");
      String zookeeperQuorum    = hadoopConf.get("hive.zookeeper.quorum");
      String hiveMetastoreURI   = hadoopConf.get("hive.metastore.uris");

      /**
       * Each property is only set when the user has not defined it already.
       */
      if (sparkConf.get("spark.sql.hive.hiveserver2.jdbc.url", null) == null && hiveServer2URL != null) {
         sparkConf.set("spark.sql.hive.hiveserver2.jdbc.url",  hiveServer2URL);
         logger.info("LLAP : JDBC URL: " + hiveServer2URL);
      }

      if (sparkConf.get("spark.datasource.hive.warehouse.metastoreUri", null) == null && hiveMetastoreURI != null) {
         sparkConf.set("spark.datasource.hive.warehouse.metastoreUri", hiveMetastoreURI);
         logger.info("LLAP : Hive MetaStore URI: " + hiveMetastoreURI);
      }

      if (sparkConf.get("spark.hadoop.hive.llap.daemon.service.hosts", null) == null && llapDaemonService != null) {
         sparkConf.set("spark.hadoop.hive.llap.daemon.service.hosts", llapDaemonService);
         logger.info("LLAP : Daemon Service: " + llapDaemonService);
      }

      if (sparkConf.get("spark.hadoop.hive.zookeeper.quorum", null) == null && zookeeperQuorum != null) {
         sparkConf.set("spark.hadoop.hive.zookeeper.quorum", zookeeperQuorum);         
         logger.info("LLAP : Zookeeper Quorum: " + zookeeperQuorum);
      }

      // default staging dir when the user has not set one 
      if (sparkConf.get("spark.datasource.hive.warehouse.load.staging.dir", null) == null) {
         // Always filled when absent, even if hive-site.xml has no LLAP settings at all.
         sparkConf.set("spark.datasource.hive.warehouse.load.staging.dir",  "/tmp");         
         logger.info("LLAP : Hive staging dir: /tmp");
      }

      // On a Kerberos cluster the HiveServer2 principal is copied from the Hadoop configuration
      // and credential fetching is turned on, each only if the user has not set it.
      if (UserGroupInformation.isSecurityEnabled()) {
         if (sparkConf.get("spark.sql.hive.hiveserver2.jdbc.url.principal", null) == null) {
            String hivePrincipal = hadoopConf.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());
            sparkConf.set("spark.sql.hive.hiveserver2.jdbc.url.principal", hivePrincipal);
            logger.info("LLAP : Hive principal: " + hivePrincipal);
         }      
         if (sparkConf.get("spark.security.credentials.hiveserver2.enabled", null) == null) {
            sparkConf.set("spark.security.credentials.hiveserver2.enabled", "true");
            logger.info("LLAP : Hive security: enabled");
         }      
      } else {
         // Without security this is forced to false, overwriting any value the user supplied.
         sparkConf.set("spark.security.credentials.hiveserver2.enabled", "false");
         logger.info("LLAP : Hive security: disabled");
      }
   }


   /**
    * Joins with a colon and ignores null or empty values. For example, an empty buffer plus /a
    * gives /a, and then adding /b gives /a:/b.
    */
   private void appendPathToStringBuilder(StringBuilder buffer, String value) {
      if (value != null && value.length() > 0) {
         if (buffer.length() > 0) 
            buffer.append(":");
         buffer.append(value);
      }
   }


   private void appendMultiplePathsToStringBuilder(StringBuilder buffer, String value) {
      if (value != null && value.length() > 0) {
         // Splits on colon, semicolon, comma or space and drops empty pieces. For example, /x;/y,
         // /z splits into /x, /y, an empty piece and /z, and appends as /x:/y:/z.
         String[] elementsArray = value.split("[:;, ]");
         for (int i = 0; i < elementsArray.length; i++) {
            if (elementsArray[i].length() > 0) 
               appendPathToStringBuilder(buffer, elementsArray[i]);            
         }
      }
   }


   /**
    * Turns the sasep configuration into -D JVM options and path entries by mutating the builders
    * the caller passes in. It runs before the caller adds the Hadoop and YARN config dirs, so
    * these entries come first on each path.
    */
   private void setSASEPSpecificProperties(Configuration sasepConfig,  SparkConf sparkConf, 
         StringBuilder jvmCommonOptions,  
         StringBuilder driverExtraClassPath, StringBuilder driverExtraLibraryPath,
         StringBuilder executorExtraClassPath, StringBuilder executorExtraLibraryPath) {
      StringBuilder tkPathBuffer = new StringBuilder();
      String ldPreload =         sasepConfig.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), null); 
      String sasepHome =         sasepConfig.get(InputParms.SAS_EP_HOME.getConfigParm(), null);    
      String playpenPath =       sasepConfig.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
      String javaPlaypenPath =   sasepConfig.get(InputParms.SAS_EP_JAVA_PLAYPEN.getConfigParm(), ""); 
      String tkPath =            sasepConfig.get(InputParms.SAS_EP_TKPATH.getConfigParm(), ""); 
      long maxMemory =           sasepConfig.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), 0l);
      boolean isDebug =          sasepConfig.getBoolean(InputParms.SAS_EP_DEBUG.getConfigParm(), false);
      if (isDebug) {
         // The debug options are emitted only when debug is on and the task count, which defaults
         // to 1, is above 0.
         int debuggableTasks =   sasepConfig.getInt(InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm(), 1);
         if (debuggableTasks > 0) {
            String cprPath =     sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm(), "");
            String display =     sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm(), null);
            String cprHome =     sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm(), null);
            jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_DEBUG.getConfigParm()).append("=").append(isDebug);
            jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm()).append("=").append(debuggableTasks);
            jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm()).append("=").append(cprPath);
            // A missing display or home setting is appended as the text "null", because
            // StringBuilder appends a null String that way.
            jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm()).append("=").append(display);
            jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm()).append("=").append(cprHome);
         }
      }
      // When no encoding is configured, the string "20" is passed.
      jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm())
         .append("=").append(sasepConfig.get(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), Integer.toString(20)));
      jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm())
      .append("=").append(sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale.getDefault().getLanguage()));
      jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm())
      .append("=").append(sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale.getDefault().getCountry()));

      appendPathToStringBuilder(tkPathBuffer, playpenPath);
      appendPathToStringBuilder(tkPathBuffer, tkPath);
      // Playpen path first, then the configured tkpath. For example, /p and /t give /p:/t, and two
      // empty values give an empty string.
      tkPath = tkPathBuffer.toString();

      jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_TKPATH.getConfigParm()).append("=").append(tkPath);

      // A value of 0, the default, means no limit is passed at all.
      if (maxMemory != 0l) {
         jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_MAX_MEMORY.getConfigParm()).append("=").append(maxMemory);
      } 

      String sasepConfigFolder = sasepHome + "/conf"; 
      // The conf folder and the tkPath go on both the driver and the executor paths. The tkPath
      // also serves as the native library path.
      appendPathToStringBuilder(driverExtraClassPath, sasepConfigFolder);
      appendPathToStringBuilder(driverExtraLibraryPath, tkPath);
      appendPathToStringBuilder(executorExtraClassPath, sasepConfigFolder);
      appendPathToStringBuilder(executorExtraLibraryPath, tkPath);

      if ( ! isSASAccess) {
         if (javaPlaypenPath != null && javaPlaypenPath.length() > 0) {
            appendMultiplePathsToStringBuilder(driverExtraClassPath, javaPlaypenPath);
            appendMultiplePathsToStringBuilder(executorExtraClassPath, javaPlaypenPath);
         } else  {
            String sasepJarFile = new StringBuilder().append(sasepHome).append("/jars/").append("sasep.jar").toString();  
            appendPathToStringBuilder(driverExtraClassPath, sasepJarFile);
            appendPathToStringBuilder(executorExtraClassPath, sasepJarFile);
            String sasepJarFolder = sasepHome + "/jars/*";
            appendPathToStringBuilder(driverExtraClassPath, sasepJarFolder);
            appendPathToStringBuilder(executorExtraClassPath, sasepJarFolder);
         }
      }

      // Executors and the YARN application master get the same environment. TKPATH and
      // LD_LIBRARY_PATH are set even when tkPath is empty, while LD_PRELOAD and SAS_EP_HOME are
      // set only when configured.
      if (ldPreload != null)
         sparkConf.set("spark.executorEnv.LD_PRELOAD", ldPreload);  //$NON-NLS-1$
      sparkConf.set("spark.executorEnv.TKPATH", tkPath);  //$NON-NLS-1$
      sparkConf.set("spark.executorEnv.LD_LIBRARY_PATH", tkPath);  //$NON-NLS-1$
      if (sasepHome != null)
         sparkConf.set("spark.executorEnv.SAS_EP_HOME", sasepHome);  //$NON-NLS-1$

      if (ldPreload != null)
         sparkConf.set("spark.yarn.appMasterEnv.LD_PRELOAD", ldPreload);  //$NON-NLS-1$
      sparkConf.set("spark.yarn.appMasterEnv.TKPATH", tkPath);  //$NON-NLS-1$
      sparkConf.set("spark.yarn.appMasterEnv.LD_LIBRARY_PATH", tkPath);  //$NON-NLS-1$
      if (sasepHome != null)
         sparkConf.set("spark.yarn.appMasterEnv.SAS_EP_HOME", sasepHome);  //$NON-NLS-1$

   }


   /**
    * Builds the full submission config in order: Spark defaults, sasep entries, environment config
    * dirs and default paths, then fixed cluster settings, user properties, distributed files and
    * jars, and finally LLAP and token settings. Steps that check for an existing value see
    * everything set before them.
    */
   private SparkConf createAndPopulateSparkConfiguration() throws IOException  {

      // The Spark defaults are placed in system properties so that new SparkConf(true) loads every
      // spark.* entry. cleanUpSystemProperties removes them again after the run or a failed
      // submission.
      Properties systemProperties = SparkUtils.loadSparkConfIntoSystemProperties();
      SparkConf sparkConf = new SparkConf(true);

      StringBuilder jvmCommonOptions     = new StringBuilder();
      StringBuilder driverExtraJVMOptions   = new StringBuilder();
      StringBuilder executorExtraJVMOptions = new StringBuilder();
      StringBuilder yarnExtraJVMOptions = new StringBuilder();

      StringBuilder driverExtraClassPath = new StringBuilder();
      StringBuilder driverExtraLibraryPath = new StringBuilder();
      StringBuilder executorExtraClassPath = new StringBuilder();
      StringBuilder executorExtraLibraryPath = new StringBuilder();

      String javaHome =  System.getenv("JAVA_HOME");
      // A missing JAVA_HOME is only logged and does not stop submission.
      if ((javaHome == null) || (javaHome.length() == 0)) 
         logger.warn("Environment variable JAVA_HOME is not set.");

      String hadoopConfigDir = System.getenv("HADOOP_CONF_DIR"); 
      String yarnConfigDir = System.getenv("YARN_CONF_DIR"); 

      // These defaults are read up front so they can be appended after the generated entries.
      // Calling set with the generated value alone would drop them.
      String sparkConfDriverExtraJavaOptions   =  systemProperties.getProperty("spark.driver.extraJavaOptions");
      String sparkConfDriverExtraLibPath =  systemProperties.getProperty("spark.driver.extraLibraryPath");
      String sparkConfDriverExtraClassPath =  systemProperties.getProperty("spark.driver.extraClassPath");
      String sparkConfExecutorExtraJavaOptions =  systemProperties.getProperty("spark.executor.extraJavaOptions");
      String sparkConfExecutorExtraClassPath =  systemProperties.getProperty("spark.executor.extraClassPath");
      String sparkConfExecutorExtraLibPath =  systemProperties.getProperty("spark.executor.extraLibraryPath");
      String sparkConfYarnExtraJavaOptions =  systemProperties.getProperty("spark.yarn.am.extraJavaOptions");

      // Load Spark EP parameters from sasep-site.xml if it is present. 
      Configuration sasepConfig = SparkUtils.loadSASEPSite(hadoopConf);
      if ( sasepConfig !=  null) 
         setSASEPSpecificProperties(sasepConfig, sparkConf, jvmCommonOptions, driverExtraClassPath, driverExtraLibraryPath, executorExtraClassPath, executorExtraLibraryPath);

      // The final driver class path order is sasep entries, HADOOP_CONF_DIR, YARN_CONF_DIR, then
      // the default extraClassPath. An unset environment variable is skipped.
      appendPathToStringBuilder(driverExtraClassPath, hadoopConfigDir); 
      appendPathToStringBuilder(driverExtraClassPath, yarnConfigDir);
      appendPathToStringBuilder(driverExtraClassPath, sparkConfDriverExtraClassPath);
      appendPathToStringBuilder(driverExtraLibraryPath, sparkConfDriverExtraLibPath);

      driverExtraJVMOptions.append(jvmCommonOptions);
      driverExtraJVMOptions.append(" -Djava.library.path=").append(driverExtraLibraryPath.toString());
      if ( sparkConfDriverExtraJavaOptions != null) {
         driverExtraJVMOptions.append(" ").append(sparkConfDriverExtraJavaOptions);
      }

      yarnExtraJVMOptions.append(jvmCommonOptions);
      // The application master reuses the driver library path, because in cluster mode the driver
      // runs inside the application master container.
      yarnExtraJVMOptions.append(" -Djava.library.path=").append(driverExtraLibraryPath.toString());
      if ( sparkConfYarnExtraJavaOptions != null) {
         yarnExtraJVMOptions.append(" ").append(sparkConfYarnExtraJavaOptions);
      }

      appendPathToStringBuilder(executorExtraClassPath, sparkConfExecutorExtraClassPath);
      appendPathToStringBuilder(executorExtraLibraryPath, sparkConfExecutorExtraLibPath);

      executorExtraJVMOptions.append(jvmCommonOptions);
      executorExtraJVMOptions.append(" -Djava.library.path=").append(executorExtraLibraryPath.toString());
      if ( sparkConfExecutorExtraJavaOptions != null) {
         executorExtraJVMOptions.append(" ").append(sparkConfExecutorExtraJavaOptions);
      }

      // Each set overwrites the value loaded from the defaults with the merged string built above.
      sparkConf.set("spark.driver.extraJavaOptions", driverExtraJVMOptions.toString());   //$NON-NLS-1$
      sparkConf.set("spark.yarn.am.extraJavaOptions", yarnExtraJVMOptions.toString());   //$NON-NLS-1$
      sparkConf.set("spark.driver.extraClassPath", driverExtraClassPath.toString());   //$NON-NLS-1$
      sparkConf.set("spark.driver.extraLibraryPath", driverExtraLibraryPath.toString()); //$NON-NLS-1$
      sparkConf.set("spark.executor.extraJavaOptions", executorExtraJVMOptions.toString());  //$NON-NLS-1$
      sparkConf.set("spark.executor.extraClassPath", executorExtraClassPath.toString()); //$NON-NLS-1$
      sparkConf.set("spark.executor.extraLibraryPath", executorExtraLibraryPath.toString()); //$NON-NLS-1$

      // One attempt, no speculation, and a limit of one executor failure make any failure end the
      // application instead of retrying it.
      sparkConf.set("spark.speculation", "false"); //$NON-NLS-1$
      sparkConf.set("spark.yarn.max.executor.failures",  "1");  //$NON-NLS-1$
      // Spark's local scratch files go under tempFolder, so deleting that folder after the run
      // also removes them.
      sparkConf.set("spark.local.dir", tempFolder); //$NON-NLS-1$
      sparkConf.set("spark.yarn.maxAppAttempts", "1"); //$NON-NLS-1$

      sparkConf.set("spark.app.name", applicationName); //$NON-NLS-1$
      sparkConf.set("spark.master", "yarn"); //$NON-NLS-1$
      sparkConf.set("spark.submit.deployMode", "cluster"); //$NON-NLS-1$

      sparkConf.set("SPARK_YARN_MODE",  "true");  //$NON-NLS-1$

      String hdpVersion = hadoopConf.get(InputParms.SAS_EP_HDP_VERSION.getConfigParm(), null);
      if (hdpVersion != null) 
         sparkConf.set(InputParms.SAS_EP_HDP_VERSION_SPARK.getConfigParm(), hdpVersion);

      // Applied after the fixed settings, so a user property can override master, deploy mode and
      // the other values set above.
      addUserProvidedConfigurationProperties(sparkConf);

      if ( stubScalaCodeFileName != null && stubScalaCodeFileName.length() > 0) {
         String distFiles =  systemProperties.getProperty("spark.yarn.dist.files");  //$NON-NLS-1$
         // Appends the stub file with a file: prefix to any default list. For example, a default
         // of a.txt and stub /s/x.scala give a.txt,file:/s/x.scala.
         if (distFiles != null)
            sparkConf.set("spark.yarn.dist.files", distFiles + ",file:" + stubScalaCodeFileName); //$NON-NLS-1$
         else       
            sparkConf.set("spark.yarn.dist.files", "file:" + stubScalaCodeFileName); //$NON-NLS-1$
      } 

      addCustomJARFilesToDistributedCache(systemProperties, sparkConf);
      // Runs after the user properties, and because it only fills keys that are still absent, user
      // LLAP values are kept.
      if (isHiveLLAP) 
         setHiveLlapPropertiesInSparkConf(sparkConf);

      // Only for MapReduce callers on secure clusters: Spark's own Hadoop filesystem token
      // fetching is turned off.
      if (isFromMapReduce && UserGroupInformation.isSecurityEnabled()) {
         sparkConf.set("spark.yarn.security.tokens.hadoopfs.enabled", "false");   //$NON-NLS-1$
         sparkConf.set("spark.yarn.security.credentials.hadoopfs.enabled", "false");  //$NON-NLS-1$
      }

      return sparkConf;
   }


   /**
    * Removes every spark.* system property, including those loaded from the Spark defaults. It
    * then removes each custom property key, which may not start with spark., and empties the
    * caller's Properties object, since it is the same reference.
    */
   private void cleanUpSystemProperties() {
      // clean up system properties from spark section 
      Iterator<Map.Entry<Object, Object>> set = System.getProperties().entrySet().iterator();
      while (set.hasNext()) { 
         Map.Entry<Object, Object> pair = set.next();
         String key = (String)pair.getKey();
         if (key.startsWith("spark.")) { //$NON-NLS-1$
            set.remove();
         }
      }

      // clean up any entry from custom properties objects 
      if (customProperties != null && customProperties.size() > 0 ) {
         set = customProperties.entrySet().iterator();
         while (set.hasNext()) { 
            Map.Entry<Object, Object> pair = set.next();
            String name = (String)pair.getKey();               
            System.getProperties().remove(name.trim());
         }
         customProperties.clear();
         customProperties = null;
      }
   }


   /**
    * Opens a Hive JDBC connection to the default database, asks it for a delegation token for the
    * current short user name and the HiveServer2 principal, and adds the decoded token to the
    * current user's credentials. Any JDBC or reflection error becomes an IOException.
    */
   private void addHiveDelegationTokensToUserCredential(Configuration config) throws IOException {

      UserGroupInformation currentUser = UserGroupInformation.getCurrentUser();
      String tokenString;
      String principal = config.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());

      logger.info("Extracting Hive delegation token from JDBC connection. Hive principal: " + principal);

      HiveHelper hiveHelper = new HiveHelper(config, null, null, null, null, null, isFromMapReduce);
      Connection hiveConnection = null;

      try {
         hiveConnection = hiveHelper.getConnection("default");
         String hiveJAR = SparkUtils.getJARPathForClass(hiveConnection.getClass());
         logger.info("JDBC JAR file: " + hiveJAR);
         // the connection may come from the shaded or the plain Hive JDBC driver 
         if (hiveConnection.getClass().getName().equals("shadehive.org.apache.hive.jdbc.HiveConnection")) 
            tokenString = (String) hiveConnection.getClass().getMethod("getDelegationToken", String.class, String.class)
               .invoke(hiveConnection, currentUser.getShortUserName(), principal);
         else    
            tokenString = ((org.apache.hive.jdbc.HiveConnection)hiveConnection).getDelegationToken(currentUser.getShortUserName(), principal);
      } catch (SQLException se) {
         logger.error("Exception occurred", se);
         throw new IOException(se);
      } catch (ReflectiveOperationException re) {
         logger.error("Exception occurred", re);
         throw new IOException(re);
      } finally {
         if (hiveConnection != null) {
            try {
               // The connection is closed whether or not the token was obtained. A close failure
               // is rethrown as IOException, which replaces any exception already leaving the try
               // block.
               hiveConnection.close();
            } catch (SQLException se2) {
               logger.error("Exception occurred", se2);
               throw new IOException(se2);         
            }
         }
      }
      Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
      // The token string comes back URL-encoded and is decoded into the token fields here.
      delegationToken.decodeFromUrlString(tokenString);
      // The same token is stored under two aliases so that it can be found by either name.
      currentUser.addToken(new Text("hive.server2.delegation.token"), delegationToken);
      currentUser.addToken(new Text("hiveserver2ClientToken"), delegationToken);

   }


   /**
    * Polls the report every 500 ms until a terminal state. FINISHED falls through after recording
    * whether the final status is SUCCEEDED, FAILED and KILLED return false, and any other state
    * keeps looping with no timeout.
    */
   @SuppressWarnings("static-access")
   private boolean monitorApplicationExecution() throws InterruptedException {

      // getting application report 
      boolean isSuccessful = false;
      while (true) {
         Thread.sleep(500);
         ApplicationReport appReporter = client.getApplicationReport();
         YarnApplicationState yarnAppState = appReporter.getYarnApplicationState();
         switch (yarnAppState) {         
         case FINISHED: {
            FinalApplicationStatus finalStatus = appReporter.getFinalApplicationStatus();
            isSuccessful = (finalStatus == FinalApplicationStatus.SUCCEEDED); 
         }
         case FAILED:
         case KILLED: 
            return isSuccessful;
         default:
            break;
         }
      }

   }

   /**
    * Polls every 500 ms until RUNNING. Reaching FINISHED, FAILED or KILLED first means the
    * application master never came up, so an IOException carrying the tracking URL is thrown.
    * Earlier states such as ACCEPTED keep the loop going.
    */
   @SuppressWarnings("static-access")
   private void monitorApplicationStartUp() throws InterruptedException, IOException {

      // getting application report 
      boolean isKeepLooking = true;
      while (isKeepLooking) {
         Thread.sleep(500);
         ApplicationReport appReporter = client.getApplicationReport();
         YarnApplicationState yarnAppState =  appReporter.getYarnApplicationState();
         switch (yarnAppState) {
         case FINISHED:
         case FAILED:
         case KILLED: 
            throw new IOException("YARN Application Master container failed to start up. Use the tracking URL [ " + trackingURL + " ] to see the YARN application log.");
         case RUNNING:
            logger.info("SAS Spark Embedded Process is RUNNING.");
            isKeepLooking = false;
            break;
         default:
            break;
         }
      }

   }


   /**
    * Logs every key and value as key = value. It is called only at trace level 10 or above.
    */
   private void dumpSparkConfiguration(SparkConf sparkConf) {
      Tuple2<String, String>[] tuple = sparkConf.getAll();
      for (int i= 0; i < tuple.length; i++) {
         Tuple2<String, String>  t = tuple[i];
         logger.info(t._1 + " = " + t._2);
      }
   }


   /**
    * Builds the config, adds tokens if needed, submits, records the report fields and waits for
    * RUNNING. Any Throwable removes the temp folder and the system properties before being
    * rethrown as IOException, and isRunning stays false.
    */
   private void submitYarnApplication(Vector<String> submitArgs) throws IOException {

      String[] appArguments = submitArgs.toArray(new String[0]);


      try {
         SparkConf sparkConf = createAndPopulateSparkConfiguration();
         if (traceLevel >= 10)
            dumpSparkConfiguration(sparkConf);

         if (isHiveLLAP && UserGroupInformation.isSecurityEnabled()) 
            addHiveDelegationTokensToUserCredential(hadoopConf);

         ClientArguments clientArguments = new ClientArguments(appArguments);
         client = new Client(clientArguments, sparkConf, null);
         client.submitApplication();
         appID = client.getApplicationId();

         // The report is read once right after submission to capture the tracking URL, application
         // ID and queue that the getters and the startup error message use.
         ApplicationReport appReporter = client.getApplicationReport();
         trackingURL = appReporter.getTrackingUrl();
         yarnApplicationID = appReporter.getApplicationId().toString();
         yarnQueueName = appReporter.getQueue();
         logger.info("SAS Spark EP tracking URL: " + trackingURL);
         logger.info("SAS Spark EP application ID: " + yarnApplicationID + ". Queue name: " + appReporter.getQueue());

         monitorApplicationStartUp();

      } catch (Throwable thrw) {
         String errorMessage = thrw.getMessage();
         logger.error("Failed to submit SAS Spark EP application due to: " + errorMessage);
         logger.error("Exception occurred", thrw);

         // resource clean up 
         handleSparkTemporaryLocalFolderAfterSubmission();
         cleanUpSystemProperties();
         throw new IOException(thrw);

      }
   }





   /**
    * Synchronized with submit(). When nothing is running it returns the stored result, so a second
    * call after completion returns the same value without polling again.
    */
   public synchronized boolean waitForCompletion() {

      // already finished: return the stored result 
      if (! isRunning)
         return isSuccessful;

      try {
         // Any error while polling, including an interrupt, is recorded as failure instead of
         // being thrown.
         isSuccessful = monitorApplicationExecution();
      } catch (Throwable thrw) {
         isSuccessful = false;
         String errorMessage = thrw.getMessage();
         logger.error("Exception occurred while monitoring application execution: " + errorMessage);
         logger.error("Exception occurred", thrw);
      }

      // Cleanup runs on success and failure alike. It records the subfolder list for the next
      // submission before deleting the folder.
      handleSparkTemporaryLocalFolderAfterSubmission();
      cleanUpSystemProperties();

      if (isSuccessful)  
         logger.info("SAS Spark Embedded Process application finished SUCCESSFULLY.");
      else 
         logger.error("SAS Spark Embedded Process application finished UNSUCCESSFULLY.");

      isRunning = false;
      return isSuccessful;
   }



   /**
    * The temp folder is created first because getSASEPJarFileName may copy the jar into it. The
    * driver arguments follow a fixed order: host, port, optional session key, optional internal
    * host and port, optional stub name, then the extra arguments. Positions shift with which
    * optional values are present.
    */
   public synchronized String submit() throws IOException {

      logger.info("Submitting SAS Spark EP application.");

      handleSparkTemporaryLocalFolderBeforeSubmission();

      String localSASEPJAR = getSASEPJarFileName(); 

      Vector<String> submitArgs = new Vector<String>();
      addApplicationArgument(submitArgs, "--class", driverClassName);
      addApplicationArgument(submitArgs, "--jar", localSASEPJAR);
      addApplicationArgument(submitArgs, "--arg", hostName);
      addApplicationArgument(submitArgs, "--arg", "" + portNumber);

      if (sessionKey != null) {
         addApplicationArgument(submitArgs, "--arg", sessionKey);
      }

      // For example, host h with port 9000 adds --arg h --arg 9000, while the default port -1 adds
      // neither, even when the host is set.
      if (internalHostName != null && internalPortNumber > 0) {
         addApplicationArgument(submitArgs, "--arg", internalHostName);
         addApplicationArgument(submitArgs, "--arg", "" + internalPortNumber);
      }

      // The following arguments are only applicable to Spark Scala code 
      if (stubScalaCodeFileName != null && stubScalaCodeFileName.length() > 0) {
         File scalaFile = new File(stubScalaCodeFileName);
         // Only the base name is passed because the file itself reaches the cluster through
         // spark.yarn.dist.files.
         String stubBaseName = scalaFile.getName();
         addApplicationArgument(submitArgs, "--arg", stubBaseName);
      }

      if (driverArguments != null && driverArguments.length > 0) {
         for (int t = 0; t < driverArguments.length; t++) 
            addApplicationArgument(submitArgs, "--arg", driverArguments[t]);
      }

      // Throws IOException after its own cleanup when submission or startup fails. In that case
      // isRunning is never set, and waitForCompletion returns the stored result without polling.
      submitYarnApplication(submitArgs);

      isRunning = true;

      // Returns the tracking URL read from the first application report.
      return trackingURL;

   }

}
