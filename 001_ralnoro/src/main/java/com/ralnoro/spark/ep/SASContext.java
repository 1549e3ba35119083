/*
 * Builds and configures a shared TaskContext on the Spark driver, then turns it into one Spark
 * partition function that runs an embedded process over Datasets, Hadoop file pairs or partitioned
 * pairs. A constructor loads executor settings from SparkConf, registers a TaskAccumulator and
 * reads the DS2 bytes. Each create method sets the record format or order keys, fills in the input
 * metadata (HDMD) and gets the output schema by running a DS2 prepare on the driver. It then
 * broadcasts the context to the new function instance. Callers may then create the output table,
 * build SELECT text from Hive metadata, or use the static runModel entry points.
 */
package com.ralnoro.spark.ep;

import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.KeyDefinition;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.spark.ep.channels.file.HadoopFileInputFormat;
import com.ralnoro.spark.ep.functions.DatasetToDatasetFunction;
import com.ralnoro.spark.ep.functions.DatasetToFileFunction;
import com.ralnoro.spark.ep.functions.DatasetToPairFunction;
import com.ralnoro.spark.ep.functions.DatasetToWireFunction;
import com.ralnoro.spark.ep.functions.DoNothingDatasetVoidFunction;
import com.ralnoro.spark.ep.functions.DriverBroadcastInfo;
import com.ralnoro.spark.ep.functions.FilePairToDatasetFunction;
import com.ralnoro.spark.ep.functions.FilePairToFileFunction;
import com.ralnoro.spark.ep.functions.FilePairToPairFunction;
import com.ralnoro.spark.ep.functions.GenericFunction;
import com.ralnoro.spark.ep.functions.PairPartitionedToDatasetFunction;
import com.ralnoro.spark.ep.functions.PairPartitionedToFileFunction;
import com.ralnoro.spark.ep.functions.PairPartitionedToPairFunction;
import com.ralnoro.spark.ep.functions.ParallelizePartitionFunction;
import com.ralnoro.spark.ep.functions.ParallelizeVoidFunction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.types.StructType;

import scala.reflect.ClassManifestFactory;

/**
 * Each instance owns one TaskContext and allows at most one registered function. The create
 * methods are synchronized on the instance, so two threads cannot both pass the one-function
 * check.
 */
public class SASContext {
	private static final Logger logger = Logger.getLogger(SASContext.class);
	/**
	 * Shared by every instance and set once in the static block. getOutputMetadataFromPrepare
	 * assigns it again on each call.
	 */
	private static DynamicEmbeddedProcess epNativeInterface;
	/**
	 * Default string column length that internalRunModel copies into each new context.
	 * setMaxColumnLength changes it for later calls only.
	 */
	private static int dbMaxText = 1024;
	private TaskContext taskContext;
	private final SparkContext sparkContext;
	private final SparkSession sparkSession;
	private JobConf jobConf;
	private GenericFunction registeredFunctionInstance;
	/**
	 * Set only by generateSQLStatement. When present it takes precedence over every other metadata
	 * source in augmentTaskContext(Dataset).
	 */
	private Hdmd tableHdmdFromTemplate;

