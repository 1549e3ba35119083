package com.ralnoro.spark.ep.drivers;

import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.AdminUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;
import com.ralnoro.spark.ep.CompoundKeyComparator;
import com.ralnoro.spark.ep.CompoundKeyPartitioner;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.SparkSessionManager;
import com.ralnoro.spark.ep.channels.file.HadoopFileInputFormat;
import com.ralnoro.spark.ep.functions.FilePairToDatasetFunction;
import com.ralnoro.spark.ep.functions.FilePairToFileFunction;
import com.ralnoro.spark.ep.functions.MapToPairFunction;
import com.ralnoro.spark.ep.functions.ParallelizePartitionFunction;
import com.ralnoro.spark.ep.functions.ParallelizeVoidFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;

public class AbstractDriver {

  private static final Logger logger = Logger.getLogger(AbstractDriver.class);

  private final String[] args;

  /**
   * Method AbstractDriver
   * <p>
   * Stores the arguments and makes sure the Spark Context is available
   *
   * @param args Command line arguments passed during initialization
   */
  public AbstractDriver(String[] args) {
    this.args = args;
    getSparkContext();
  }

  /**
   * Method getArgs
   * <p>
   * Get the command line arguments passed during initialization
   *
   * @return Array of String containing command line arguments
   */
  public String[] getArgs() {
    return args;
  }

  /**
   * Method getSparkSession
   * <p>
   * Get the Spark Session.
   *
   * @return SparkSession Spark Session object
   */
  public SparkSession getSparkSession() {
    return SparkSessionManager.getSparkSession();
  }

  /**
   * Method getSparkContext
   * <p>
   * Get the Spark Context.
   *
   * @return SparkContext Spark Context object
   */
  public SparkContext getSparkContext() {
    return SparkSessionManager.getSparkContext();
  }

  /**
   * Method getHiveWarehouseSession
   * <p>
   * Get an instance of HiveWarehouseSessionImpl - a Session object used to perform supported operations.
   *
   * @return HiveWarehouseSessionImpl object used to perform supported operations.
   * @throws IOException
   */
  public HiveWarehouseSessionImpl getHiveWarehouseSession() throws IOException {
    return SparkSessionManager.getHiveWarehouseSession();
  }

  /**
   * Method getDriverWebUI
   * <p>
   * Returns the web UI associated with this Spark driver
   *
   * @return String, the web UI associated with this Spark driver
   */
  public String getDriverWebUI() {
    return SparkSessionManager.getDriverWebUI();
  }

  /**
   * Method getJavaSparkContext
   * <p>
   * Get the Java Spark Context.
   *
   * @return JavaSparkContext Java Spark Context object
   */
  public JavaSparkContext getJavaSparkContext() {
    return SparkSessionManager.getJavaSparkContext();
  }

  /**
   * Stop both the Spark Session and Spark Context, shutting down the driver.
   */
  public void stop() {
    SparkSessionManager.stop();
  }

  /**
   * Method createJobConfiguration
   * <p>
   * Create a Hadoop JobConf object for the job.
   *
   * @return A JobConf representing the job configuration.
   */
  public JobConf createJobConfiguration() {
    return SparkSessionManager.createJobConfiguration();
  }

  public JobConfigHelper createJobConfigHelper() {
    return SparkSessionManager.createJobConfigHelper();
  }

  private void deleteOutputFolder(String outputFolder, String outputHdmd, boolean isOverwrite) throws IOException {
    Configuration conf = getSparkContext().hadoopConfiguration();
    boolean isExist = UtilityFunctions.isFileExist(conf, outputFolder);
    if (isExist && !isOverwrite) {
      throw new IOException("Output folder " + outputFolder + " already exists and cannot be overwritten.");
    } else if (isOverwrite) {
      UtilityFunctions.deleteFolderRecursively(conf, outputFolder);
      UtilityFunctions.deleteFolderRecursively(conf, outputHdmd);
    }
  }

  /**
   * Delete the specified file or folder recursively
   * <p>
   *
   * @param fileName name of file or folder to delete
   * @throws IOException
   */
  public void deleteFile(String fileName) throws IOException {
    Configuration conf = getSparkContext().hadoopConfiguration();
    // Delete a folder even being not empty
    UtilityFunctions.deleteFolderRecursively(conf, fileName);
  }

