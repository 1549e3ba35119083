/*
 * Wraps one Hadoop JobConf and turns typed setter calls into configuration entries, most of them
 * under keys taken from InputParms and CodeAcceleratorParms through getConfigParm, plus a few
 * literal Hadoop and Hive property names. Getters read the same keys back with fallback defaults,
 * and several setters replace non-positive input with the same number the matching getter falls
 * back to. Setters that take a class name resolve it through getClassByName before handing the
 * Class to JobConf. A few setters write two entries together, such as a key plus the Hadoop input
 * or output path, or the DS2 file plus the item store file, so those pairs stay consistent only
 * when these methods are used instead of setJobProperty. The wrapped JobConf is the only state,
 * and getJobConf hands out that same object.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;

import java.io.IOException;
import java.util.Locale;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapRunnable;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCommitter;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.Reducer;

/**
 * 
 * This class is responsible for providing helper methods to set and read values of a JobConf object. It is not 
 * thread safe
 * 
 *
 */
public class JobConfigHelper {
	/**
	 * The single configuration that every accessor reads and writes; it is either a new JobConf
	 * built by create or the caller's own instance kept by createWrapper.
	 */
	private final JobConf jobConf;

	/**
	 * Builds a new JobConf object from the given Configuration, so later setters write to that new
	 * object rather than to the argument.
	 */
	private JobConfigHelper(Configuration config) {
		jobConf = new JobConf(config);
	}

	/**
	 * Keeps the caller's JobConf reference, so the caller sees every change made through this
	 * helper.
	 */
	private JobConfigHelper(JobConf config) {
		jobConf = config;
	}

	public static JobConfigHelper create(Configuration config) {
		return new JobConfigHelper(config);
	}

	public static JobConfigHelper createWrapper(JobConf config) {
		return new JobConfigHelper(config);
	}

	public JobConf getJobConf() {
		return jobConf;
	}

	public void setLocale(String locale) {
		jobConf.set(InputParms.SAS_EP_USER_LOCALE.getConfigParm(), locale);
	}

