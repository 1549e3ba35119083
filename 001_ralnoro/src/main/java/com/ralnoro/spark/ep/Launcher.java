/*
 * Builds a spark-submit argument list for a YARN cluster-mode job and runs SparkSubmit inside this
 * JVM. kickOff ships the stub file named by args[0] with --files. setCommonSubmitArguments adds
 * the name, master and class options. setupSparkLauncherArguments merges spark-defaults.conf with
 * the EP site configuration into --conf entries for the driver, application master and executors,
 * then appends the application JAR. Listener host and port placeholders and the caller's arguments
 * follow the JAR. launchSparkSubmit runs the submission and then deletes the shared temporary
 * folder, so each step depends on the one before it.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.spark.ep.client.LauncherListenerServer;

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
 * This class prepares and kicks off the submission of the SAS Spark EP
 * application.
 */

public class Launcher
{
  private static Logger logger = Logger.getLogger(Launcher.class);
  /**
   * One path per class load, built in the static block and shared by every Launcher instance in
   * the JVM; it becomes spark.local.dir and is created and deleted around each submission.
   */
  private static String tempFolder;
  /**
   * Null until the first submission's cleanup records the subfolders Spark made; later submissions
   * in the same JVM recreate them before running.
   */
  private static List<File> tempSubFolders;
  
  /* Operating System Name */
  private static String osName = OSInformation.getOsName().toLowerCase();
  
  static {
    // The random UUID keeps concurrent JVMs apart, giving a folder such as <java temp
    // dir>/sparkep-<uuid>.
    String uuid = UUID.randomUUID().toString(); 
    String javaTempFolder = OSInformation.getJavaTempDir();
    tempFolder = javaTempFolder + OSInformation.getFileSeparator() + "sparkep-"+uuid;
    
  }
  
  
  Configuration hadoopConf;
  String applicationName;
  /**
   * Entries are name=value strings; addDispatcherProperties consumes them and sets this field to
   * null, so they are added at most once per instance.
   */
  Vector<String> _DISPATCHER_PROPERTIES;
  String customJar;
  String stubScalaCodeBaseFileName;
  
  /**
   * Leaves every instance field null.
   */
  Launcher() {
    
  }
    
  /**
   * The vector is stored by reference, so the clear() in addDispatcherProperties also empties the
   * caller's vector.
   */
  public Launcher(Configuration conf, String appName, Vector<String> dispatcherProperties, String addJars)
  {

    hadoopConf = conf;
    applicationName = appName;
    _DISPATCHER_PROPERTIES = dispatcherProperties;
    customJar = addJars;

  }
  
  /**
   * Spark writes spilling over data to its local environment, create a
   * application specific folder for it.
   */
  private void handleSparkTemporaryLocalFolderBeforeSubmission() {
    File tempFolderFile = new File(tempFolder);
    // mkdir does not create parents and returns false if the folder already exists; the result is
    // only logged, never treated as an error.
    boolean isCreated = tempFolderFile.mkdir();
    logger.info("Created : " + isCreated + " " + tempFolderFile.toString());
    // The parent is created first because each subfolder is made with mkdir, which needs an
    // existing parent.
    if (tempSubFolders != null && tempSubFolders.size() > 0) {
      for (File subFolder : tempSubFolders) {
        subFolder.mkdir();
        logger.info("Making sub folder: " + subFolder.toString());
      }
    }
  }
  