  /**
   * Delete the output folder and output metadata file specified by the TaskContext
   * <p>
   *
   * @param taskContext to use to extract runtime information
   * @throws IOException
   */
  public void deleteOutputFolder(TaskContext taskContext) throws IOException {
    if (taskContext.getOutputFileName() == null) {
      // nothing to delete
      return;
    }
    String outputFolder = taskContext.getOutputFileName();
    String outputHdmd = taskContext.getOutputMetadataFileName();
    boolean isOverwrite = taskContext.isOverwrite();
    deleteOutputFolder(outputFolder, outputHdmd, isOverwrite);
  }

  /**
   * Write output metadata to specified location
   * <p>
   *
   * @param taskContext to use to extract runtime information
   * @throws IOException
   */
  public void writeOutputMetaData(TaskContext taskContext) throws IOException {
    String outputMetadataFileName = taskContext.getOutputMetadataFileName();
    byte[] metadataBytes = taskContext.getOutputMetadataXML();
    FileMetadata.writeMetadataToFile(getSparkContext().hadoopConfiguration(), metadataBytes, outputMetadataFileName);
  }

  private void processGenericOutputToTable(SASContext sasContext, Dataset<Row> resultds) throws IOException {
    TaskContext taskContext = sasContext.getTaskContext();
    String outSchemaName = taskContext.getOutputSchemaName();
    String outTableName = taskContext.getOutputTable();
    String outputTableOptions = taskContext.getOutputTableOptions();

    if (!SparkSessionManager.isHiveLLAP() && !UtilityFunctions.useHiveWarehouseConnector()) {
      // Spark native Output Table

      List<String> partitionedColumnsList = null;
      if (outputTableOptions != null && outputTableOptions.length() > 0) {
        partitionedColumnsList = MetadataHelper.getPartitionedColumnsFromOutputTableOptions(outputTableOptions);
      }

      if (partitionedColumnsList == null) {
        sasContext.createOutputTable();
        resultds.write().insertInto("`" + outSchemaName + "`.`" + outTableName + "`");
      } else {
        String[] partitionByColumns = partitionedColumnsList.toArray(new String[0]);
        DataFrameWriter<Row> writer = resultds.write().mode(SaveMode.Overwrite);
        String format = MetadataHelper.getPartitionedTableOutputFileFormat(outputTableOptions);
        if (format != null) {
          writer.format(format);
        }
        writer.partitionBy(partitionByColumns).saveAsTable("`" + outSchemaName + "`.`" + outTableName + "`");
      }
      resultds.unpersist();
      return;
    }

    // Hive LLAP Output Table
    logger.info("Writing output data using Hive LLAP Warehouse Connector. Output table: " + outSchemaName + "."
        + outTableName);
    sasContext.createOutputTable();

    resultds.write().format("com.hortonworks.spark.sql.hive.llap.HiveWarehouseConnector").mode(SaveMode.Append)
        .option("database", outSchemaName)
        .option("table", outSchemaName + "." + outTableName).save();

    resultds.unpersist();
  }

  /**
   * Apply the data transformation function to JavaPair RDD that was read from Hadoop. Save the resulting Dataset
   * data to Hadoop file in the format that is specified in the task context
   *
   * @param sasContext
   * @param pairRDD
   * @throws IOException
   */
  private void _applyTransformationFunctionOutputToFile(SASContext sasContext,
      JavaPairRDD<Writable, Writable> pairRDD) throws IOException {

    TaskContext taskContext = sasContext.getTaskContext();
    // Get the user specified file name and format
    String fileName = taskContext.getOutputFileName();
    String fileFormat = taskContext.getOutputFileFormat();
    if (fileFormat == null) {
      // default format is "csv"
      fileFormat = "csv";
    }

    // Apply transformation function to Java Pair RDD
    FilePairToDatasetFunction mapper = sasContext.createFilePairToDatasetFunction();
    JavaRDD<Row> result = pairRDD.mapPartitions(mapper);

    // convert JavaRDD<Row> to Dataset<Row>
    Dataset<Row> resultds = sasContext.createDataset(result);

    // Write Dataset<Row> to file
    DataFrameWriter<Row> writer = resultds.write();
    // Check if overwrite or error if exists
    if (taskContext.isOverwrite()) {
      writer.mode(SaveMode.Overwrite);
    } else {
      writer.mode(SaveMode.ErrorIfExists);
    }

    if (fileFormat.equalsIgnoreCase("parquet")) {
      writer.parquet(fileName);
    } else if (fileFormat.equalsIgnoreCase("orc")) {
      writer.orc(fileName);
    } else if (fileFormat.equalsIgnoreCase("csv") || fileFormat.equalsIgnoreCase("DELIMITED")) {
      // delimited output uses the control character \u0001 as field separator
      Character c = '\u0001';
      String value = String.valueOf(c);
      writer.option("header", false).option("delimiter", value);
      writer.csv(fileName);
    } else if (fileFormat.equalsIgnoreCase("json")) {
      writer.json(fileName);
    } else if (fileFormat.equalsIgnoreCase("text")) {
      writer.json(fileName);
    } else {
      throw new IOException("An invalid output file format was specified [" + fileFormat + "]");
    }
  }

