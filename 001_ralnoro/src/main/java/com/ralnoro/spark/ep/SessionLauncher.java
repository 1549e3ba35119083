/*
 * Prepares and runs a spark-submit launch of SessionDriver on its own thread. run() builds the
 * common submit arguments, appends the host and port, launches, and records whether the launch
 * succeeded. Callers read isSuccessful() after run() has finished.
 */
package com.ralnoro.spark.ep;

import java.io.IOException;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class SessionLauncher extends Launcher implements Runnable {

  private static Logger logger = Logger.getLogger(SessionLauncher.class);

  private String hostName;

  private String portNumber;

  /**
   * Stays false until run() finishes a launch, and stays false when setup throws.
   */
  private boolean isSuccessful;

  public SessionLauncher(String host, int port) {
    hadoopConf = new Configuration();
    applicationName = "SAS EP Single Session";
    hostName = host;
    portNumber = port + "";
  }

  public boolean isSuccessful() {
    return isSuccessful;
  }

  @Override
  public void run() {
    logger.info("Kicking off SAS Spark EP application session launcher.");
    Vector<String> submitArgs = new Vector<String>();
    try {
      // run() cannot throw checked exceptions, so a setup IOException is logged and rethrown
      // unchecked before any launch starts.
      setCommonSubmitArguments(submitArgs, SessionDriver.class.getName());
    } catch (IOException e) {
      logger.error("SAS Spark EP application FAILED setup launcher due to: " + e.getMessage());
      logger.error("Exception occurred", e);
      throw new RuntimeException(e);
    }
    // Host and then port are appended, in that order, after the common arguments.
    addArgument(submitArgs, hostName, null);
    addArgument(submitArgs, portNumber, null);
    isSuccessful = launchSparkSubmit(submitArgs);
  }

}