  /**
   *Remove application specific Spark folder recursively.
   */
  private void handleSparkTemporaryLocalFolderAfterSubmission() {
    File tempFolderFile = new File(tempFolder);
    // The subfolder list is taken before the delete, so the next launch in this JVM can rebuild
    // the same layout.
    tempSubFolders = UtilityFunctions.getSubFoldersUnderFolder(tempFolderFile,
        false);
    UtilityFunctions.deleteRecursively(tempFolderFile);
  }
  /**
   * Loads spark-defaults.conf from the classpath, or from the folder named by the
   * SPARK_CONF_DIR environment variable if it is not on the classpath.
   * @return the Spark configuration properties
   * @throws IOException
   */
  private Properties loadSparkConf()
      throws IOException
  {
    //try classloader first.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    // Returns null when the resource is not on the context class path, which sends the lookup to
    // SPARK_CONF_DIR.
    InputStream stream = classLoader.getResourceAsStream("spark-defaults.conf");
    if (stream == null) {
      //if not found then find it by SPARK_CONF_DIR environment variable
      String sparkConfDir = System.getenv("SPARK_CONF_DIR");
      // A missing variable only logs a warning here; the file check below decides whether loading
      // fails.
      if (sparkConfDir == null) {
        logger.warn("Environment variable SPARK_CONF_DIR is not set.");
      }
      File sparkConfFile = new File(
          sparkConfDir + OSInformation.getFileSeparator()
              + "spark-defaults.conf");
  
      if (sparkConfFile.exists() && sparkConfFile.isFile()) {
        stream = new FileInputStream(sparkConfFile);
      } else {
        // The exception passes out of setupSparkLauncherArguments, so no submission happens
        // without a Spark defaults file.
        throw new FileNotFoundException(
            "Spark configuration file spark-defaults.conf was not found.");
      }
    }

    Properties sparkConfProps = new Properties();
    // Properties.load accepts whitespace as the key/value separator, so lines like
    // "spark.driver.memory 2g" in spark-defaults.conf parse as key and value.
    sparkConfProps.load(stream);
    stream.close();
    return sparkConfProps;
}
  
  /**
   * Add Spark Job configurations to the submit arguments
   * @param submitArgs
   * @param key
   * @param value
   */
  private void addConfigurationArgument(Vector<String> submitArgs, String key, String value)
  {
    // Each setting becomes two vector elements, e.g. key spark.speculation and value false give
    // "--conf" and "spark.speculation=false".
    submitArgs.add("--conf");
    submitArgs.add(key + "=" + value);
  }
  
  /**
   * With a null value only the key is added, which serves flags such as --verbose and positional
   * entries such as the JAR path and application arguments.
   */
  void addArgument(Vector<String> submitArgs, String key, String value) {
    submitArgs.add(key);
    if (value != null) {
      submitArgs.add(value);
    }
  }
  
  /**
   * Adds the dispatcher properties, given as name=value pairs, as Spark
   * configuration arguments.
   * 
   * @param submitArgs
   * @throws IOException
   */
  private void addDispatcherProperties(Vector<String> submitArgs) throws IOException
  {
    if ((_DISPATCHER_PROPERTIES == null) || (_DISPATCHER_PROPERTIES.size() <= 0)) {
      return;
    }
    
    Iterator<String> it = _DISPATCHER_PROPERTIES.iterator();
    while (it.hasNext()) {
      String property = it.next();
      // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c".
      int pos = property.indexOf('=');
      if (pos < 0) {
        throw new IOException("An invalid property name and value pair was specified: ["+property+"]");
      }
      String name = property.substring(0, pos);
      String value = property.substring(pos+1);
      // The empty check runs before trimming, so a value of only spaces passes here and is added
      // as an empty value.
      if (value.length()==0) {
        throw new IOException("Property "+name+" does not have a value assign to it.");
      }
      addConfigurationArgument(submitArgs, name.trim(), value.trim());
    }   
    
    // Clearing and nulling the field keeps these entries from being added twice.
    _DISPATCHER_PROPERTIES.clear();
    _DISPATCHER_PROPERTIES = null;
  }
  