  /**
   * Apply the data transformation function to JavaPair RDD that was read from Hadoop. Return resulting Dataset
   *
   * @param sasContext the sasContext to use
   * @param pairRDD    the pair rdd to use to create the dataset
   * @return the dataset created from the call
   * @throws IOException if the underlying rdd cant be processed
   */
  private Dataset<Row> applyTransformationFunctionOutputToDataset(SASContext sasContext,
      JavaPairRDD<Writable, Writable> pairRDD) throws IOException {

    // Apply transformation function to Java Pair RDD
    FilePairToDatasetFunction mapper = sasContext.createFilePairToDatasetFunction();
    JavaRDD<Row> result = pairRDD.mapPartitions(mapper);

    // convert JavaRDD<Row> to Dataset<Row>
    Dataset<Row> resultds = sasContext.createDataset(result);

    return resultds;
  }

  private List<String> createParallelPayload(TaskContext taskContext) {
    int gridWorkerNodes = taskContext.getGridWorkerNodes();
    int numExecutors = getSparkContext().getExecutorIds().size();
    int numTasksPerExecutor = taskContext.getGridOutputTasksPerExecutor();
    if (numTasksPerExecutor <= 0) {
      numTasksPerExecutor = getSparkContext().conf().getInt("spark.executor.cores", 1);
    }
    int totalTasks = numExecutors * numTasksPerExecutor;
    if (totalTasks < gridWorkerNodes) {
      totalTasks = gridWorkerNodes;
    }

    List<String> list = new ArrayList<>(totalTasks);
    for (int i = 0; i < totalTasks; i++) {
      list.add("EP_TASK-" + i);
    }

    logger.info("Grid Output job info:\n- Compute threads             : "
        + taskContext.getComputeTKThreads()
        + "\n- Tasks per node              : " + numTasksPerExecutor
        + "\n- Number of executors         : " + numExecutors
        + "\n- Number of grid nodes        : " + gridWorkerNodes
        + "\n- Total number of tasks       : " + totalTasks);
    return list;
  }

  // This method creates a list of Strings which will serve as the payload for the passed function. Its length is
  // one more than the larger of the number of grid nodes and the number of running YARN nodes.
  @SuppressWarnings("unused")
  private List<String> createParallelPayload1(TaskContext taskContext) throws IOException {
    // Determine the number of executors that our job is currently running on
    int numExecutors = getSparkContext().getExecutorIds().size();
    // Determine the number of grid nodes that our job is using
    int gridNodes = taskContext.getGridWorkerNodes();
    // Determine the number of nodes in the YARN cluster
    List<String> yarnNodeManagerNodeList = AdminUtil.getRunningNodes(getSparkContext().hadoopConfiguration(), null);
    int yarnNodes = yarnNodeManagerNodeList.size();
    int slices = Math.max(gridNodes, yarnNodes) + 1;
    logger.info("Number of running YARN Node Managers: " + yarnNodes
        + ". Number of Grid Worker Nodes: " + gridNodes
        + ". Number of executors:  " + numExecutors
        + ". Grid Output parallel tasks set to: " + slices);

    // Create the list of payload elements, one per slice, so that the RDD gets as many partitions as slices.
    List<String> list = new ArrayList<String>(slices);
    for (int i = 0; i < slices; i++) {
      list.add("Slice-" + i);
    }

    return list;
  }

