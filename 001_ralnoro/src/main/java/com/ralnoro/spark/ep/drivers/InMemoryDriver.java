package com.ralnoro.spark.ep.drivers;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.functions.DoNothingDatasetVoidFunction;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.StorageLevel;

/**
 * In Memory Driver Utilities
 */

public class InMemoryDriver {

  /**
   * Shared by every static helper below; each helper builds its own AbstractDriver per call.
   */
  private static final Logger logger = Logger.getLogger(InMemoryDriver.class);

  private InMemoryDriver() {
    // To avoid being instantiated
  }

  /**
   * Delete the specified fileName.
   * <p>
   *
   * @param fileName name of file to delete
   * @throws IOException
   */
  public static void deleteFile(String fileName) throws IOException {
    // Passing null args is fine here because AbstractDriver only stores them, and its constructor
    // makes sure the Spark context is available before any file system call.
    AbstractDriver driver = new AbstractDriver(null);
    driver.deleteFile(fileName);
  }

  /**
   * Delete the output folder and output metadata file specified by the TaskContext
   * <p>
   *
   * @param taskContext to use to extract runtime information
   * @throws IOException
   */
  public static void deleteOutputFolder(TaskContext taskContext) throws IOException {
    AbstractDriver driver = new AbstractDriver(null);
    driver.deleteOutputFolder(taskContext);
  }

  /**
   * Write output metadata to specified location
   * <p>
   *
   * @param taskContext to use to extract runtime information
   * @throws IOException
   */
  public static void writeOutputMetaData(TaskContext taskContext) throws IOException {
    AbstractDriver driver = new AbstractDriver(null);
    driver.writeOutputMetaData(taskContext);
  }

  /**
   * Method readHadoopFileOutputToDataset
   * <p>
   * Apply user data processing function to a Hadoop File RDD
   *
   * @param jobConfFileName
   * @return Dataset containing the resulting data
   * @throws IOException
   */
  public static Dataset<Row> readHadoopFileOutputToDataset(String jobConfFileName) throws IOException {
    AbstractDriver driver = new AbstractDriver(null);
    Dataset<Row> resultds = driver.readHadoopFileOutputToDataset(jobConfFileName);
    // Persisting lets repeated actions reuse the computed rows instead of re-reading the input
    // file; MEMORY_AND_DISK spills to disk when memory is short, so no partition is lost.
    resultds.persist(StorageLevel.MEMORY_AND_DISK());
    return resultds;
  }

  /**
   * Method readHadoopFileUsingStandardFramework
   * <p>
   * Apply user data processing function to a Hadoop File RDD and choose result output method based on context
   *
   * @param jobConfFileName
   * @throws IOException
   */
  public static void readHadoopFileUsingStandardFramework(String jobConfFileName) throws IOException {
    AbstractDriver driver = new AbstractDriver(null);
    driver.readHadoopFileUsingStandardFramework(jobConfFileName);
  }

  /**
   * Method gridOutputToTable
   * <p>
   * Write the Dataset data to the specified schema and table
   *
   * @param sasContext SASContext
   * @throws IOException
   */
  public static void gridOutputToTable(SASContext sasContext) throws IOException {
    AbstractDriver driver = new AbstractDriver(null);
    driver.gridOutputToTable(sasContext);
  }

  /**
   * Run the grid output tasks that write the data to a Hadoop file.
   *
   * @param jobConfFileName
   * @throws IOException
   */
  public static void gridOutputToFile(String jobConfFileName) throws IOException {
    AbstractDriver driver = new AbstractDriver(null);
    driver.gridOutputToFile(jobConfFileName);
  }

  /**
   * Return the processed data as a persisted Dataset to be later on written somewhere
   *
   * @param sasContext SASContext
   * @return Dataset containing the processed data from data provider
   * @throws IOException
   */
  public static Dataset<Row> gridOutputToDataset(SASContext sasContext) throws IOException {
    AbstractDriver driver = new AbstractDriver(null);
    Dataset<Row> resultds = driver.gridOutputToDataset(sasContext);
    // Persist must be called before the first action below, otherwise the grid output would run
    // again on every later action.
    resultds.persist(StorageLevel.MEMORY_AND_DISK());
    // Run an action so that the data is materialized into the persisted dataset
    DoNothingDatasetVoidFunction doNothing = new DoNothingDatasetVoidFunction();
    // The no-op foreach is the action that pulls the data from the grid now and fills the cache;
    // without it nothing runs until the caller's first action.
    resultds.foreach(doNothing);
    // The table name is logged only to identify the dataset and may be null when no output table
    // is set.
    logger.info("Data has been downloaded from the Grid into dataset " + sasContext.getTaskContext().getOutputTable()
        + ".");
    return resultds;
  }
}