  /**
   * Setups launcher properties according to the configuration file and Spark
   * configuration file for both Spark driver and executor.
   * 
   * @param submitArgs
   * @throws IOException
   */
  private void setupSparkLauncherArguments(Vector<String> submitArgs)
      throws IOException
  {
    // Collects -D options shared by the driver, application master and executors; each appended
    // option starts with a space so the buffers can be concatenated directly.
    StringBuffer jvmCommonOptions = new StringBuffer();
    StringBuffer driverExtraJVMOptions = new StringBuffer();
    StringBuffer executorExtraJVMOptions = new StringBuffer();
    StringBuffer yarnExtraJVMOptions = new StringBuffer();

    StringBuffer driverExtraClassPath = new StringBuffer();
    StringBuffer driverExtraLibraryPath = new StringBuffer();

    StringBuffer executorExtraClassPath = new StringBuffer();
    StringBuffer executorExtraLibraryPath = new StringBuffer();

    StringBuffer tkPathBuffer = new StringBuffer();


    // JAVA_HOME is only checked for the warning and is not used further.
    String javaHome = System.getenv("JAVA_HOME");
    if (javaHome == null || javaHome.length() == 0) {
      logger.warn("Environment variable JAVA_HOME is not set.");
    }

    // HADOOP_CONF_DIR and YARN_CONF_DIR, when set, are added to the driver class path only.
    String hadoopConfigDir = System.getenv("HADOOP_CONF_DIR");

    String yarnConfigDir = System.getenv("YARN_CONF_DIR"); 

    // load SAS EP configuration file
    Configuration sasepConfig = SparkUtils.loadSASEPSite(hadoopConf);

    // load Spark configuration file
    Properties sparkConfProps = loadSparkConf();
    
    //////////// begin to load settings from spark-defaults.conf //////////
    String sparkConfDriverExtraJavaOptions = sparkConfProps.getProperty("spark.driver.extraJavaOptions");
    String sparkConfDriverExtraLibPath = sparkConfProps.getProperty("spark.driver.extraLibraryPath");
    String sparkConfDriverExtraClassPath = sparkConfProps.getProperty("spark.driver.extraClassPath");
    String sparkConfExecutorExtraJavaOptions = sparkConfProps.getProperty("spark.executor.extraJavaOptions");
    String sparkConfExecutorExtraClassPath = sparkConfProps.getProperty("spark.executor.extraClassPath");
    String sparkConfExecutorExtraLibPath = sparkConfProps.getProperty("spark.executor.extraLibraryPath");
    String sparkConfYarnExtraJavaOptions = sparkConfProps.getProperty("spark.yarn.am.extraJavaOptions");
    //////////// end to load settings from spark-defaults.conf //////////


    //////////// begin to load settings from the SAS EP configuration //////////
    String ldPreload = sasepConfig.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), null);
    
    String sasepHome = sasepConfig.get(InputParms.SAS_EP_HOME.getConfigParm(), null);
    
    String playpenPath = 
        sasepConfig.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
    String tkPath = sasepConfig.get(InputParms.SAS_EP_TKPATH.getConfigParm(),"");

    /* Set the max memory */
    long maxMemory = sasepConfig.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), 0);
    
    /* Get the debug information here */
    boolean isDebug = sasepConfig.getBoolean(
        InputParms.SAS_EP_DEBUG.getConfigParm(), false);
    
    // Debug properties are forwarded only when debug is on and the debuggable-task count, default
    // 1, is above zero.
    if (isDebug) { 
       int debuggableTasks = sasepConfig.getInt(
                                InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm(), 1);
       if (debuggableTasks > 0) {
          String cprPath = sasepConfig.get(
                                InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm(), "");
          String display = sasepConfig.get(
                                InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm(), null);
          String cprHome = sasepConfig.get(
                                InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm(), null);
          
          jvmCommonOptions.append(" -D"+InputParms.SAS_EP_DEBUG.getConfigParm()+"="+Boolean.toString(isDebug));
          jvmCommonOptions.append(" -D"+InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm()+"="+Integer.toString(debuggableTasks));
          jvmCommonOptions.append(" -D"+InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm()+"="+cprPath);
          // Unset display and home values are concatenated as the text null.
          jvmCommonOptions.append(" -D"+InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm()+"="+display);
          jvmCommonOptions.append(" -D"+InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm()+"="+cprHome);
          
       }
       
    }
     
    
    //  //////////// end to load settings from the SAS EP configuration //////////

    jvmCommonOptions.append(" -D"
        + InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm()
        + "="
        + sasepConfig.get(
            InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(),
            Integer.toString(20)));
    // The session encoding defaults to "20", and language and country default to the JVM's default
    // locale, e.g. "en" and "US".
    jvmCommonOptions.append(" -D"
        + InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm()
        + "="
        + sasepConfig.get(
            InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale
                .getDefault().getLanguage()));
    jvmCommonOptions.append(" -D"
        + InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm()
        + "="
        + sasepConfig.get(
            InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale
                .getDefault().getCountry()));

    // Joins playpen and tkpath with a colon: "/p" and "/t" give "/p:/t", a single set value is
    // used alone, and neither gives an empty string.
    if (playpenPath != null && playpenPath.length()>0) {
      tkPathBuffer.append(playpenPath);
    }
    if (tkPathBuffer.length() > 0 && tkPath !=null && tkPath.length()>0) {
        tkPathBuffer.append(":");
     }
    if (tkPath != null && tkPath.length()>0) {
      tkPathBuffer.append(tkPath);
    }
    tkPath = tkPathBuffer.toString();
    
    // The tkpath property is always passed, even when empty.
    jvmCommonOptions.append(" -D"+InputParms.SAS_EP_TKPATH.getConfigParm()+"="+tkPath);
    // A max memory of 0, the default, leaves the property out.
    if (maxMemory != 0) {
      jvmCommonOptions.append(" -D"+InputParms.SAS_EP_MAX_MEMORY.getConfigParm()+"="+Long.toString(maxMemory));
    }
    
    // Paths are joined with "/" whatever the operating system.
    String sasepConfigFolder = sasepHome+"/conf";
    String sasepJarFile  = sasepHome+"/jars/sasep.jar";

    // The EP conf folder and JAR come first in the driver class path, ahead of Hadoop, YARN and
    // spark-defaults entries.
    driverExtraClassPath.append(sasepConfigFolder);
    driverExtraClassPath.append( ":" + sasepJarFile);
    
    
    if (hadoopConfigDir != null) {
      driverExtraClassPath.append(":" + hadoopConfigDir);
    }
    if (yarnConfigDir != null) {
      driverExtraClassPath.append(":" + yarnConfigDir);
    }
    
    if (sparkConfDriverExtraClassPath != null) {
      driverExtraClassPath.append(":" + sparkConfDriverExtraClassPath);
    }
    
    // The library path is tkPath plus the spark-defaults path, e.g. "/p:/t" and "/lib" give
    // "/p:/t:/lib"; with an empty tkPath it begins with a colon.
    driverExtraLibraryPath.append(tkPath);
   
    
    if (sparkConfDriverExtraLibPath != null) {
      driverExtraLibraryPath.append( ":" + sparkConfDriverExtraLibPath);
    }
    
    // Spark gives --conf values precedence over spark-defaults.conf, so the defaults' own options
    // are appended last here to keep them.
    driverExtraJVMOptions.append(jvmCommonOptions);
    driverExtraJVMOptions.append(" -Djava.library.path="+driverExtraLibraryPath.toString());
    if (sparkConfDriverExtraJavaOptions != null) {
      driverExtraJVMOptions.append( " " + sparkConfDriverExtraJavaOptions);
    }
    
    // The application master reuses the driver library path, not the executor one.
    yarnExtraJVMOptions.append(jvmCommonOptions);
    yarnExtraJVMOptions.append(" -Djava.library.path="+driverExtraLibraryPath.toString());
    if (sparkConfYarnExtraJavaOptions != null) {
      yarnExtraJVMOptions.append( " " + sparkConfYarnExtraJavaOptions);
    }
    
    addConfigurationArgument(submitArgs,"spark.driver.extraJavaOptions",
        driverExtraJVMOptions.toString());
    
    addConfigurationArgument(submitArgs,"spark.yarn.am.extraJavaOptions",
            yarnExtraJVMOptions.toString());

    addConfigurationArgument(submitArgs,"spark.driver.extraClassPath",
        driverExtraClassPath.toString());
    addConfigurationArgument(submitArgs,"spark.driver.extraLibraryPath",
        driverExtraLibraryPath.toString());

    // The folder named here is created only later, at
    // handleSparkTemporaryLocalFolderBeforeSubmission.
    addConfigurationArgument(submitArgs,"spark.local.dir", tempFolder);

    

    // Unlike the driver, executors get no Hadoop or YARN conf directories on their class path.
    executorExtraClassPath.append(sasepConfigFolder);
    executorExtraClassPath.append(":"+sasepJarFile);
    

    if (sparkConfExecutorExtraClassPath != null) {
      executorExtraClassPath.append( ":" + sparkConfExecutorExtraClassPath);
    }
    
    executorExtraLibraryPath.append(tkPath);
   

    if (sparkConfExecutorExtraLibPath != null) {
      executorExtraLibraryPath.append( ":" + sparkConfExecutorExtraLibPath);
    }

    executorExtraJVMOptions.append(jvmCommonOptions);
    executorExtraJVMOptions.append(" -Djava.library.path="+executorExtraLibraryPath.toString());
    if (sparkConfExecutorExtraJavaOptions != null) {
      executorExtraJVMOptions.append( " " + sparkConfExecutorExtraJavaOptions);
    }
    
    addConfigurationArgument(submitArgs,"spark.executor.extraJavaOptions",
        executorExtraJVMOptions.toString());
    addConfigurationArgument(submitArgs,"spark.executor.extraClassPath",
        executorExtraClassPath.toString());
    addConfigurationArgument(submitArgs,"spark.executor.extraLibraryPath",
        executorExtraLibraryPath.toString());
    
    // Speculation is off here and maxAppAttempts below is 1, so YARN makes a single attempt.
    addConfigurationArgument(submitArgs, "spark.speculation", "false");
    // Executors and the application master get the same environment, with LD_LIBRARY_PATH and
    // TKPATH both set to the combined tkPath.
    addConfigurationArgument(submitArgs, "spark.executorEnv.LD_PRELOAD",
            ldPreload);
    addConfigurationArgument(submitArgs, "spark.executorEnv.TKPATH", tkPath);
    addConfigurationArgument(submitArgs, "spark.executorEnv.LD_LIBRARY_PATH",
            tkPath);
    addConfigurationArgument(submitArgs, "spark.executorEnv.SAS_EP_HOME", sasepHome);
        
    addConfigurationArgument(submitArgs, "spark.yarn.appMasterEnv.LD_PRELOAD",
        ldPreload);
    addConfigurationArgument(submitArgs, "spark.yarn.appMasterEnv.TKPATH", tkPath);
    addConfigurationArgument(submitArgs, "spark.yarn.appMasterEnv.LD_LIBRARY_PATH",
        tkPath);
    addConfigurationArgument(submitArgs, "spark.yarn.appMasterEnv.SAS_EP_HOME", sasepHome);
    addConfigurationArgument(submitArgs, "spark.yarn.maxAppAttempts", "1");

    // Dispatcher properties are appended after every built-in --conf entry.
    if ((_DISPATCHER_PROPERTIES != null) && (_DISPATCHER_PROPERTIES.size() > 0)) {
      addDispatcherProperties(submitArgs);
    } 

    // The temporary folder must exist before the network-share JAR copy below writes into it.
    handleSparkTemporaryLocalFolderBeforeSubmission();
    
    
    // The JAR that holds this class becomes the primary resource of the submission.
    String localSASEPJAR = SparkUtils.getJARPathForClass(getClass());
    logger.info("Local SAS/EP JAR file: "+localSASEPJAR);
    logger.info("OS Name: "+osName);
    if (osName.startsWith("windows")) {
        /* Convert the path into Windows form; a JAR on a network share (UNC path)
           is copied into the temporary folder first */
       
        localSASEPJAR = localSASEPJAR.replace("/","\\");
        // A path that starts with two backslashes is a UNC network path; it is copied into the
        // temporary folder, which launchSparkSubmit deletes after the run.
        if (localSASEPJAR.startsWith("\\\\")) {
          String tempSasepjar = tempFolder+OSInformation.getFileSeparator()+"sasep.jar";
          File sourcejar = new File(localSASEPJAR);
          File targetjar = new File(tempSasepjar);
          
          UtilityFunctions.copyFileUsingStream(sourcejar, targetjar);
          localSASEPJAR = tempSasepjar;

          logger.info("Local SAS/EP JAR file copied to: "+localSASEPJAR);
        }
    }
    // The JAR must be the last option, since spark-submit passes everything after it to the main
    // class as application arguments.
    addArgument(submitArgs, localSASEPJAR, null);
  }

  private LauncherListenerServer startApplicationListener(boolean isListen)
      throws IOException
  {
	  
	/*
	 * Starts a listener server thread only when requested; returns null otherwise.
	 */
    LauncherListenerServer listenerServer = null;
    // kickOff passes false, so no listener thread is started and null is returned.
    if (isListen) {
      listenerServer = new LauncherListenerServer();
      Thread serverThread = new Thread(listenerServer);
      serverThread.start();
    }

   
    return listenerServer;
  }

  /**
   * Kick off Spark job submission.
   * 
   * @param submitArgs
   * @return true if the submission succeeded
   */
  boolean launchSparkSubmit(Vector<String> submitArgs)
  {
    boolean isSuccessful = true;
    String errorMessage = null;
    String[] xargs = submitArgs.toArray(new String[submitArgs.size()]);
    try {
          // Runs spark-submit inside this JVM; catching Throwable also turns Errors into a false
          // result instead of letting them propagate.
          SparkSubmit.main(xargs);
    }
    catch (final Throwable thrw) {
      isSuccessful = false;
      errorMessage = thrw.getMessage();
      logger.error("Exception occurred", thrw);
    }

    // Cleanup runs after success and failure alike, and records subfolders for the next launch.
    handleSparkTemporaryLocalFolderAfterSubmission();

    if (isSuccessful) {
      logger.info("SAS Spark EP application launcher finished SUCCESSFULLY.");
    } else {
      logger.error("SAS Spark EP application FAILED due to: " + errorMessage);
    }

    return isSuccessful;
  }
  
  void setCommonSubmitArguments(Vector<String> submitArgs, String driverClassName)
      throws IOException
  {

    // --jars is added only for a non-empty value.
    if ((customJar !=null) && (customJar.length()>0)) {
      addArgument(submitArgs, "--jars", customJar);
    }
    addArgument(submitArgs, "--name", applicationName);
    addArgument(submitArgs, "--verbose", null);
    // YARN master with cluster deploy mode runs the driver inside the cluster, not in this
    // process.
    addArgument(submitArgs, "--master", "yarn");
    addArgument(submitArgs, "--deploy-mode", "cluster");
    addArgument(submitArgs, "--class", driverClassName);

    // Called last because it appends the JAR path, which ends the option list.
    setupSparkLauncherArguments(submitArgs);
  }

  /***
   * Builds the spark-submit arguments and submits the application.
   * 
   * @return true if the submission succeeded
   * @throws IOException
   */
  public boolean kickOff(String[] args) throws IOException {
    logger.info("Kicking off SAS Spark EP application launcher.");

    // args must have at least one element; an empty array throws ArrayIndexOutOfBoundsException.
    stubScalaCodeBaseFileName = args[0];
    
    //The stub file is shipped with --files
    File scalaFile = new File(stubScalaCodeBaseFileName);
    
    //args[0] now only has the file name
    args[0] = scalaFile.getName();
    
    Vector<String> submitArgs = new Vector<String>();
    
    // The full local path is shipped with --files, while args[0] was reduced to the bare file name
    // because YARN places shipped files in the container's working directory.
    addArgument(submitArgs, "--files", stubScalaCodeBaseFileName);
    
    setCommonSubmitArguments(submitArgs, MainDriver.class.getName());

    // With no listener the driver receives "localhost" and "-1" as host and port in the two
    // positions after the JAR.
    LauncherListenerServer listenerServer = startApplicationListener(false);

    if (listenerServer != null) {
      addArgument(submitArgs, listenerServer.getIPAddress(), null);
      addArgument(submitArgs, listenerServer.getPortAsString(), null);
    } else {
      addArgument(submitArgs, "localhost", null);
      addArgument(submitArgs, "-1", null);
    }
    
    // Caller arguments follow the host and port, with args[0] already reduced to the file name.
    for (int t=0;t<args.length;t++) {
      addArgument(submitArgs, args[t], null);
    }
    boolean isSuccessful = launchSparkSubmit(submitArgs);

    // shutdown application listener
    if (listenerServer != null) {
      // Unreached while the listener is disabled above.
      listenerServer.forceStop();
    }
   
    return isSuccessful;
  }
}