	static {
		/*
		 * create an instance of the Dynamic Embedded Process.
		 */
		try {
			// A failure here becomes a RuntimeException during class initialization, so the first
			// use of SASContext fails with ExceptionInInitializerError.
			epNativeInterface = DynamicEmbeddedProcess.getInstance();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Leaves taskContext null; only the two constructors below create one.
	 */
	SASContext(SparkSession spark) {
		sparkSession = spark;
		sparkContext = sparkSession.sparkContext();
	}

	SASContext(SparkSession spark, String ds2FileName, boolean isItemStore)
			throws IOException {
		this(spark);
		// The context must exist before the DS2 name is stored, and the name must be stored before
		// initializeSASContext, because loadDS2FileIntoTaskContext reads it there.
		createGlobalTaskContext();
		if (isItemStore) {
			taskContext.setDs2ItemStoreFileName(ds2FileName);
		} else {
			taskContext.setDs2FileName(ds2FileName);
		}
		initializeSASContext();
	}

	SASContext(SparkSession spark, JobConf jobConf) throws IOException {
		this(spark);
		createGlobalTaskContext();
		this.jobConf = jobConf;
		// The JobConf is copied into the context first, so initializeSASContext then overrides or
		// adds the Spark settings on top of it.
		taskContext.populateTaskContext(jobConf);
		initializeSASContext();
	}

	public TaskContext getTaskContext() {
		return taskContext;
	}

	/**
	 * Short alias that returns the same object as getTaskContext.
	 */
	public TaskContext tc() {
		return taskContext;
	}

	private void createGlobalTaskContext() {
		taskContext = new TaskContext();
		taskContext.setSparkEP(true);
	}

	private void validateRegisteredFunction() throws IOException {
		// Only the create paths that go through createCommonDatasetFunction or
		// createCommonFileFunction call this check. A second such call on the same context throws,
		// so a new SASContext is needed for each function.
		if (registeredFunctionInstance != null)
			throw new IOException(
					"A function is already assigned to the SAS Context.");
	}

	private GenericFunction newFunctionInstance(
			Class<? extends GenericFunction> functionClass) throws IOException {
		try {
			// This must run before the broadcast: when the grid mode is not an input mode, it runs
			// the DS2 prepare, which stores the output metadata XML and info in taskContext, so
			// the broadcast copy carries them.
			ExpressionEncoder<Row> encoder = createOutputDatasetRowEncoder();

			/* Broadcast the taskContext */
			Broadcast<TaskContext> broadcastTaskContext = 
					sparkContext.broadcast(this.taskContext, ClassManifestFactory.fromClass(TaskContext.class));
			
			/* Get a reference to a constructor that takes a broadcast
			 * variable as its single argument. */ 
			Constructor<? extends GenericFunction> constructor = functionClass.getConstructor(Broadcast.class);
			
			/* Create an instance of the function */
			registeredFunctionInstance = constructor.newInstance(broadcastTaskContext);
			// encoder is null in CAS or HPA grid input mode, so the function keeps whatever row
			// encoder it has by default.
			if (encoder != null)
				registeredFunctionInstance.setRowEncoder(encoder);
		} catch (Exception e) {
			// IOExceptions pass through unchanged; reflection and Spark exceptions are wrapped so
			// callers handle one type.
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e);
		}
		return registeredFunctionInstance;
	}

	/**
	 * Shared path for the Dataset-based and parallelize functions. A null tableDataset skips input
	 * metadata setup, which the parallelize variants rely on.
	 */
	private GenericFunction createCommonDatasetFunction(
			Class<? extends GenericFunction> functionClass, Dataset<?> tableDataset)
			throws IOException {
		validateRegisteredFunction();

		// Input metadata must be in taskContext before newFunctionInstance, because the prepare
		// and the broadcast both read it.
		if (tableDataset != null)
			augmentTaskContext(tableDataset);

		return newFunctionInstance(functionClass);
	}

	/**
	 * The input metadata comes from the task context, not from a Dataset, so either a metadata
	 * file name or a MetadataInfo must already be set.
	 */
	private GenericFunction createCommonFileFunction(Class<? extends GenericFunction> functionClass)
			throws IOException {
		validateRegisteredFunction();

		String inputHdmd = taskContext.getInputMetadataFileName();
		MetadataInfo metaInfo = taskContext.getInputMetadataInfo();
		if (inputHdmd == null && metaInfo == null) {
			throw new IOException(
					"An input metadata file name must be provided in the Task Context.");
		}

		// In-memory metadata wins over the file name when both are set; its HDMD bytes are parsed
		// again and stored back into the context.
		if (metaInfo != null)
			augmentTaskContext(metaInfo.getHdmdBytes());
		else
			augmentTaskContext(inputHdmd);

		return newFunctionInstance(functionClass);
	}

	public JobConf getJobConf() {
		return jobConf;
	}

	public synchronized ParallelizeVoidFunction createParallelizeVoidFunction()
			throws IOException {
		return (ParallelizeVoidFunction) createCommonDatasetFunction(
				ParallelizeVoidFunction.class, null);
	}

	public synchronized DoNothingDatasetVoidFunction createDoNothingDatasetVoidFunction() throws IOException {
		return (DoNothingDatasetVoidFunction) 
				createCommonDatasetFunction(DoNothingDatasetVoidFunction.class, null);
	}
	
	public synchronized ParallelizePartitionFunction createParallelizePartitionFunction()
			throws IOException {
		return (ParallelizePartitionFunction) createCommonDatasetFunction(
				ParallelizePartitionFunction.class, null);
	}

	public synchronized DatasetToDatasetFunction createDatasetToDatasetFunction(
			Dataset<Row> tableDataset) throws IOException {
		// The format is set before the broadcast inside createCommonDatasetFunction, so the
		// executors see NATIVE output.
		taskContext.setOutputRecordFormat("NATIVE");
		return (DatasetToDatasetFunction) 
				createCommonDatasetFunction(DatasetToDatasetFunction.class, tableDataset);
	}

	public synchronized DatasetToDatasetFunction createPartitionMapperFunction(
			Dataset<Row> tableDataset) throws IOException {
		// Alias; it shares the single-function limit with createDatasetToDatasetFunction.
		return createDatasetToDatasetFunction(tableDataset);
	}

	public synchronized DatasetToFileFunction createDatasetToFileFunction(
			Dataset<Row> tableDataset) throws IOException {
		return (DatasetToFileFunction) 
				createCommonDatasetFunction(DatasetToFileFunction.class, tableDataset);
	}

	public synchronized DatasetToFileFunction createPartitionMapperVoidFunction(Dataset<Row> tableDataset)
			throws IOException {
		return createDatasetToFileFunction(tableDataset);
	}

	public synchronized FilePairToDatasetFunction createFilePairToDatasetFunction()
			throws IOException {
		taskContext.setOutputRecordFormat("NATIVE");
		return (FilePairToDatasetFunction) createCommonFileFunction(FilePairToDatasetFunction.class);
	}

	public synchronized FilePairToFileFunction createFilePairToFileFunction()
			throws IOException {
		return (FilePairToFileFunction) createCommonFileFunction(FilePairToFileFunction.class);
	}

	public synchronized FilePairToPairFunction createFilePairToPairFunction()
			throws IOException {
		taskContext.setOutputRecordFormat("FIXED");
		return (FilePairToPairFunction) createCommonFileFunction(FilePairToPairFunction.class);
	}
	
	public synchronized FilePairToPairFunction createFilePairToPairFunction(String keys)
			throws IOException {
		// The order keys stay in the context even if the creation below throws.
		taskContext.setLocalOrderBy(keys);
		return createFilePairToPairFunction();
	}

	public synchronized PairPartitionedToPairFunction createPairPartitionedToPairFunction()
			throws IOException {
		taskContext.setOutputRecordFormat("FIXED");
		return (PairPartitionedToPairFunction) createCommonFileFunction(PairPartitionedToPairFunction.class);
	}

	public synchronized PairPartitionedToPairFunction createPairPartitionedToPairFunction(String keys)
			throws IOException {
		taskContext.setLocalOrderBy(keys);
		return createPairPartitionedToPairFunction();
	}
	
	public synchronized DatasetToPairFunction createDatasetToPairFunction(Dataset<Row> tableDataset)
			throws IOException {
		taskContext.setOutputRecordFormat("FIXED");
		return (DatasetToPairFunction) createCommonDatasetFunction(DatasetToPairFunction.class, tableDataset);
	}
	
	public synchronized DatasetToPairFunction createDatasetToPairFunction(Dataset<Row> tableDataset,String keys)
			throws IOException {
		taskContext.setLocalOrderBy(keys);
		return createDatasetToPairFunction(tableDataset);
	}
	
	public synchronized PairPartitionedToDatasetFunction createPairPartitionedToDatasetFunction()
			throws IOException {
		taskContext.setOutputRecordFormat("NATIVE");
		return (PairPartitionedToDatasetFunction) createCommonFileFunction(PairPartitionedToDatasetFunction.class);
	}

	public synchronized PairPartitionedToFileFunction createPairPartitionedToFileFunction()
			throws IOException {
		return (PairPartitionedToFileFunction) createCommonFileFunction(PairPartitionedToFileFunction.class);
	}

	/**
	 * The same host string fills both the host name and the IP address fields.
	 */
	public DatasetToWireFunction createDatasetToWireFunction(
			String callBackHost, int callBackPort) {
		DriverBroadcastInfo driverInfo = new DriverBroadcastInfo();
		driverInfo.setHostName(callBackHost);
		driverInfo.setHostIpAddress(callBackHost);
		driverInfo.setPortNumber(callBackPort);
		return createDatasetToWireFunction(driverInfo);
	}

	/**
	 * Unlike the other create methods, this is not synchronized and neither checks nor sets
	 * registeredFunctionInstance, and only the driver info is broadcast, not the task context.
	 */
	public DatasetToWireFunction createDatasetToWireFunction(
			DriverBroadcastInfo driverInfo) {
		Broadcast<DriverBroadcastInfo> broadcastInfo = sparkContext
				.broadcast(driverInfo,
						ClassManifestFactory
								.fromClass(DriverBroadcastInfo.class));
		return new DatasetToWireFunction(broadcastInfo);
	}

	/**
	 * Precondition: a function must have been created, outside grid input mode, so the prepare has
	 * stored the output metadata XML. Returns the CREATE TABLE text that was run.
	 */
	public String createOutputTable() throws IOException {
		String schemaName = taskContext.getOutputSchemaName();
		String tableName = taskContext.getOutputTable();
		String tableOptions = taskContext.getOutputTableOptions();
		byte[] outputHdmdXML = taskContext.getOutputMetadataXML();

		if (outputHdmdXML == null)
			throw new IOException("The output metadata does not exist. "
					+ "A function must be created before you create the output table.");

		if (tableName == null || tableName.length() == 0)
			throw new IOException("Output table name must be specified or set "
					+ "in the Task Context before calling into this method.");

		// An empty or missing schema defaults to "default", and that value is written back so
		// later steps use the same schema.
		if (schemaName == null || schemaName.length() == 0) {
			schemaName = "default";
			taskContext.setOutputSchemaName(schemaName);
		}

		ByteArrayInputStream hdmdStream = new ByteArrayInputStream(outputHdmdXML);
		Hdmd hdmd;
		try {
			hdmd = HdmdFactory.createHdmd(hdmdStream);
			hdmdStream.close();
		} catch (JAXBException e) {
			throw new IOException(e);
		}

		List<Hdmd.Columns.Column> hdmdColumns;
		/*
		 * With table options, keep a copy of the full column list before the
		 * partition columns are removed from the HDMD.
		 */
		if (tableOptions != null && tableOptions.length() > 0) {
			hdmdColumns = new ArrayList<>(hdmd.getColumns().getColumn());
			MetadataHelper.removePartitionedColumnsFromHDMD(hdmd, tableOptions);
		} else
			hdmdColumns = hdmd.getColumns().getColumn();

		StringBuffer sqlTxt = MetadataHelper.constructCreateTableSQLStatement(
				hdmd, schemaName, tableName, tableOptions, null);
		
		logger.info(sqlTxt.toString());

		// Without Hive LLAP or the warehouse connector, the DDL goes through the SparkSession and
		// the string column types are then altered. Otherwise the warehouse session runs the DDL
		// and no string column alteration follows.
		if (!SparkSessionManager.isHiveLLAP()
				&& !UtilityFunctions.useHiveWarehouseConnector()) {
			
			// With overwrite set, any existing table is dropped first, so the CREATE below does
			// not clash with it.
			if (taskContext.isOverwrite()) {
				sparkSession.sql("DROP TABLE IF EXISTS `" + schemaName + "`.`"
						+ tableName + "`");
			}
			sparkSession.sql(sqlTxt.toString());

			/*
			 * Alter table to change data type of all string columns to match string
			 * length of underlying natural store string length
			 */

			MetadataHelper.alterTableChangeStringColumnDataType(
					sparkContext.hadoopConfiguration(), hdmdColumns,
					schemaName, tableName);
		
		} else {
			HiveWarehouseSessionImpl hiveSession = 
					SparkSessionManager.getHiveWarehouseSession();
			if (taskContext.isOverwrite()) {
				hiveSession.dropTable("`" + schemaName + "`.`"
							+ tableName + "`", true, true);
			}
			hiveSession.executeUpdate(sqlTxt.toString());
		}
		return sqlTxt.toString();
	}

	/**
	 * Creates a typed dataset from the RDD using a Java bean encoder for the
	 * given bean class.
	 * 
	 * @param jrdd
	 * @param beanClass
	 * @return The dataset object.
	 */
	public <T> Dataset<T> createDataset(JavaRDD<T> jrdd, Class<T> beanClass) {
		/* Need to assume that this RDD will have a SPARK bean encoder */
		Encoder<T> encoder = ExpressionEncoder.javaBean(beanClass);
		return sparkSession.createDataset(jrdd.rdd(), encoder);
	}

	public Dataset<Row> createDataset(JavaRDD<Row> jrdd) {
		// Precondition: a function must already be registered on this context, or
		// registeredFunctionInstance is null and this throws NullPointerException. The rows must
		// match the output schema from that function's prepare.
		return sparkSession.createDataset(jrdd.rdd(), registeredFunctionInstance.getRowEncoder());
	}

	/**
	 * Reads the input files as Writable pairs through HadoopFileInputFormat and maps each
	 * partition with a new FilePairToDatasetFunction. Because that function is registered, this
	 * can run only once per context and not after another create call.
	 */
	public Dataset<Row> applyEPHadoopFileFunction() throws IOException {
		JavaSparkContext javaSparkCtxt = JavaSparkContext.fromSparkContext(sparkContext);
		// The JobConf is built from the current context, so the input file name and metadata must
		// be set in taskContext before this call.
		JobConf localJobConf = taskContext.createJobConfiguration(javaSparkCtxt.hadoopConfiguration());
		JavaPairRDD<Writable, Writable> pairRDD = javaSparkCtxt.hadoopRDD(
				localJobConf, HadoopFileInputFormat.class, Writable.class, Writable.class);
		FilePairToDatasetFunction mapper = createFilePairToDatasetFunction();
		JavaRDD<Row> result = pairRDD.mapPartitions(mapper);
		return sparkSession.createDataset(result.rdd(), mapper.getRowEncoder());
	}
	
	/**
	 * Stores the names and keys in the task context, caches the table HDMD for later
	 * augmentTaskContext calls, and returns HiveQL text. Example: schema s, table t, no template,
	 * partition key a and one descending order key b gives SELECT * FROM `s`.`t` DISTRIBUTE BY `a`
	 * SORT BY `b` DESC , with a trailing space after DESC.
	 */
	public String generateSQLStatement(String schemaName, String tableName,
			String partitionBy,	String localOrderBy, String templateMetadataFileName)
			throws IOException {

		taskContext.setInputSchemaName(schemaName);
		taskContext.setInputTable(tableName);
		taskContext.setPartitionBy(partitionBy);
		taskContext.setLocalOrderBy(localOrderBy);
		taskContext.setTemplateMetadata(templateMetadataFileName);

		/* First save the HDMD from Hive */
		tableHdmdFromTemplate = MetadataHelper.createHdmdFromHiveMetaStore(
				sparkContext.hadoopConfiguration(), schemaName, tableName,
				taskContext.getDbMaxText(), false);

		if (taskContext.getTraceLevel() >= 10) {
			byte[] bytes = HdmdFactory.createXml(tableHdmdFromTemplate);
			logger.info("Input HDMD from Hive Metastore with no select list processing:\n" + new String(bytes));
		}

		StringBuffer sqlTxt;
		// With a template, the helper returns the select list built from the template against the
		// table HDMD, and the FROM clause is appended to it.
		if (templateMetadataFileName != null && templateMetadataFileName.length() != 0) {
			sqlTxt = MetadataHelper.generateSelectedColumnsUsingTemplateHdmd(
					sparkContext.hadoopConfiguration(),
					tableHdmdFromTemplate, 
					templateMetadataFileName, taskContext.getTraceLevel());
		} else {
			sqlTxt = new StringBuffer("SELECT * ");
		}
		sqlTxt.append(" FROM `")
			.append(schemaName).append("`.`")
			.append(tableName).append("`");
		// Both partitionBy and localOrderBy must be non-empty; if only one is given, neither
		// DISTRIBUTE BY nor SORT BY is appended.
		if (partitionBy != null && partitionBy.length() > 0 
				&& localOrderBy != null && localOrderBy.length() > 0) {
			KeyDefinition[] partitionByKeys = KeyDefinition.createKeysDefinition(partitionBy);

			sqlTxt.append(" DISTRIBUTE BY ");
			for (int i = 0; i < partitionByKeys.length; i++) {
				sqlTxt.append("`").append(partitionByKeys[i].getKeyName()).append("`");
				// A comma is written between keys only, never after the last one.
				if (i + 1 < partitionByKeys.length)
					sqlTxt.append(", ");
			}
	
			KeyDefinition[] localOrderByKeys = KeyDefinition.createKeysDefinition(localOrderBy);
	
			sqlTxt.append(" SORT BY ");
			for (int i = 0; i < localOrderByKeys.length; i++) {
				sqlTxt.append("`").append(localOrderByKeys[i].getKeyName()).append("`");
				if (localOrderByKeys[i].isDescending())
					sqlTxt.append(" DESC ");
				if (i + 1 < localOrderByKeys.length)
					sqlTxt.append(", ");
			}
		}

		logger.info("Generated SQL statement: " + sqlTxt.toString());
		return sqlTxt.toString();
	}

	private void initializeSASContext() throws IOException {
		// Values from this site file, when found, become system properties before the SparkConf
		// settings below are read.
		Configuration sasepConfig = SparkUtils.loadSASEPSite(sparkContext.hadoopConfiguration());
		if (sasepConfig != null)
			EpConfiguration.setSystemProperties(sasepConfig);

		SparkConf sparkConf = sparkContext.conf();

		taskContext.setTaskType((short) 3); // SPARK

		/*
		 * This value is the memory per executor for SPARK jobs. 
		 * It will serve like the mapreduce.map.memory.mb in MapReduce jobs.
		 */
		String maxMemoryS = sparkConf.get(
				"spark.executor.memory", "4g");
		// With the default "4g" this is 4 × 1024³ = 4294967296 bytes.
		long maxMemory = getMaxTaskMemory(maxMemoryS);

		taskContext.setMaxTaskMemory(maxMemory);

		/*
		 * Set the maximum size of the input buffer for each task. The actual
		 * buffer will contain more bytes due to encoding. Roughly (number of
		 * columns * 4) bytes * numberOfRows. This is a config parm in the spark
		 * file.
		 */
		int inBufferSize = sparkConf.getInt("spark."
				+ InputParms.SAS_EP_OPTIMAL_INPUT_BUFFER_SIZE_MB
						.getConfigParm(), 1);
		taskContext.setOptimalInputBufferSize(inBufferSize); // in megabytes

		int inThreads = sparkConf.getInt(
				"spark." + InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), 1);
		taskContext.setInputThreads(inThreads);

		int outThreads = sparkConf.getInt(
				"spark." + InputParms.SAS_EP_OUTPUT_THREADS.getConfigParm(), 1);
		taskContext.setOutputThreads(outThreads);

		int computeThreads = sparkConf
				.getInt("spark."
						+ InputParms.SAS_EP_COMPUTE_THREADS.getConfigParm(), 1);
		taskContext.setComputeTKThreads(computeThreads);

		int traceLevel = sparkConf.getInt(
				"spark." + InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 0);
		// A zero or absent setting leaves the trace level the TaskContext already has, for example
		// one set from a JobConf.
		if (traceLevel != 0)
			taskContext.setTraceLevel((short) traceLevel);

		/*
		 * Number of tasks (threads) for the output task of type GRID
		 */
		int numTasksPerExecutor = sparkConf
				.getInt("spark."
						+ InputParms.SAS_EP_HPA_OUTPUT_TASKS_PER_EXECUTOR
								.getConfigParm(), 0);
		// Zero or a negative per-executor value falls back to the per-node setting, which itself
		// defaults to 0.
		if (numTasksPerExecutor <= 0)
			numTasksPerExecutor = sparkConf
					.getInt("spark."
							+ InputParms.SAS_EP_HPA_OUTPUT_TASKS_PER_NODE
									.getConfigParm(), 0);
		taskContext.setGridOutputTasksPerExecutor(numTasksPerExecutor);

		/*
		 * Number of concurrent nodes for the output task of type GRID
		 */
		int gridOutputConcurrentNodes = sparkConf
				.getInt("spark."
						+ InputParms.SAS_EP_HPA_OUTPUT_CONCURRENT_NODES
								.getConfigParm(), 0);
		taskContext.setGridOutputConcurrentNodes(gridOutputConcurrentNodes);

		/*
		 * This is needed when we want the statistics amount all
		 * tasks/executors. See print below.
		 */

		registerTaskAccumulator();

		/* Load the DS2 information in the task context */
		loadDS2FileIntoTaskContext();

		// A new random identifier for each SASContext.
		String uuid = UUID.randomUUID().toString();
		taskContext.setIdentifier(uuid);

		// Controller host and port are recorded only if a TaskController was started in this JVM
		// before the context was built.
		if (TaskController.isStarted()) {
			String ipAddress = TaskController.getIPAddress();
			int port = TaskController.getPort();
			taskContext.setTaskControllerHost(ipAddress);
			taskContext.setTaskControllerPort(port);
		}
	}