	public void setCountry(String country) {
		jobConf.set(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), country);
	}

	public void setLanguage(String language) {
		jobConf.set(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), language);
	}

	/**
	 * A non-positive level is replaced by the level already stored, or by 4 when none is stored
	 * (see getTraceLevel). Example: setTraceLevel(0) on an empty configuration writes 4, while
	 * setTraceLevel(8) writes 8 and also sets both the map and reduce log levels to DEBUG. A level
	 * below 7 never resets those two keys, so DEBUG from an earlier call stays in place.
	 */
	public void setTraceLevel(short value) {
		if (value <= 0) {
			value = (short) getTraceLevel();
		}
		jobConf.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), value);
		if (value >= 7) {
			jobConf.set("mapreduce.reduce.log.level", "DEBUG");
			jobConf.set("mapreduce.map.log.level", "DEBUG");
		}
	}

	/**
	 * Each setter that takes a String resolves the name with getClassByName first; if the class
	 * cannot be loaded, ClassNotFoundException propagates and that JobConf setting is left
	 * unchanged.
	 */
	public void setMapRunnerClass(String theClass) throws ClassNotFoundException {
		jobConf.setMapRunnerClass(getClassByName(theClass));
	}

	public void setReducerClass(String theClass) throws ClassNotFoundException {
		jobConf.setReducerClass(getClassByName(theClass));
	}

	public void setMapperClass(String theClass) throws ClassNotFoundException {
		jobConf.setMapperClass(getClassByName(theClass));
	}

	public void setCombinerClass(String theClass) throws ClassNotFoundException {
		jobConf.setCombinerClass(getClassByName(theClass));
	}

	public void setPartitionerClass(String theClass) throws ClassNotFoundException {
		jobConf.setPartitionerClass(getClassByName(theClass));
	}

	/**
	 * The sort comparator is stored as JobConf's output key comparator.
	 */
	public void setSortComparatorClass(String theClass) throws ClassNotFoundException {
		jobConf.setOutputKeyComparatorClass(getClassByName(theClass));
	}

	/**
	 * Unlike the Class overload below, this stores only the class name under a SAS_EP key that
	 * getOutputFormatClass reads back; it does not call jobConf.setOutputFormat.
	 */
	public void setOutputFormatClass(String outputFormatClass) {
		jobConf.set(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm(), outputFormatClass);
	}

	public void setOutputKeyClass(String outputKeyClass) throws ClassNotFoundException {
		jobConf.setOutputKeyClass(getClassByName(outputKeyClass));
	}

	public void setOutputValueClass(String outputValueClass) throws ClassNotFoundException {
		jobConf.setOutputValueClass(getClassByName(outputValueClass));
	}

	public void setMapOutputKeyClass(String outputKeyClass) throws ClassNotFoundException {
		jobConf.setMapOutputKeyClass(getClassByName(outputKeyClass));
	}

	public void setMapOutputValueClass(String outputValueClass) throws ClassNotFoundException {
		jobConf.setMapOutputValueClass(getClassByName(outputValueClass));
	}

	/**
	 * Grouping is configured through JobConf's output value grouping comparator.
	 */
	public void setGroupCompareClass(String theClass) throws ClassNotFoundException {
		jobConf.setOutputValueGroupingComparator(getClassByName(theClass));
	}

	/**
	 * The Class overloads pass the class straight to JobConf, so no name lookup and no
	 * ClassNotFoundException are involved.
	 */
	public void setInputFormatClass(Class<? extends InputFormat> theClass) {
		jobConf.setInputFormat(theClass);
	}

	public void setOutputFormatClass(Class<? extends OutputFormat> theClass) {
		jobConf.setOutputFormat(theClass);
	}

	public void setOutputCommitterClass(Class<? extends OutputCommitter> theClass) {
		jobConf.setOutputCommitter(theClass);
	}

	public void setMapOutputKeyClass(Class<?> theClass) {
		jobConf.setMapOutputKeyClass(theClass);
	}

	public void setMapOutputValueClass(Class<?> theClass) {
		jobConf.setMapOutputValueClass(theClass);
	}

	public void setMapRunnerClass(Class<? extends MapRunnable> theClass) {
		jobConf.setMapRunnerClass(theClass);
	}

	public void setMapperClass(Class<? extends Mapper> theClass) {
		jobConf.setMapperClass(theClass);
	}

	public void setReducerClass(Class<? extends Reducer> theClass) {
		jobConf.setReducerClass(theClass);
	}

	public void setMapTasks(int tasks) {
		jobConf.setNumMapTasks(tasks);
	}

	public void setReduceTasks(int tasks) {
		jobConf.setNumReduceTasks(tasks);
	}

	public void setSpeculativeExecution(boolean value) {
		jobConf.setSpeculativeExecution(value);
	}

	public void setMaxMapAttempts(int value) {
		jobConf.setMaxMapAttempts(value);
	}

	public void setMaxReduceAttempts(int value) {
		jobConf.setMaxReduceAttempts(value);
	}

	/**
	 * getTempFolder reads "/tmp" when this has never been called.
	 */
	public void setTempFolder(String folder) {
		jobConf.set(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), folder);
	}

	public void setWorkingDir(String dir) {
		jobConf.setWorkingDirectory(new Path(dir));
	}

	/**
	 * Both Hive values go under literal HiveServer2 thrift property names, and the port is stored
	 * as the string it was given.
	 */
	public void setDatabaseServer(String serverName) {
		jobConf.set("hive.server2.thrift.bind.host", serverName);
	}

	public void setHivePort(String portNumber) {
		jobConf.set("hive.server2.thrift.port", portNumber);
	}
	
	public void setInputTableName(String tableName) {
		jobConf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), tableName);
	}

	/**
	 * After this call getInputTableName returns null.
	 */
	public void unsetInputTableName() {
		jobConf.unset(CodeAcceleratorParms.HCAT_TABLE.getConfigParm());
	}

	/**
	 * Both null and empty are stored as "default", which is also what getInputSchemaName returns
	 * when nothing is stored. A string of spaces is not treated as empty and is stored as given.
	 */
	public void setInputSchemaName(String name) {
		if (name == null || name.length() == 0) {
			name = "default";
		}
		jobConf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), name);
	}

	/**
	 * Records the folder under the SAS_EP input key and also sets it as the sole Hadoop input
	 * path, replacing any paths set before; a null or empty string makes the Path constructor
	 * throw before the input paths are touched.
	 */
	public void setInputFileName(String inputFolder) {
		jobConf.set(InputParms.SAS_EP_INPUT.getConfigParm(), inputFolder);
		FileInputFormat.setInputPaths(jobConf, new Path(inputFolder));
	}

	/**
	 * A null name does nothing. Otherwise the name is stored first and the metadata file is then
	 * read through the wrapped JobConf, so if that read throws IOException the name key is already
	 * set but the input folder is not. On success, the input directory recorded in the metadata
	 * becomes the input through setInputFileName.
	 */
	public void setInputMetadataFileName(String fileName) throws IOException {
		if (fileName != null) {
			setInputMetadataFileNameOnly(fileName);

			//read the metadata file setting appropriate input parameter
			Hdmd inputHDMDObject = UtilityFunctions.readMetadataFromFile(jobConf, fileName);
			setInputFileName(inputHDMDObject.getInputDir());

		}
	}

	/**
	 * Stores only the name, without reading the file or changing the input path.
	 */
	public void setInputMetadataFileNameOnly(String fileName) {
		jobConf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), fileName);
	}

	/**
	 * isWriteOutputMetadata reads true when this has never been called.
	 */
	public void setWriteOutputMetadata(boolean value) {
		jobConf.setBoolean(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm(), value);
	}

	public void setInputFormatClass(String theClass) throws ClassNotFoundException {
		jobConf.setInputFormat(getClassByName(theClass));
	}

	public void setTemplateMetadata(String fileName) {
		jobConf.set(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm(), fileName);
	}

	public void setSelectColumnList(String value) {
		jobConf.set(InputParms.SAS_EP_SELECT_COLUMN_LIST.getConfigParm(), value);
	}

	public void setSPDOutputFileName(String value) {
		jobConf.set(InputParms.SPD_OUT_FILE_NAME.getConfigParm(), value);
	}

	public void setSPDOutputMetadataFileName(String value) {
		jobConf.set(InputParms.SPD_OUTPUT_METADATA.getConfigParm(), value);
	}

	public void setOutputTemplateMetadata(String fileName) {
		jobConf.set(CodeAcceleratorParms.HCAT_TEMPLATE_OUTPUT_HDMD.getConfigParm(), fileName);
	}

	public void setOutputSchemaName(String name) {
		jobConf.set(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), name);
	}

	public void setScratchSchemaName(String name) {
		jobConf.set(CodeAcceleratorParms.HCAT_SCRATCH_DBNAME.getConfigParm(), name);
	}

	public void setOutputTableName(String tableName) {
		jobConf.set(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm(), tableName);
	}

	public void setOutputTableNameTemp(String tableName) {
		jobConf.set(CodeAcceleratorParms.HCAT_TABLE_TEMP_OUT.getConfigParm(), tableName);
	}

	public void setOutputTableNameFinal(String tableName) {
		jobConf.set(CodeAcceleratorParms.HCAT_TABLE_FINAL_OUT.getConfigParm(), tableName);
	}

	public void unsetOutputTableName() {
		jobConf.unset(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm());
	}

	public void setOutputTableOptions(String options) {
		jobConf.set(InputParms.SAS_EP_OUTPUT_TABLE_OPTONS.getConfigParm(), options);
	}

	/**
	 * Mirrors setInputFileName for output: the folder goes under the SAS_EP output key and also
	 * becomes the Hadoop output path.
	 */
	public void setOutputFolderName(String outputFolder) {
		jobConf.set(InputParms.SAS_EP_OUTPUT.getConfigParm(), outputFolder);
		FileOutputFormat.setOutputPath(jobConf, new Path(outputFolder));
	}

	/**
	 * Removes both entries that setOutputFolderName writes: the SAS_EP key and the Hadoop output
	 * directory property that FileOutputFormat.setOutputPath sets.
	 */
	public void unsetOutputFolderName() {
		jobConf.unset(InputParms.SAS_EP_OUTPUT.getConfigParm());
		jobConf.unset("mapreduce.output.fileoutputformat.outputdir");
	}

	public void setOutputMetadataFileName(String outputMetadata) {
		jobConf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), outputMetadata);
	}

	public void unsetOutputMetadataFileName() {
		jobConf.unset(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
	}

	public void setOutputRecordFormat(String format) {
		jobConf.set(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), format);
	}

	public void setInputRecordFormat(String format) {
		jobConf.set(InputParms.SAS_EP_INPUT_RECORD_FORMAT.getConfigParm(), format);
	}

	public void setOutputDelimiter(String delimiter) {
		jobConf.set(InputParms.SAS_EP_OUTPUT_DELIMITER.getConfigParm(), delimiter);
	}

	public void setOutputTextQualifier(String delimiter) {
		jobConf.set(InputParms.SAS_EP_OUTPUT_TEXT_QUALIFIER.getConfigParm(), delimiter);
	}

	public void setOutputFileFormat(String value) {
		jobConf.set(InputParms.SAS_EP_OUTPUT_FILE_FORMAT.getConfigParm(), value);
	}

	/**
	 * Only the compress flag follows the argument. The Snappy codec name is always written, and
	 * JobConf.setMapOutputCompressorClass also turns on map-output compression, so intermediate
	 * map output uses Snappy even when isCompress is false.
	 */
	public void setOutputSnappyCompress(boolean isCompress) {
		jobConf.setBoolean("mapreduce.output.fileoutputformat.compress", isCompress);
		jobConf.set("mapreduce.output.fileoutputformat.compress.codec", SnappyCodec.class.getName());
		jobConf.setMapOutputCompressorClass(SnappyCodec.class);
	}

	/**
	 * Stored as the text "true" or "false" and read back by isOverwrite.
	 */
	public void setOutputOverwrite(boolean value) {
		jobConf.set(InputParms.SAS_EP_FORCE_OVERWRITE.getConfigParm(), String.valueOf(value));
	}

	/**
	 * The DS2 file and the item store file are exclusive: setting one blanks the other to an empty
	 * string, so the later of the two calls wins. The blanked getter then returns "" rather than
	 * null.
	 */
	public void setDs2FileName(String programFile) {
		jobConf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), programFile);
		jobConf.set(InputParms.SAS_EP_ITEM_STORE_FILE.getConfigParm(), "");
	}

	public void setDs2ItemStoreFileName(String storeFile) {
		jobConf.set(InputParms.SAS_EP_ITEM_STORE_FILE.getConfigParm(), storeFile);
		jobConf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), "");
	}

	public void setUserFormatFileName(String formatFile) {
		jobConf.set(InputParms.SAS_EP_FORMAT_FILE.getConfigParm(), formatFile);
	}

	public void setKeepListFileName(String keepFile) {
		jobConf.set(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), keepFile);
	}

	public void setKeepListColumns(String columns) {
		jobConf.set(InputParms.SAS_EP_DS2_KEEP_COLUMNS.getConfigParm(), columns);
	}

	/**
	 * getSASSessionCEI falls back to 20 and getOutputCEI to 0 when these are unset.
	 */
	public void setSASSessionCEI(int cei) {
		jobConf.setInt(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), cei);
	}

	public void setOutputCEI(int cei) {
		jobConf.setInt(InputParms.SAS_EP_OUTPUT_ENCODING.getConfigParm(), cei);
	}

	public void setDBMaxText(int value) {
		jobConf.setInt(CodeAcceleratorParms.DBMAX_TEXT.getConfigParm(), value);
	}

	public void setBytesPerCharacter(int value) {
		jobConf.setInt(InputParms.SAS_EP_BYTES_PER_CHARACTER.getConfigParm(), value);
	}

	/**
	 * Set the renamed columns
	 * @param value  oldvalue=newvalue,old2name=newname2: ...
	 */
	public void setRenamedColumns(String value) {
		jobConf.set(CodeAcceleratorParms.HCAT_RENAMED_COLUMNS.getConfigParm(), value);
	}

	public void setPartitionBy(String value) {
		jobConf.set(CodeAcceleratorParms.PARTITIONBY.getConfigParm(), value);
	}

	public void setLocalOrderBy(String value) {
		jobConf.set(CodeAcceleratorParms.LOCALORDERBY.getConfigParm(), value);
	}

	public void setGridParmsFileName(String file) {
		jobConf.set(InputParms.SAS_EP_GRIDPARMS_FILE.getConfigParm(), file);
	}

	/**
	 * The same count is written as both the worker node count and the write-back task count.
	 */
	public void setGridWorkerNodes(int number) {
		jobConf.setInt(InputParms.SAS_EP_HPA_WORKER_NODES.getConfigParm(), number);
		jobConf.setInt(InputParms.SAS_EP_HPA_WRITE_BACK_TASKS.getConfigParm(), number);
	}

	public void setGridMode(String value) {
		jobConf.set(InputParms.SAS_EP_HPA_MODE.getConfigParm(), value);
	}

	public void setGridOutputConcurrentNodes(int value) {
		jobConf.setInt(InputParms.SAS_EP_HPA_OUTPUT_CONCURRENT_NODES.getConfigParm(), value);
	}

	public void setGridOutputTasksPerNode(int value) {
		jobConf.setInt(InputParms.SAS_EP_HPA_OUTPUT_TASKS_PER_NODE.getConfigParm(), value);
	}

	/**
	 * These write any key directly, so none of the defaults or paired updates of the named setters
	 * apply; setting the DS2 file key here, for example, leaves the item store key as it was.
	 */
	public void setJobProperty(String name, String value) {
		jobConf.set(name, value);
	}

	public void setJobProperty(String name, boolean value) {
		jobConf.setBoolean(name, value);
	}

	public void setJobProperty(String name, int value) {
		jobConf.setInt(name, value);
	}

	/**
	 * Each thread and buffer setter replaces a non-positive value with the default its getter uses
	 * (3 input threads, 2 output threads, 1 compute thread, 4 input buffers, 3 output buffers, 1
	 * MB buffer size). Example: setInputThreads(-5) stores 3, the same value getInputThreads
	 * returns when nothing is stored, so these setters never store zero or a negative value.
	 */
	public void setInputThreads(int value) {
		if (value <= 0) {
			value = 3;
		}
		jobConf.setInt(InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), value);
	}

	public void setOutputThreads(int value) {
		if (value <= 0) {
			value = 2;
		}
		jobConf.setInt(InputParms.SAS_EP_OUTPUT_THREADS.getConfigParm(), value);
	}

	public void setComputeTKThreads(int value) {
		if (value <= 0) {
			value = 1;
		}
		jobConf.setInt(InputParms.SAS_EP_COMPUTE_THREADS.getConfigParm(), value);
	}

	public void setInputBuffers(int value) {
		if (value <= 0) {
			value = 4;
		}
		jobConf.setInt(InputParms.SAS_EP_INPUT_BUFFERS.getConfigParm(), value);
	}

	public void setOutputBuffers(int value) {
		if (value <= 0) {
			value = 3;
		}
		jobConf.setInt(InputParms.SAS_EP_OUTPUT_BUFFERS.getConfigParm(), value);
	}

	public void setOptimalInputBufferSize(int value) {
		if (value <= 0) {
			value = 1;
		}
		jobConf.setInt(InputParms.SAS_EP_OPTIMAL_INPUT_BUFFER_SIZE_MB.getConfigParm(), value);
	}

	/**
	 * Only 0 selects TKTS_NB_ANSI; any other value, negative ones included, selects
	 * TKTS_NB_MISSING. Read back through getTktsStmtNullBehavior, setTktsStmtNullBehavior(5)
	 * therefore yields 1, not 5.
	 */
	public void setTktsStmtNullBehavior(int value) {
		if (value == 0) {
			jobConf.set(InputParms.SAS_EP_TKTS_STMT_ATTR_NULL_BEHAVIOR.getConfigParm(), "TKTS_NB_ANSI");
		} else {
			jobConf.set(InputParms.SAS_EP_TKTS_STMT_ATTR_NULL_BEHAVIOR.getConfigParm(), "TKTS_NB_MISSING");
		}
	}
	
	/**
	 * A non-positive value stores the SCORINGACCELERATOR type, yet getJobType falls back to 0 when
	 * nothing is stored, so an unset job type and setJobType(0) read back differently.
	 */
	public void setJobType(int value) {
		if (value <= 0) {
			value = JobType.SCORINGACCELERATOR.getType();
		}
		jobConf.setInt(InputParms.SAS_EP_JOB_TYPE.getConfigParm(), value);
	}

	public void setClientOSByteOrder(int value) {
		jobConf.setInt(InputParms.SAS_EP_CLIENT_OS_BYTE_ORDER.getConfigParm(), value);
	}

	public void setClientOSName(String value) {
		jobConf.set(InputParms.SAS_EP_CLIENT_OS_NAME.getConfigParm(), value);
	}

	public void setClientOSArchitecture(String value) {
		jobConf.set(InputParms.SAS_EP_CLIENT_OS_ARCHITECTURE.getConfigParm(), value);
	}

	public void setJdbcCustomUri(String value) {
		jobConf.set(InputParms.SAS_EP_JDBC_CUSTOM_URI.getConfigParm(), value);
	}

	public void setUsername(String value) {
		jobConf.set(InputParms.SAS_EP_USER_NAME.getConfigParm(), value);
	}

	public void setEncodedPassword(String value) {
		jobConf.set(InputParms.SAS_EP_USER_ENCODED_PASSWORD.getConfigParm(), value);
	}

	/**
	 * Null becomes "STANDARD", the same value getDispatchMethod returns when unset. An empty
	 * string is stored as empty, and other values are upper-cased with the JVM's default locale.
	 */
	public void setDispatchMethod(String value) {
		if (value == null) {
			value = "STANDARD";
		}
		jobConf.set(InputParms.SAS_EP_DISPATCH_METHOD.getConfigParm(), value.toUpperCase());
	}

	/**
	 * Prefers the thread's context class loader and falls back to the loader of MapRedDispatcher
	 * when the thread has none. loadClass does not run the class's static initialisers.
	 */
	private Class getClassByName(String className) throws ClassNotFoundException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = MapRedDispatcher.class.getClassLoader();
		}
		return classLoader.loadClass(className);
	}

	public String getDispatchMethod() {
		// Returns the stored text unchanged; only values written through setDispatchMethod are
		// guaranteed upper case.
		return jobConf.get(InputParms.SAS_EP_DISPATCH_METHOD.getConfigParm(), "STANDARD");
	}

	public String getUsername() {
		return jobConf.get(InputParms.SAS_EP_USER_NAME.getConfigParm(), null);
	}

	public String getEncodedPassword() {
		return jobConf.get(InputParms.SAS_EP_USER_ENCODED_PASSWORD.getConfigParm(), null);
	}

	public String getJdbcCustomUri() {
		return jobConf.get(InputParms.SAS_EP_JDBC_CUSTOM_URI.getConfigParm(), null);
	}

	public int getClientOSByteOrder() {
		return jobConf.getInt(InputParms.SAS_EP_CLIENT_OS_BYTE_ORDER.getConfigParm(), 0);
	}

	public String getClientOSName() {
		return jobConf.get(InputParms.SAS_EP_CLIENT_OS_NAME.getConfigParm());
	}

	public String getClientOSArchitecture() {
		return jobConf.get(InputParms.SAS_EP_CLIENT_OS_ARCHITECTURE.getConfigParm());
	}

	public int getJobType() {
		return jobConf.getInt(InputParms.SAS_EP_JOB_TYPE.getConfigParm(), 0);
	}

	public String getLocale() {
		return jobConf.get(InputParms.SAS_EP_USER_LOCALE.getConfigParm());
	}

	public String getCountry() {
		// Country and language fall back to the JVM default locale at the time of the call,
		// whereas getLocale returns null when unset.
		return jobConf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale.getDefault().getCountry());
	}

	public String getLanguage() {
		return jobConf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale.getDefault().getLanguage());
	}

	public int getTraceLevel() {
		return jobConf.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 4);
	}

	public String getOutputFormatClass() {
		return jobConf.get(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm());
	}

	public String getTempFolder() {
		return jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
	}

	public String getInputTableName() {
		return jobConf.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm());
	}

	public String getInputSchemaName() {
		return jobConf.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "default");
	}

	public String getInputFileName() {
		return jobConf.get(InputParms.SAS_EP_INPUT.getConfigParm());
	}

	public String getInputMetadataFileName() {
		return jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
	}

	public boolean isWriteOutputMetadata() {
		return jobConf.getBoolean(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm(), true);
	}

	public String getTemplateMetadata() {
		return jobConf.get(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm());
	}

	public String getSelectColumnList() {
		return jobConf.get(InputParms.SAS_EP_SELECT_COLUMN_LIST.getConfigParm());
	}

	public String getSPDOutputFileName() {
		return jobConf.get(InputParms.SPD_OUT_FILE_NAME.getConfigParm());
	}

	public String getSPDOutputMetadataFileName() {
		return jobConf.get(InputParms.SPD_OUTPUT_METADATA.getConfigParm());
	}

	public String getOutputTemplateMetadata() {
		return jobConf.get(CodeAcceleratorParms.HCAT_TEMPLATE_OUTPUT_HDMD.getConfigParm());
	}

	public String getOutputSchemaName() {
		return jobConf.get(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm());
	}

	public String getScratchSchemaName() {
		return jobConf.get(CodeAcceleratorParms.HCAT_SCRATCH_DBNAME.getConfigParm());
	}

	public String getOutputTableName() {
		return jobConf.get(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm());
	}

	public String getOutputTableNameTemp() {
		return jobConf.get(CodeAcceleratorParms.HCAT_TABLE_TEMP_OUT.getConfigParm());
	}

	public String getOutputTableNameFinal() {
		return jobConf.get(CodeAcceleratorParms.HCAT_TABLE_FINAL_OUT.getConfigParm());
	}

	public String getOutputTableOptions() {
		return jobConf.get(InputParms.SAS_EP_OUTPUT_TABLE_OPTONS.getConfigParm());
	}

	public String getOutputFolderName() {
		return jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm());
	}

	public String getOutputMetadataFileName() {
		return jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
	}

	public String getOutputRecordFormat() {
		// Both record format getters lower-case the result, so an unset key reads "delimited" and
		// a stored "Fixed" reads "fixed", although the setters store the text as given.
		return jobConf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), "DELIMITED").toLowerCase();
	}

	public String getInputRecordFormat() {
		return jobConf.get(InputParms.SAS_EP_INPUT_RECORD_FORMAT.getConfigParm(), "DELIMITED").toLowerCase();
	}

	public String getOutputDelimiter() {
		// The delimiter and text qualifier, including any default or decoding, come from
		// MapperUtil rather than from a key read here.
		return MapperUtil.getOutputDelimiter(jobConf);
	}

	public String getOutputTextQualifier() {
		return MapperUtil.getOutputTextQualifier(jobConf);
	}

	public String getOutputFileFormat() {
		return jobConf.get(InputParms.SAS_EP_OUTPUT_FILE_FORMAT.getConfigParm());
	}

	public boolean isOverwrite() {
		// Hadoop's getBoolean accepts only true or false in any letter case; any other stored text
		// reads as the default false.
		return jobConf.getBoolean(InputParms.SAS_EP_FORCE_OVERWRITE.getConfigParm(), false);
	}

	public String getDs2FileName() {
		return jobConf.get(InputParms.SAS_EP_DS2_FILE.getConfigParm());
	}

	public String getDs2ItemStoreFileName() {
		return jobConf.get(InputParms.SAS_EP_ITEM_STORE_FILE.getConfigParm());
	}

	public String getUserFormatFileName() {
		return jobConf.get(InputParms.SAS_EP_FORMAT_FILE.getConfigParm());
	}

	public String getKeepListFileName() {
		return jobConf.get(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm());
	}

	public String getKeepListColumns() {
		return jobConf.get(InputParms.SAS_EP_DS2_KEEP_COLUMNS.getConfigParm());
	}

	public int getSASSessionCEI() {
		return jobConf.getInt(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), 20);
	}

	public int getOutputCEI() {
		return jobConf.getInt(InputParms.SAS_EP_OUTPUT_ENCODING.getConfigParm(), 0);
	}

	public int getDBMaxText() {
		// The configured value is clamped. Examples: 5000 becomes 1024, an unset key becomes 1024,
		// and 0 or -3 becomes 1.
		int dbMaxInConf = jobConf.getInt(CodeAcceleratorParms.DBMAX_TEXT.getConfigParm(), 1024);
		int dbMaxMin = Math.min(1024, dbMaxInConf);
		int dbMaxMax = Math.max(dbMaxMin, 1);
		// configured value clamped to the range 1..1024
		return dbMaxMax;
	}

	public int getBytesPerCharacter() {
		return jobConf.getInt(InputParms.SAS_EP_BYTES_PER_CHARACTER.getConfigParm(), 0);
	}

	/**
	 * String of column names.
	 */
	public String getRenamedColumns() {
		return jobConf.get(CodeAcceleratorParms.HCAT_RENAMED_COLUMNS.getConfigParm());
	}

	public String getGridParmsFileName() {
		return jobConf.get(InputParms.SAS_EP_GRIDPARMS_FILE.getConfigParm());
	}

	public int getGridWorkerNodes() {
		return jobConf.getInt(InputParms.SAS_EP_HPA_WORKER_NODES.getConfigParm(), 0);
	}

	public String getGridMode() {
		return jobConf.get(InputParms.SAS_EP_HPA_MODE.getConfigParm());
	}

	public int getGridOutputConcurrentNodes() {
		return jobConf.getInt(InputParms.SAS_EP_HPA_OUTPUT_CONCURRENT_NODES.getConfigParm(), 0);
	}

	public int getGridOutputTasksPerNode() {
		// Tasks per node falls back to 1 while the other grid counts fall back to 0.
		return jobConf.getInt(InputParms.SAS_EP_HPA_OUTPUT_TASKS_PER_NODE.getConfigParm(), 1);
	}

	public int getInputThreads() {
		return jobConf.getInt(InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), 3);
	}

	public int getOutputThreads() {
		return jobConf.getInt(InputParms.SAS_EP_OUTPUT_THREADS.getConfigParm(), 2);
	}

	/**
	 * The caller's default applies only when the key is unset; a stored value, even one outside
	 * the setter's range, is returned as is.
	 */
	public int getOutputThreads(int defaultValue) {
		return jobConf.getInt(InputParms.SAS_EP_OUTPUT_THREADS.getConfigParm(), defaultValue);
	}

	public int getComputeTKThreads() {
		return jobConf.getInt(InputParms.SAS_EP_COMPUTE_THREADS.getConfigParm(), 1);
	}

	public int getInputBuffers() {
		return jobConf.getInt(InputParms.SAS_EP_INPUT_BUFFERS.getConfigParm(), 4);
	}

	public int getOutputBuffers() {
		return jobConf.getInt(InputParms.SAS_EP_OUTPUT_BUFFERS.getConfigParm(), 3);
	}

	public int getOptimalInputBufferSize() {
		return jobConf.getInt(InputParms.SAS_EP_OPTIMAL_INPUT_BUFFER_SIZE_MB.getConfigParm(), 1);
	}

	/**
	 * Get the partition by columns string settings.
	 * @return  the trimmed setting, empty if not set
	 */
	public String getPartitionBy() {
		// A value made only of spaces also reads as the empty string.
		return jobConf.get(CodeAcceleratorParms.PARTITIONBY.getConfigParm(), "").trim();
	}

	/**
	 * Get the local order by columns string settings.
	 * @return  the trimmed setting, empty if not set
	 */
	public String getLocalOrderBy() {
		return jobConf.get(CodeAcceleratorParms.LOCALORDERBY.getConfigParm(), "").trim();
	}

	public int getTktsStmtNullBehavior() {
		// The stored text is trimmed and compared without regard to case; an unset key defaults to
		// TKTS_NB_MISSING and so reads 1.
		String nullBehavior = jobConf.get(InputParms.SAS_EP_TKTS_STMT_ATTR_NULL_BEHAVIOR.getConfigParm(), "TKTS_NB_MISSING").trim();
		if (nullBehavior.equalsIgnoreCase("TKTS_NB_ANSI")) {
			return 0;
		} else {
			return 1;
		} 
	}
	
	/**
	 * No setter in this class writes these two flags, so they stay false unless some other code
	 * sets them, for example through setJobProperty.
	 */
	public boolean isMapAllowMultipleComputeThread() {
		return jobConf.getBoolean(InputParms.SAS_EP_MAP_ALLOW_MULTIPLE_COMPUTE_THREADS.getConfigParm(), false);
	}

	public boolean isReduceAllowMultipleComputeThread() {
		return jobConf.getBoolean(InputParms.SAS_EP_REDUCE_ALLOW_MULTIPLE_COMPUTE_THREADS.getConfigParm(), false);
	}

	public long getMaxMemory() {
		// The int fallback widens to a long, so an unset key reads 2147483647.
		return jobConf.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), Integer.MAX_VALUE);
	}

	/**
	 * Serializes the wrapped JobConf through UtilityFunctions, and any IOException from it
	 * propagates to the caller.
	 */
	public String serializeJobConf() throws IOException {
		return UtilityFunctions.serializeJobConf(jobConf);
	}

}