  public JavaPairRDD<Writable, Writable> createJavaPairRDDFromFile(SASContext sasContext) {
    JavaPairRDD<Writable, Writable> inputFileRDD = getJavaSparkContext().hadoopRDD(sasContext.getJobConf(),
        HadoopFileInputFormat.class, Writable.class, Writable.class);
    sasContext.getTaskContext().setMapTaskCount(inputFileRDD.getNumPartitions());
    return inputFileRDD;
  }

  public JavaPairRDD<Writable, Writable> createJavaPairRDDFromFile(SASContext sasContext, String keys) {
    if (keys != null && keys.length() > 0) {
      sasContext.getJobConf().set(CodeAcceleratorParms.LOCALORDERBY.getConfigParm(), keys);
      sasContext.getTaskContext().setLocalOrderBy(keys);
    }
    JavaPairRDD<Writable, Writable> inputFileRDD = createJavaPairRDDFromFile(sasContext);
    MapToPairFunction mapToPairFunc = new MapToPairFunction();
    return inputFileRDD.mapToPair(mapToPairFunc);
  }

  /**
   * Create Java PairRDD from Hadoop file and partition by key. If useWholeKey is true, the whole key is used to
   * partition data. If useWholeKey is false, only the shard key that is parsed out from the whole key is used to
   * partition data.
   *
   * @param sasContext
   * @param keys       to be used for partitioning by key
   * @param useWholeKey
   * @param numPartitions
   * @return Data that is partitioned by specified keys
   */
  public JavaPairRDD<Writable, Writable> createJavaPairRDDFromFilePartitionedByKey(
          SASContext sasContext, String keys, boolean useWholeKey, int numPartitions) {
    JavaPairRDD<Writable, Writable> pairedRDD = createJavaPairRDDFromFile(sasContext, keys);

    if (numPartitions == 0) {
      numPartitions = pairedRDD.getNumPartitions();
    }
    CompoundKeyPartitioner partitioner = new CompoundKeyPartitioner(numPartitions, useWholeKey);
    return pairedRDD.partitionBy(partitioner);
  }

  /**
   * Create Java PairRDD from Hadoop file and partition by key. If useWholeKey is true, the whole key is used to
   * partition data. If useWholeKey is false, only the shard key that is parsed out from the whole key is used to
   * partition data.
   *
   * @param sasContext
   * @param keys       to be used for partitioning by key
   * @param useWholeKey
   * @return Data that is partitioned by specified keys
   */
  public JavaPairRDD<Writable, Writable> createJavaPairRDDFromFilePartitionedByKey(
          SASContext sasContext, String keys, boolean useWholeKey) {
    return createJavaPairRDDFromFilePartitionedByKey(sasContext, keys, useWholeKey, 0);
  }

  /**
   * Repartition a Java Pair RDD by using the given partitioner and sort records within partition
   * by using the given comparator.
   *
   * @param pairedRDD     the Java Pair RDD to be partitioned and sorted
   * @param numPartitions the number of partitions for data
   * @return the resulting data where records are sorted within partition
   */
  public JavaPairRDD<Writable, Writable> repartitionAndSortWithinPartitions(
          JavaPairRDD<Writable, Writable> pairedRDD, int numPartitions) {
    if (numPartitions == 0) {
      numPartitions = pairedRDD.getNumPartitions();
    }

    CompoundKeyComparator wholeKeyComparator = new CompoundKeyComparator();
    CompoundKeyPartitioner shardKeyPartitioner = new CompoundKeyPartitioner(numPartitions, false);
    return pairedRDD.repartitionAndSortWithinPartitions(shardKeyPartitioner, wholeKeyComparator);
  }

  /**
   * Repartition a Java Pair RDD by using the given partitioner and sort records within partition
   * by using the given comparator.
   *
   * @param pairRDD the Java Pair RDD to be partitioned and sorted
   * @return the resulting data where records are sorted within partition
   */
  public JavaPairRDD<Writable, Writable> repartitionAndSortWithinPartitions(
          JavaPairRDD<Writable, Writable> pairRDD) {
    return repartitionAndSortWithinPartitions(pairRDD, 0);
  }