	private void registerTaskAccumulator() {
		TaskAccumulator taskAccumulator = new TaskAccumulator();
		taskContext.setTaskAccumulator(taskAccumulator);
		// Registration lets print read counts merged from all executors once actions have run.
		sparkContext.register(taskAccumulator);
	}

	private void loadDS2FileIntoTaskContext() throws IOException {
		Configuration hadoopConf = sparkContext.hadoopConfiguration();

		byte[] ds2Bytes = taskContext.getDs2Bytes();
		// Bytes already in the context, for example from a JobConf, are kept; only a null or empty
		// array triggers a read of the file named by getDs2FileName.
		if (ds2Bytes == null || ds2Bytes.length == 0) {
			String ds2FileName = taskContext.getDs2FileName();
			ds2Bytes = UtilityFunctions.getDS2BytesFromFile(hadoopConf,
					ds2FileName);
			taskContext.setDs2Bytes(ds2Bytes);
		}
	}

	/**
	 * Returns null in CAS or HPA grid input mode, because no output HDMD is produced there.
	 * Otherwise it builds a Row encoder whose schema comes from the prepared output metadata.
	 */
	private ExpressionEncoder<Row> createOutputDatasetRowEncoder()
			throws IOException {
		if (taskContext.getGridMode() == Constants.GRID_MODE_CAS_INPUT
				|| taskContext.getGridMode() == Constants.GRID_MODE_HPA_INPUT) {
			logger.info("Grid INPUT mode does not produce an output HDMD. Skipping DS2 prepare at driver level.");
			return null;
		} else {
			MetadataInfo outputMetadata = getOutputMetadataFromPrepare();
			StructType outputStructType = MetadataHelper
					.createSparkSchemaFromHdmd(outputMetadata);
			if (taskContext.getTraceLevel() >= 10)
				MetadataHelper.dumpStructType(outputStructType, "Output HDMD");
			return ExpressionEncoder.apply(outputStructType);
		}
	}

	/**
	 * Source order for the input HDMD: the cached table HDMD from generateSQLStatement, then a
	 * metadata file for a named input table, then the Hive Metastore, then the Dataset schema.
	 * Every source is serialized to XML and handled by the byte overload.
	 */
	private void augmentTaskContext(Dataset<?> tableDataset)
			throws IOException {
		Hdmd hdmd;

		if (tableHdmdFromTemplate != null) {
			hdmd = tableHdmdFromTemplate;
		} else {
			String tableName = taskContext.getInputTable();

			// When an input table name is set, the Dataset schema is not used at all, even if it
			// differs from the table.
			if (tableName != null) {

				String inputMetadataFileName = taskContext.getInputMetadataFileName();
				String schemaName = taskContext.getInputSchemaName();
				
				if (inputMetadataFileName != null) {
					hdmd = HdmdFactory.getHdmdSingleton(
							sparkContext.hadoopConfiguration(),
							inputMetadataFileName);
					logger.info("Metadata for table " + schemaName + "."
							+ tableName + " was provided by application submitter: "
							+ inputMetadataFileName + ".");
				} else {
					hdmd = MetadataHelper.createHdmdFromHiveMetaStore(
							sparkContext.hadoopConfiguration(),
							schemaName, tableName,
							taskContext.getDbMaxText());
					logger.info("Metadata for table " + schemaName + "."
							+ tableName + " was retrieved from Hive Metastore.");
				}
			} else {

				hdmd = MetadataHelper.createHdmdFromSparkSchema(tableDataset.schema(),
						taskContext.getDbMaxText());
				logger.info("Metadata was retrieved from Spark Dataset.");
			}
		}
		byte[] hdmdBytes = HdmdFactory.createXml(hdmd);
		augmentTaskContext(hdmdBytes);
	}