  /**
   * Method createJavaPairRDDFromFileGroupedByKey
   * <p>
   * Create Java PairRDD from Hadoop file and group values by key
   *
   * @param sasContext
   * @param keys       to be used for grouping by key
   * @param numPartitions number of partitions, or 0 for the default
   * @return Data that is grouped by specified keys
   */
  public JavaPairRDD<Writable, Iterable<Writable>> createJavaPairRDDFromFileGroupedByKey(
      SASContext sasContext, String keys, int numPartitions) {
    JavaPairRDD<Writable, Writable> pairedRDD = createJavaPairRDDFromFile(sasContext, keys);
    if (numPartitions > 0) {
      return pairedRDD.groupByKey(numPartitions);
    }
    return pairedRDD.groupByKey();
  }

  /**
   * Method createJavaPairRDDFromFileGroupedByKey
   * <p>
   * Create Java PairRDD from Hadoop file and group values by key
   *
   * @param sasContext
   * @param keys       to be used for grouping by key
   * @return Data that is grouped by specified keys
   */
  public JavaPairRDD<Writable, Iterable<Writable>> createJavaPairRDDFromFileGroupedByKey(
      SASContext sasContext, String keys) {
    return createJavaPairRDDFromFileGroupedByKey(sasContext, keys, 0);
  }

  /**
   * Run the grid output tasks that write the data to a Hadoop file, and write the output metadata.
   *
   * @param jobConfFileName name of the XML file containing the task context
   * @throws IOException
   */
  public void gridOutputToFile(String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    try {
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
      TaskContext taskContext = sasContext.getTaskContext();
      // Delete any existing output folder
      deleteOutputFolder(taskContext);

      List<String> payload = createParallelPayload(taskContext);
      JavaRDD<String> rdd = getJavaSparkContext().parallelize(payload, payload.size());
      // Store the actual number of map tasks in the task context
      taskContext.setMapTaskCount(payload.size());

      ParallelizeVoidFunction parallelFunction = sasContext.createParallelizeVoidFunction();

      // Write output metadata XML to file
      writeOutputMetaData(taskContext);
      rdd.foreach(parallelFunction);

      rdd.unpersist();
    } finally {
      if (sasContext != null) {
        UtilityFunctions.deleteTemporaryFiles(sasContext.getJobConf());
      }
    }
  }

  /**
   * Return the processed data as a Dataset to be later on written somewhere
   *
   * @param sasContext
   * @return Dataset containing the processed data from data provider
   * @throws IOException
   */
  public Dataset<Row> gridOutputToDataset(SASContext sasContext) throws IOException {
    TaskContext taskContext = sasContext.getTaskContext();
    List<String> payload = createParallelPayload(taskContext);
    JavaRDD<String> rdd = getJavaSparkContext().parallelize(payload, payload.size());
    // Store the actual number of map tasks in the task context
    taskContext.setMapTaskCount(payload.size());

    ParallelizePartitionFunction parallelFunction = sasContext.createParallelizePartitionFunction();
    JavaRDD<Row> result = rdd.mapPartitions(parallelFunction);
    return sasContext.createDataset(result);
  }

  /**
   * Method gridOutputToTable
   * <p>
   * Write the Dataset data to the specified schema and table
   *
   * @param sasContext SASContext
   * @throws IOException
   */
  public void gridOutputToTable(SASContext sasContext) throws IOException {
    Dataset<Row> resultds = gridOutputToDataset(sasContext);
    processGenericOutputToTable(sasContext, resultds);
  }

  /**
   * Method readHadoopFileOutputToDataset
   * <p>
   * Apply user data processing function to a Hadoop File RDD
   *
   * @param jobConfFileName name of the XML file containing the task context
   * @return Dataset containing the resulting data
   * @throws IOException
   */
  public Dataset<Row> readHadoopFileOutputToDataset(String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    try {
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);

      TaskContext taskContext = sasContext.getTaskContext();
      // Delete any existing output folder
      deleteOutputFolder(taskContext);
      JavaPairRDD<Writable, Writable> pairRDD = createJavaPairRDDFromFile(sasContext);
      return applyTransformationFunctionOutputToDataset(sasContext, pairRDD);
    } finally {
      if (sasContext != null) {
        UtilityFunctions.deleteTemporaryFiles(sasContext.getJobConf());
      }
    }
  }

  /**
   * Method readHadoopFileOutputToTable
   * <p>
   * Apply user data processing function to a Hadoop File RDD and save result to output table
   *
   * @param jobConfFileName name of the XML file containing the task context
   * @throws IOException
   */
  public void readHadoopFileOutputToTable(String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    try {
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);

      TaskContext taskContext = sasContext.getTaskContext();
      // Delete any existing output folder
      deleteOutputFolder(taskContext);
      JavaPairRDD<Writable, Writable> pairRDD = createJavaPairRDDFromFile(sasContext);
      Dataset<Row> resultds = applyTransformationFunctionOutputToDataset(sasContext, pairRDD);
      logger.info("Applying transformation function. Output to table: " + taskContext.getOutputSchemaName() + "."
          + taskContext.getOutputTable());
      // save the dataset output to Hive table
      processGenericOutputToTable(sasContext, resultds);
      pairRDD.unpersist();
    } finally {
      if (sasContext != null) {
        UtilityFunctions.deleteTemporaryFiles(sasContext.getJobConf());
      }
    }
  }

  /**
   * Read the output of a DP Hadoop file write and apply the file pair function to each partition of the
   * Hadoop File based JavaPairRDD in Grid Input Mode
   *
   * @param jobConfFileName
   * @throws IOException
   */
  public void readHadoopFileOutputToGridInput(String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    try {
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
      // Read the output of a DP Hadoop file write and apply the file pair function
      // to each partition of the Hadoop File based JavaPairRDD
      JavaPairRDD<Writable, Writable> pairRDD = createJavaPairRDDFromFile(sasContext);
      FilePairToFileFunction mapper = sasContext.createFilePairToFileFunction();
      logger.info("Applying action function. Output to Grid Input Mode.");
      pairRDD.foreachPartition(mapper);
      pairRDD.unpersist();
    } finally {
      if (sasContext != null) {
        UtilityFunctions.deleteTemporaryFiles(sasContext.getJobConf());
      }
    }
  }

  /**
   * Method readHadoopFileOutputToFile
   * <p>
   * Apply user data processing function to a Hadoop File RDD and save result to the output file
   *
   * @param jobConfFileName
   * @throws IOException
   */
  public void readHadoopFileOutputToFile(String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    try {
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
      // Delete any existing output folder
      TaskContext taskContext = sasContext.getTaskContext();

      deleteOutputFolder(taskContext);
      JavaPairRDD<Writable, Writable> pairRDD = createJavaPairRDDFromFile(sasContext);

      // Read the output of a DP Hadoop file write and apply the file pair function
      // to each partition of the Hadoop File based JavaPairRDD
      FilePairToFileFunction mapper = sasContext.createFilePairToFileFunction();
      // Write output metadata XML to file
      writeOutputMetaData(taskContext);
      logger.info("Applying action function. Output to: " + taskContext.getOutputFileName());
      pairRDD.foreachPartition(mapper);
      pairRDD.unpersist();
    } finally {
      if (sasContext != null) {
        UtilityFunctions.deleteTemporaryFiles(sasContext.getJobConf());
      }
    }
  }

  /**
   * Method readHadoopFileUsingStandardFramework
   * <p>
   * Apply user data processing function to a Hadoop File RDD and choose result output method based on context
   *
   * @param jobConfFileName
   * @throws IOException
   */
  public void readHadoopFileUsingStandardFramework(String jobConfFileName) throws IOException {
    SASContext sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
    TaskContext taskContext = sasContext.getTaskContext();
    // Apply user data processing function to a Hadoop file RDD and choose result output method based on context
    // Choices are: output table, Grid Input Mode, output file
    if (taskContext.getOutputTable() != null) {
      readHadoopFileOutputToTable(jobConfFileName);

    } else if (taskContext.getGridMode() != Constants.GRID_MODE_NONE) {
      readHadoopFileOutputToGridInput(jobConfFileName);

    } else {
      readHadoopFileOutputToFile(jobConfFileName);
    }
  }

  public void drive() throws IOException {
    logger.info("Nothing to drive.");
  }

  public void test() {

  }

}