	private void augmentTaskContext(String inputMetadataFileName)
			throws IOException {
		try {
			FileMetadata fileMeta = new FileMetadata();
			byte[] hdmdBytes = fileMeta.getMetadataBytes(inputMetadataFileName,
					sparkContext.hadoopConfiguration());
			// The file name is stored only after its bytes were read, so a failed read leaves the
			// previous name in place.
			taskContext.setInputMetadataFileName(inputMetadataFileName);
			augmentTaskContext(hdmdBytes);
		} catch (MetadataException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Final step of every augment path: parses the HDMD bytes and stores the parsed info, the raw
	 * XML, the input directory and the estimated record length in the context.
	 */
	private void augmentTaskContext(byte[] hdmdBytes) throws IOException {
		if (taskContext.getTraceLevel() >= 10) {
			logger.info("Input HDMD:");
			logger.info(new String(hdmdBytes));
		}

		FileMetadata fileMeta = new FileMetadata();
		MetadataInfo inputMetadataInfo = fileMeta.getMetadata(hdmdBytes);
		taskContext.setInputMetadataInfo(inputMetadataInfo);
		taskContext.setInputMetadataXML(hdmdBytes);
		taskContext.setInputFileName(inputMetadataInfo.getInputDir());

		String userInputFormat = inputMetadataInfo.getUserInputFormat();
		// Only a CUSTOM file type read by that exact input format class turns on CLOB
		// serialization of text; any other reader keeps the default.
		if (userInputFormat != null
				&& inputMetadataInfo.getFileType().equals("CUSTOM")
				&& userInputFormat.equals("x.com.sas.text.docconv.DocConvInputFormat")) {
			logger.info("Custom Reader will process Text Analytics records.");
			taskContext.setSerializeTextAsCLOB(true);
		}

		int recordLength = inputMetadataInfo.getEstimatedRecordLength();
		taskContext.setRecordLength(recordLength);

		if (taskContext.getTraceLevel() >= 10) {

			logger.info("Estimated record length: " + recordLength
					+ " Real record length: "
					+ inputMetadataInfo.getRecordLength()
					+ " Native record length: "
					+ taskContext.getNativeInputRecordLength() + " File Type: "
					+ inputMetadataInfo.getFileType() + " Record Format: "
					+ inputMetadataInfo.getRecordFormat()
					+ " User input format: "
					+ inputMetadataInfo.getUserInputFormat());
		}
	}

	private MetadataInfo getOutputMetadataFromPrepare() throws IOException {
		// The native calls act on a copy built from taskContext. Only the output metadata XML and
		// info are copied back, so other fields the calls set on the copy stay off the context
		// that is later broadcast.
		TaskContext taskCtxt = new TaskContext(taskContext);
		boolean isConnected = false;
		try {
			logger.info("Retrieving output metadata from DS2 Prepare.");

			epNativeInterface = DynamicEmbeddedProcess.getInstance();
			epNativeInterface.createTaskEnv(taskCtxt);
			epNativeInterface.connect(taskCtxt); // Connect is needed for DS2
			isConnected = true; // Prepare.

			epNativeInterface.prepare(taskCtxt);

			// Get the output metadata, including renamed output fields.
			epNativeInterface.getOutputMetadataInfoWithRenames(taskCtxt);

			taskContext.setOutputMetadataXML(taskCtxt.getOutputMetadataXML());
			taskContext.setOutputMetadataInfo(taskCtxt.getOutputMetadataInfo());

		} catch (IOException e) {
			// Native IOExceptions are wrapped in a new IOException; the finally block still runs
			// before it propagates.
			throw new IOException(e);
		} finally {
			if (epNativeInterface != null) {
				// Disconnect only after a successful connect and with a non-zero task handle;
				// destroy whenever a handle exists, so a failed connect still frees the
				// environment created above.
				if (isConnected && taskCtxt.getEpTaskh() != 0)
					epNativeInterface.disconnect(taskCtxt);
				if (taskCtxt.getEpTaskh() != 0)
					epNativeInterface.destroyTaskEnv(taskCtxt);
			}
		}

		if (taskContext.getTraceLevel() >= 10) {
			logger.info("OUTPUT HDMD after getting output metadata with renames:");
			logger.info(new String(taskCtxt.getOutputMetadataXML()));
		}

		return taskCtxt.getOutputMetadataInfo();
	}

	/**
	 * Converts a memory setting to bytes. Examples: "512m" gives 536870912; "-3k" gives 3 × 1024 =
	 * 3072; "100" has no unit letter and is taken as gigabytes, giving 107374182400; "0" or "0m"
	 * becomes 2 GB, 2147483648.
	 */
	private long getMaxTaskMemory(String maxMemoryS) throws IOException {
		/* Transform the string to lowercase and trim spaces. */
		maxMemoryS = maxMemoryS.trim().toLowerCase();

		/*
		 * The last character should always be a unit (e.g. 'g' for giga, 'm'
		 * for mega, 'k' for kilo), except if it is already a number (default
		 * unit will be used).
		 */
		char unit = maxMemoryS.charAt(maxMemoryS.length() - 1);
		// Only g, m and k are accepted as units; any other trailing non-digit throws. An empty
		// string fails earlier in charAt with StringIndexOutOfBoundsException.
		if (unit == 'g' || unit == 'm' || unit == 'k')
			maxMemoryS = maxMemoryS.substring(0, maxMemoryS.length() - 1)
					.trim();
		else if (unit < '0' || unit > '9') {
			throw new IOException("Not a valid unit.");
		}

		// Text that is still not a plain integer, such as "1.5g", throws NumberFormatException
		// here.
		long memory = Long.parseLong(maxMemoryS);
		if (memory == 0) {
			memory = 2;
			unit = 'g';
		} else if (memory < 0)
			memory = memory * -1;

		switch (unit) {
		case 'k':
			memory = memory * 1024;
			break;
		case 'm':
			memory = memory * 1024 * 1024;
			break;
		// Reached for 'g' and for a trailing digit alike, so a bare number counts as gigabytes.
		default:
			memory = memory * 1024 * 1024 * 1024;
			/* gigabytes by default */
		}
		return memory;
	}

	/**
	 * Logs the merged totals held by the accumulator. Counts appear only for tasks of actions that
	 * have already finished, so call this after the job has run.
	 */
	public void print(TaskAccumulator taskAccumulator) {
		ThreadInfoAccumulator threadInfoAccumulator = taskAccumulator.value();

		logger.info("Task Accumulator Summary:");
		logger.info("  Number of splits .............: "
				+ threadInfoAccumulator.splitCount);
		logger.info("  Input records ................: "
				+ threadInfoAccumulator.inputRecords);
		logger.info("  Input bytes ..................: "
				+ threadInfoAccumulator.inputBytesCount);
		logger.info("  Output records ...............: "
				+ threadInfoAccumulator.outputRecords);
		logger.info("  Output bytes .................: "
				+ threadInfoAccumulator.outputBytesCount);
		logger.info("  Transcode errors .............: "
				+ threadInfoAccumulator.transcodeErrors);
		logger.info("  Truncation errors ............: "
				+ threadInfoAccumulator.truncationCount);
		logger.info("  Input buffer reallocations ...: "
				+ threadInfoAccumulator.getInputBufferReallocations());
		logger.info("  Output buffer reallocations ..: "
				+ threadInfoAccumulator.getOutputBufferReallocations());
	}

	private static Dataset<Row> internalRunModel(String modelFile, Dataset<Row> inDataset, boolean isItemStore)
			throws IOException {
		SparkSession spark = SparkSessionManager.getSparkSession();
		// Every call builds a new context, so the one-function limit is never hit across repeated
		// model runs.
		SASContext sasContext = new SASContext(spark, modelFile, isItemStore);
		sasContext.getTaskContext().
				setJobType(1).
				setOverwrite(true).
				setDbMaxText(dbMaxText);
		DatasetToDatasetFunction func = sasContext.createDatasetToDatasetFunction(inDataset);
		// Returns a lazy Dataset; the model runs only when an action is called on it.
		return inDataset.mapPartitions(func, func.getRowEncoder());
	}

	/*
	 * Define the default length of a String record. This value must be set
	 * before any execution of model are performed.
	 */
	public static Class<SASContext> setMaxColumnLength(int value) {
		// Accepts 1 through 32767; any other value only logs a warning and keeps the previous
		// length. The method returns SASContext.class whatever the value.
		if (value > 0 && value <= Short.MAX_VALUE)
			dbMaxText = value;
		else
			logger.warn("Maximum length of a String column cannot be <= 0 or > " + Short.MAX_VALUE
					+ ". Current value is set to " + SASContext.dbMaxText);

		return SASContext.class;
	}

	public static Dataset<Row> runModel(String itemStore, Dataset<Row> dataset)
			throws IOException {
		// Treats the name as an item store file rather than a DS2 file.
		return internalRunModel(itemStore, dataset, true);
	}

	public static Dataset<Row> runDS2Model(String ds2File, Dataset<Row> dataset)
			throws IOException {
		// Treats the name as a DS2 program file.
		return internalRunModel(ds2File, dataset, false);
	}
}
