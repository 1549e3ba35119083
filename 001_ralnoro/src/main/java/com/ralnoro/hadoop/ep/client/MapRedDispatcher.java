/*
 * Builds and submits Hadoop MapReduce jobs for an embedded-process client by copying parsed
 * command-line fields inherited from Dispatcher into a JobConf through JobConfigHelper. The
 * constructor loads and checks the configuration, credentials and Hive LLAP settings, then calls
 * setArguments. submit resolves schema names, adds Hive delegation tokens when security is on, and
 * takes one of two paths. Standard jobs are prepared, submitted, and later finished by
 * waitForCompletion and postExecutionProcess. Code-accelerator jobs run one or two chained jobs
 * inside submit, chosen by discoverCodeAcceleratorCaseNumber, while runningJob, jobConf and a
 * lazily built HiveHelper are shared across all of them.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.BinaryOutputFormat;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorMapRunnable;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorMapper;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorPartitioner;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorReducer;
import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputFormat;
import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperUtil;
import com.ralnoro.access.hadoop.ca.hcat.TableMetadata;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.EpFileOutputCommitter;
import com.ralnoro.access.hadoop.ep.client.GlobalCounter;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapReduceJob;
import com.ralnoro.access.hadoop.ep.client.OutputFileType;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.config.KeepListConfiguration;
import com.ralnoro.access.hadoop.ep.fake.FakeFileInputFormat;
import com.ralnoro.access.hadoop.ep.metadata.HiveHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.HadoopConfigCache;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.outputformat.DummyOutputFormat;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.hadoop.ep.security.SecurityUtil;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;
import com.ralnoro.hadoop.ep.superreader.SuperInputFormat;
import com.ralnoro.hadoop.ep.versa.VersaOutputFormat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe;
import org.apache.hadoop.hive.metastore.security.DelegationTokenIdentifier;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapRunnable;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.log4j.Logger;

import org.apache.hive.jdbc.HiveConnection;

/**
 * This class dispatches the SAS Embedded Process job. It can take care of the different types of jobs that the SAS ACCESS Interface to Hadoop can dispatch.
 */
public class MapRedDispatcher extends Dispatcher {
	private static final Logger logger = Logger.getLogger(MapRedDispatcher.class);
	
	/**
	 * Numeric output type parsed by setOutputFileType; it stays 0 when no type is given. Values 2
	 * and 10, which setOutputFileType maps to "SPD" and "VERSA", skip every HCatalog table step in
	 * this class (schema resolution, table creation, post-processing and temp-table drops).
	 */
	short outputFileTypeShortValue;
	/**
	 * Case label printed into the application name for code-accelerator jobs; its initial value is
	 * 0.
	 */
	short codeAcceleratorCaseNumber = 0;
	/**
	 * Master job configuration. Standard jobs are submitted from it, while each code-accelerator
	 * stage works on its own JobConf copied from it, so edits to a stage copy never flow back
	 * here.
	 */
	JobConf jobConf;
	/**
	 * Typed setter wrapper over jobConf; setArguments sends nearly all user arguments through it,
	 * so it must exist before setArguments runs.
	 */
	JobConfigHelper jobConfigHelper;
	/**
	 * Most recently submitted job, null until a dispatch happens. Each code-accelerator stage
	 * replaces it, so the status and progress getters always describe the latest stage only.
	 */
	Job runningJob;
	/**
	 * One summary per code-accelerator stage, appended in dispatch order. It is created only by
	 * submitCodeAcceleratorJob, so getJobSummary(int) needs that path to have run first.
	 */
	Vector<JobSummary> _JOB_SUMMARY_VECTOR;
	/**
	 * Tracking URL captured right after the last submit; used in the failure message of
	 * code-accelerator stages and in job summaries.
	 */
	String trackingURL;
	/**
	 * Shared HiveHelper, built on first use by getHiveHelperSingleton and reused for table
	 * creation, insert overwrite, drops and statistics.
	 */
	volatile HiveHelper hiveHelperSingleton;
	/**
	 * Set once in the constructor; when true it triggers LLAP property validation, a per-submit
	 * query handle id, temp-table staging choices and closing the LLAP query after each wait.
	 */
	boolean isHiveLLAP;
	boolean useHiveWC;
	/**
	 * Records which input format the last preparation installed: true for SuperInputFormat, false
	 * for the fake input format used by output-only job types.
	 */
	boolean isSuperInputFormat;
	
	/**
	 * Constructor
	 * @param commandLineParameters - command line arguments passed in by the user
	 * @throws IOException if fail to create a Dispatcher instance
	 */
	MapRedDispatcher(String[] commandLineParameters, String user, CipherInfo cipherInfo, CipherInfo tokenCipher) throws IOException {
		// Only delegates to Dispatcher and leaves jobConf and jobConfigHelper unset. The methods
		// here that touch those two fields need the other constructor.
		super(commandLineParameters, user, cipherInfo, tokenCipher);
	}
	
	/**
	 * Constructor
	 * @param  hadoopConfiguration - Hadoop configuration, which does not include any Embedded Process specific settings.
	 * @param commandLineParameters - command line arguments passed in by the user
	 * @throws IOException if fail to create a MapRedDispatcher instance
	 */
	MapRedDispatcher(Configuration hadoopConfiguration, String[] commandLineParameters, String user, CipherInfo cipherInfo, CipherInfo tokenCipher) throws IOException {
		super(commandLineParameters, user, cipherInfo, tokenCipher);
		
		// The helper must be built first, because jobConf is taken from it and every later step
		// reads or writes jobConf.
		jobConfigHelper = JobConfigHelper.create(hadoopConfiguration);
		jobConf = jobConfigHelper.getJobConf();
		
		// Embedded-process settings are merged into jobConf before the version check, since
		// getEPVersion reads the version from jobConf.
		EpConfiguration.augment(jobConf);
		
		// A version of zero or less means no embedded-process configuration was found. The check
		// below turns that into an IOException except for local jobs and one other flagged mode.
		epServerVersion = Version.getEPVersion(jobConf);
		logger.info("Dispatcher version: EP Server=[" + epServerVersion + "] Local=[" + Version.SAS_EP_LOCAL_VERSION + "/" + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION + "]");
		
		
		if (epServerVersion <= 0 && jobType != JobType.LOCAL && !isDatabricks) {
			// The configured path, or the built-in default when the parameter is absent, is used
			// only to make the error message point at the expected location.
			String configFile = hadoopConfiguration.get(InputParms.SAS_EP_CONFIG_FILE.getConfigParm(), "/sas/ep/config/ep-config.xml");
			throw new IOException(
				new StringBuilder()
					.append("Invalid Embedded Process version [").append(epServerVersion).append("].")
					.append(" The Embedded Process configuration file ").append(configFile).append(" was not found on HDFS.")
					.append(" The local Embedded Process configuration file ").append("sasep-site.xml").append(" was not found in the class path.")
					.append(" Make sure the Embedded Process is properly installed.")
					.toString()
			);
		}
		
		// Pins the FileOutputCommitter algorithm to version 1 for every job built from this
		// configuration, whatever the cluster default is.
		jobConf.setInt("mapreduce.fileoutputcommitter.algorithm.version", 1);
		
		// Adds hive-site.xml from the classpath so that Hive properties, such as the metastore
		// URIs checked for LLAP and used for delegation tokens, are present in jobConf.
		UtilityFunctions.loadIntoConfigurationFromClasspath(jobConf, "hive-site.xml");
		
		// Hadoop launchers export the credential file path in this variable. Passing it as
		// mapreduce.job.credentials.binary lets submitted jobs load the same tokens, except in
		// Spark under Oozie, where the property is removed instead.
		String tokenFileLocation = System.getenv("HADOOP_TOKEN_FILE_LOCATION");
		
		if (tokenFileLocation != null) {
			if (isSpark && isOozie) {
				jobConf.unset("mapreduce.job.credentials.binary");
			} else {
				jobConf.set("mapreduce.job.credentials.binary", tokenFileLocation);
				logger.info("HADOOP_TOKEN_FILE_LOCATION=" + tokenFileLocation);
			}		
		}
		// Secure Oozie runs load Hive delegation tokens from a file here, because submit fetches
		// tokens only when isOozie is false.
		if (UserGroupInformation.isSecurityEnabled() && isOozie) {
			UtilityFunctions.loadHiveDelegationTokensFromFile(jobConf);
		}
		
		// Runs after jobConfigHelper exists and before LLAP detection, so that detection and the
		// cached configuration see every user argument.
		setArguments();
		
		/*
		 * Check if Hive LLAP is enabled
		 */
		isHiveLLAP = UtilityFunctions.isHiveLLAP(jobConf);
		// LLAP and the warehouse-connector flag are both derived from the prepared configuration
		// and environment; within this class useHiveWC is only logged.
		useHiveWC = !isDatabricks && UtilityFunctions.useHiveWarehouseConnector();
		logger.info("Hive LLAP Enabled        : " + isHiveLLAP);
		logger.info("Hive Warehouse Connector : " + useHiveWC);
		
		if (isHiveLLAP) {
			// Fails construction early when any property that LLAP access needs is missing, rather
			// than failing later at submit time.
			validateHiveLlapConfiguration();
		}
		
		// Published last, so the shared cache holds the fully augmented configuration with all
		// user arguments applied.
		HadoopConfigCache.setHadoopConf(jobConf);
	}
	
	/**
	 * Copies each entry listed directly under the HDFS Oozie configuration directory into a new
	 * local folder named from the JVM temp dir and process id, and returns that folder. mkdirs
	 * returns false when the folder already exists, so a second call in the same process throws.
	 */
	private String oozieSparkSpecialSetup() throws IOException {
		String javaTmpFolder = OSInformation.getJavaTempDir() + OSInformation.getFileSeparator() + "sasep_" + OSInformation.getCurrentProcessID();
		File localFolder = new File(javaTmpFolder);
		if (!localFolder.mkdirs()) {
			throw new IOException("Unable to create Java temporary folder under ");
		} 
		Path hdfsPath = new Path(tempHdfsOozieConfigDir);
		Path localPath = new Path("file://" + javaTmpFolder);
		FileSystem fs = hdfsPath.getFileSystem(jobConf);
		FileStatus[] filestats = fs.listStatus(hdfsPath);
		for(FileStatus filestat : filestats) {			
			Path sourcePath = filestat.getPath();
			fs.copyToLocalFile(sourcePath, localPath);
			logger.info("Copied [" + sourcePath.toString() + "] to [" + localPath.toString() + "]");
		}
		return javaTmpFolder;
	}
	
	/**
	 * Sets HDP_VERSION when configured, then picks SPARK_CONF_DIR in this order: the Oozie-copied
	 * folder, the existing environment value, or configPath. HADOOP_CONF_DIR is then pointed at
	 * the same folder; with none of them available, only a warning is logged.
	 */
	@Override
	void setEnvironmentForSparkEP() throws IOException {
		String hdpVersion = jobConf.get(InputParms.SAS_EP_HDP_VERSION.getConfigParm());
		if (hdpVersion != null) {
			UtilityFunctions.setJVMEnvironmentVariable("HDP_VERSION", hdpVersion);
		}		
		
		String sparkConfigDir;
		if (isOozie) {
			sparkConfigDir = oozieSparkSpecialSetup();
			UtilityFunctions.setJVMEnvironmentVariable("SPARK_CONF_DIR", sparkConfigDir);
		} else {
			sparkConfigDir = System.getenv("SPARK_CONF_DIR");
			// An existing SPARK_CONF_DIR wins over configPath, and the variable is written only
			// when configPath is the source.
			if (sparkConfigDir == null && configPath != null) {
				sparkConfigDir = configPath;
				UtilityFunctions.setJVMEnvironmentVariable("SPARK_CONF_DIR", sparkConfigDir);
			}
		}		
		if (sparkConfigDir != null) {
			UtilityFunctions.setJVMEnvironmentVariable("HADOOP_CONF_DIR", sparkConfigDir);
			// HADOOP_CONF_DIR is read back through System.getenv after being set, so the log shows
			// what the process environment actually reports.
			String hadoopConfigDir = System.getenv("HADOOP_CONF_DIR");
			logger.info("SPARK_CONF_DIR=" + sparkConfigDir);
			logger.info("HADOOP_CONF_DIR=" + hadoopConfigDir);
		} else {
			logger.warn("Environment variable SPARK_CONF_DIR is not set.");
		}
	}
	
	/**
	 * Set command arguments in JobConf instance based on Dispatcher input parameters.
	 * @throws IOException if
	 * <ul>
	 * <li>The number of map or reduce tasks is not an integer value</li>
	 * <li>A configured class cannot be found</li>
	 * <li>The input metadata file cannot be loaded</li>
	 * <li>An invalid output file type is specified</li>
	 * </ul>
	 */
	void setArguments() throws IOException {
		// Client platform details come first; they were parsed by Dispatcher and describe the
		// caller's byte order, OS name and architecture.
		jobConfigHelper.setClientOSByteOrder(clientOSByteOrder);
		jobConfigHelper.setClientOSName(clientOSName);
		jobConfigHelper.setClientOSArchitecture(clientOSArchitecture);

		jobConfigHelper.setJobType(jobType.getType());
		
		// Each optional string is copied only when non-null and non-empty, so an empty
		// command-line value leaves whatever jobConf already holds, or its default, untouched.
		if (itemStoreFile != null && itemStoreFile.length() > 0) {
			jobConfigHelper.setDs2ItemStoreFileName(itemStoreFile);
		}
		
		if (ds2File != null && ds2File.length() > 0) {
			jobConfigHelper.setDs2FileName(ds2File);
		}
		
		if (userFormat != null && userFormat.length() > 0) {
			jobConfigHelper.setUserFormatFileName(userFormat);
		}

		if (keepListFile != null && keepListFile.length() > 0) {
			jobConfigHelper.setKeepListFileName(keepListFile);
		}

		if (keepListColumns != null && keepListColumns.length() > 0) {
			jobConfigHelper.setKeepListColumns(keepListColumns);
		}
				
		if (outputRecordFormat != null && outputRecordFormat.length() > 0) {
			jobConfigHelper.setOutputRecordFormat(outputRecordFormat);
		}
		
		if (outputFormatClass != null && outputFormatClass.length() > 0) {
			jobConfigHelper.setOutputFormatClass(outputFormatClass);
		}

		// These two booleans are written unconditionally, so a false here overrides a true already
		// present in jobConf.
		jobConfigHelper.setOutputOverwrite(isOverwrite);
		jobConfigHelper.setOutputSnappyCompress(isOutSnappyCompress);
		
		if (inputFileName != null && inputFileName.length() > 0) {
			jobConfigHelper.setInputFileName(inputFileName);
		}
		
		// Task counts must parse as int; for example "4" sets 4 reducers, while "four" becomes an
		// IOException with a readable message. Negative numbers pass the parse and are forwarded
		// as they are.
		if (reduceTasks != null && reduceTasks.length() > 0) {
			try {
				int tasks = Integer.parseInt(reduceTasks);
				jobConfigHelper.setReduceTasks(tasks);
			} catch  (NumberFormatException nfe) {
				throw new IOException("Number of reduce tasks must be an integer value.");
			}
		}
		
		if (mapTasks != null && mapTasks.length() > 0) {
			try {
				int tasks = Integer.parseInt(mapTasks);
				jobConfigHelper.setMapTasks(tasks);
			} catch  (NumberFormatException nfe) {
				throw new IOException("Number of map tasks must be an integer value.");
			}
		}
		
		if (workingDir != null && workingDir.length() > 0) {
			jobConfigHelper.setWorkingDir(workingDir);
		}
		
		// Each class name is resolved while it is set; a name that cannot be loaded raises
		// ClassNotFoundException, rethrown as IOException after earlier classes in this block are
		// already applied.
		try {
			if (inputFormatClass != null && inputFormatClass.length() > 0) {
				jobConfigHelper.setInputFormatClass(inputFormatClass);
			}
			
			if (combinerClass != null && combinerClass.length() > 0) {
				jobConfigHelper.setCombinerClass(combinerClass);
			}
			
			if (groupComparatorClass != null && groupComparatorClass.length() > 0) {
				jobConfigHelper.setGroupCompareClass(groupComparatorClass);
			}

			if (mapClass != null && mapClass.length() > 0) {
				jobConfigHelper.setMapperClass(mapClass);
			}
			
			if (partitionerClass != null && partitionerClass.length() > 0) {
				jobConfigHelper.setPartitionerClass(partitionerClass);
			}
			
			if (reduceClass != null && reduceClass.length() > 0) {
				jobConfigHelper.setReducerClass(reduceClass);
			}

			if (sortComparatorClass != null && sortComparatorClass.length() > 0) {
				jobConfigHelper.setSortComparatorClass(sortComparatorClass);
			}
		
			if (outputKeyClass != null && outputKeyClass.length() > 0) {
				jobConfigHelper.setOutputKeyClass(outputKeyClass);
			}
			
			if (outputValueClass != null && outputValueClass.length() > 0) {
				jobConfigHelper.setOutputValueClass(outputValueClass);
			}
			
			if (mapOutputKeyClass != null && mapOutputKeyClass.length() > 0) {
				jobConfigHelper.setMapOutputKeyClass(mapOutputKeyClass);
			}

			if (mapOutputValueClass != null && mapOutputValueClass.length() > 0) {
				jobConfigHelper.setMapOutputValueClass(mapOutputValueClass);
			}		

		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		
		jobConfigHelper.setTraceLevel(traceLevel);
		
		if (gridParmsFile != null && gridParmsFile.length() > 0) {
			jobConfigHelper.setGridParmsFileName(gridParmsFile);
		}
		
		// Custom properties are cast to String, skipped when the key or value is empty, and
		// trimmed before being set; for example key " a.b " with value " 1 " becomes a.b=1.
		if (customProperties != null && customProperties.size() > 0) {
			Iterator<Map.Entry<Object, Object>> iter = customProperties.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Object, Object> pair = iter.next();
				String name = (String)pair.getKey();
				String value = (String)pair.getValue();
				if (name.length() > 0 && value.length() > 0) {
					jobConfigHelper.setJobProperty(name.trim(), value.trim());
				} 
			}
		}
		
		if (inputTableName != null && inputTableName.length() > 0) {
			// Input table, metadata and schema go through this class's own setters, which also
			// keep the matching fields current for getApplicationName and resolveSchemaNames.
			this.setInputTableName(inputTableName);
		}
		
		if (inputMetadataFileName != null && inputMetadataFileName.length() > 0) {
			// Loading input metadata replaces the input file name set earlier with the metadata's
			// input directory, so metadata wins when both are given.
			this.setInputMetadata(inputMetadataFileName);
		}
	
		if (templateInputMetadataFileName != null && templateInputMetadataFileName.length() > 0) {
			jobConfigHelper.setTemplateMetadata(templateInputMetadataFileName);
		}
		
		if (jobConfSelectColumnList != null && jobConfSelectColumnList.length() > 0) {
			jobConfigHelper.setSelectColumnList(jobConfSelectColumnList);
		}
				
		if (templateOutputMetadataFileName != null && templateOutputMetadataFileName.length() > 0) {
			jobConfigHelper.setOutputTemplateMetadata(templateOutputMetadataFileName);
		}
		
		if (outputTableName != null && outputTableName.length() > 0) {
			jobConfigHelper.setOutputTableName(outputTableName);
		}
		
		if (outputTableOptions != null && outputTableOptions.length() > 0) {
			jobConfigHelper.setOutputTableOptions(outputTableOptions);
		}

		if (outputFolder != null && outputFolder.length() > 0) {
			jobConfigHelper.setOutputFolderName(outputFolder);
		}
		
		if (outputMetadataFileName != null && outputMetadataFileName.length() > 0) {
			jobConfigHelper.setOutputMetadataFileName(outputMetadataFileName);
		}
		
		if (inputSchemaName != null && inputSchemaName.length() > 0) {
			this.setInputSchemaName(inputSchemaName);
		}
		
		if (outputSchemaName != null && outputSchemaName.length() > 0) {
			jobConfigHelper.setOutputSchemaName(outputSchemaName);
		}
		
		if (scratchSchemaName != null && scratchSchemaName.length() > 0) {
			jobConfigHelper.setScratchSchemaName(scratchSchemaName);			
		}

		if (hiveServer != null && hiveServer.length() > 0) {
			jobConfigHelper.setDatabaseServer(hiveServer);
		}
		
		if (hivePort != null && hivePort.length() > 0) {
			jobConfigHelper.setHivePort(hivePort);
		}

		// Numeric arguments use zero or less to mean "not given", so only positive values reach
		// the job configuration.
		if (gridWorkerNodesInt > 0) {
			jobConfigHelper.setGridWorkerNodes(gridWorkerNodesInt); 
		}

		if (sasSessionCEIInt > 0) {
			jobConfigHelper.setSASSessionCEI(sasSessionCEIInt); 
		}
		
		if (outputCEIInt > 0) {
			jobConfigHelper.setOutputCEI(outputCEIInt); 			
		}
		
		if (locale != null && locale.length() > 0) {
			jobConfigHelper.setLocale(locale);
		}
		
		if (language != null && language.length() > 0) {
			jobConfigHelper.setLanguage(language);
		}
		
		if (country != null && country.length() > 0) {
			jobConfigHelper.setCountry(country);
		}
		
		// Without an explicit temp folder, a fresh unique subfolder is appended to the helper's
		// current one; for a base of /data/tmp the result is /data/tmp/ plus a fixed prefix and 32
		// hex digits from a dash-free UUID. submitCodeAcceleratorJob later deletes this per-run
		// folder.
		if (epTempFolder != null && epTempFolder.length() > 0) {
			jobConfigHelper.setTempFolder(epTempFolder);
		} else {
			String tempFolder = jobConfigHelper.getTempFolder();
			jobConfigHelper.setTempFolder(tempFolder + "/SASEP_"+UUID.randomUUID().toString().replaceAll("-", ""));
		}

		if (outputDelimiter != null && outputDelimiter.length() > 0) {
			jobConfigHelper.setOutputDelimiter(outputDelimiter);
		}
		
		if (outputTextQualifier != null && outputTextQualifier.length() > 0) {
			jobConfigHelper.setOutputTextQualifier(outputTextQualifier);
		}
		
		if (outputFileFormat != null && outputFileFormat.length() > 0) {
			jobConfigHelper.setOutputFileFormat(outputFileFormat);
		}
			
		if (outputFileType != null && outputFileType.length() > 0) {
			// Called after the explicit format is applied, so an explicit outputFileFormat takes
			// priority; setOutputFileType only fills the format field when it is still null.
			setOutputFileType(outputFileType);
		}

		// Only a null check applies here, so an empty custom JDBC URI string is still forwarded.
		if (jdbcCustomURI != null) {
			jobConfigHelper.setJdbcCustomUri(jdbcCustomURI);
		} 
		
		if (dbMaxTextInt > 0) {
			jobConfigHelper.setDBMaxText(dbMaxTextInt);
		}
		
		if (bytesPerCharacterInt > 0) {
			jobConfigHelper.setBytesPerCharacter(bytesPerCharacterInt);
		}

		if (renamedColumns != null && renamedColumns.length() > 0) {
			jobConfigHelper.setRenamedColumns(renamedColumns);
		}

		if (userName != null && userName.length() > 0) {
			jobConfigHelper.setUsername(userName);
		}

		/*
		 * If Hive password exists, let the job conf class do the encryption.
		 */			
		if (this.sasEncodedPWDCipherInfo != null) {
			// The password is decrypted once into the helper, and the cipher is then destroyed and
			// cleared, so a later call to setArguments passes no password.
			jobConfigHelper.setEncodedPassword(this.sasEncodedPWDCipherInfo.deCrypt());
			this.sasEncodedPWDCipherInfo.destroy();
			this.sasEncodedPWDCipherInfo = null;
		}
	
		// Records whether the job was started through Oozie or directly; the label is a plain
		// string in the job settings.
		if (isOozie) {
			jobConfigHelper.setDispatchMethod("OOZIE");
		} else {
			jobConfigHelper.setDispatchMethod("STANDARD");
		}					
	}
	
	/**
	 * Resolves the user identity from jobConf and userName on every call. Each progress, status
	 * and kill method below runs its job call inside doAs with this identity.
	 */
	synchronized UserGroupInformation getUserGroupInformation() throws IOException  {
		return SecurityUtil.getUserGroupInformation(jobConf, userName);
	}
	
	/**
	 * Keeps the field and the job setting in step; appendInputSourceToApplicationName reads the
	 * field.
	 */
	void setInputTableName(String tableName) {
		this.inputTableName = tableName;
		this.jobConfigHelper.setInputTableName(tableName);
	}
	
	/**
	 * A null or empty name becomes "default" in both the field and the job configuration.
	 */
	void setInputSchemaName (String name) {
		if (name == null || name.length() == 0) {
			name = "default";
		}
		inputSchemaName = name;
		jobConfigHelper.setInputSchemaName(name);
	}
	
	/**
	 * Only the metadata file name is recorded first. The file is then parsed, a null result
	 * becomes an IOException, and the metadata's input directory replaces the input file name.
	 */
	private void setInputMetadata(String fileName) throws IOException {
		jobConfigHelper.setInputMetadataFileNameOnly(fileName);
		this.inputHDMDObject = UtilityFunctions.readMetadataFromFile(this.jobConf, fileName);
		if (inputHDMDObject == null) {
			throw new IOException ("Unable to load input metadata file " + fileName);
		}
		this.jobConfigHelper.setInputFileName(this.inputHDMDObject.getInputDir());
	}
	
	/**
	 * Parses the type as a short, so a non-numeric value throws NumberFormatException rather than
	 * IOException. A format name is derived only when none was given; for example "5" yields
	 * "parquet", and "11" throws IOException. With an explicit format, any numeric value is stored
	 * without a range check.
	 */
	private void setOutputFileType(String value) throws IOException {
		outputFileTypeShortValue = Short.parseShort(value);
		if (outputFileFormat == null) {
			switch (outputFileTypeShortValue) {
				case 0:
					outputFileFormat="DELIMITED";
					break;
				case 1:
					outputFileFormat="FIXED";
					break;
				case 2:
					outputFileFormat="SPD";
					break;
				case 3:
					outputFileFormat="HCAT";
					break;
				case 4:
					outputFileFormat="NATIVE";
					break;
				case 5:
					outputFileFormat="parquet";
					break;
				case 6:
					outputFileFormat="json";
					break;
				case 7:
					outputFileFormat="orc";
					break;
				case 8:
					outputFileFormat="text";
					break;
				case 9:
					outputFileFormat="csv";
					break;
				case 10:
					outputFileFormat="VERSA";
					break;
				default:
					throw new IOException("An invalid output file format was specified.");
					
			}
		}
	}

	Job getRunningJob() {
		return runningJob;
	}

	/**
	 * Needs a submitted job; before submission runningJob is null and this call fails.
	 */
	Counters getJobCounters() throws IOException {
		return runningJob.getCounters();
	}
	
	String getFailureInfo() {
		return "";
	}

	/**
	 * Returns 0 both before submission and when the job has no id yet, so 0 cannot tell those
	 * cases apart.
	 */
	int getID() {
		int id = 0;
		if (runningJob != null) {
			JobID jobID = runningJob.getJobID();
			if (jobID != null) {
				id = jobID.getId();
			}
		}
		return id;
	}
	
	boolean isJobTypeLocal() {
		return jobType == JobType.LOCAL;
	}
	
	/**
	 * Returns null before any submission; getJobSummary joins this with getID to form the job id
	 * text.
	 */
	String getJobIdentifier() {
		if (runningJob != null) {
			return  runningJob.getJobID().getJtIdentifier();
		}
		return null;
	}
	
	String getJobFile() {
		if (runningJob != null) {
			return runningJob.getJobFile();
		}
		return null;
	}
	
	String getJobName() {
		if (runningJob != null) {
			return runningJob.getJobName();
		}
		return null;
	}
	
	/**
	 * Returns -1 before submission, otherwise the numeric value of the job's current state; an
	 * interrupted status query is rethrown as IOException.
	 */
	int getJobState() throws IOException {
		if (runningJob != null) {
			try {
				return runningJob.getJobState().getValue();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		return -1;
	}
	
	String getTrackingURL() {
		return this.trackingURL;
	}
	
	/**
	 * Queried under the user's identity through doAs. Without a submitted job it throws an
	 * IOException whose localized text names this method, and an interrupted doAs is wrapped as
	 * IOException; the three progress getters below follow the same pattern.
	 */
	float getCleanupProgress() throws IOException {
		final String method = "getCleanupProgress";
		try {
			float value = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Float> () {
				public Float run() throws IOException, InterruptedException {
					if (runningJob != null) {
						return runningJob.cleanupProgress();
					} else {
						String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("epjobclient.running.method.cannot.be.invoked.txt"), method);
						throw new IOException(msg);
					}
				}
			});
			return value;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Map progress as a fraction from 0 to 1; getJobSummary scales it to a percentage.
	 */
	float getMapProgress() throws IOException {
		final String method = "getMapProgress";
		try {
			float value = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Float> () {
				public Float run() throws IOException {
					if (runningJob != null) {
						return runningJob.mapProgress();
					} else {
						String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("epjobclient.running.method.cannot.be.invoked.txt"), method);
						throw new IOException(msg);
					}
				}
			});
			return value;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}		
	}
	
	/**
	 * Reduce progress as a fraction from 0 to 1; map-only standard jobs have no reduce phase to
	 * report.
	 */
	float getReduceProgress() throws IOException {
		final String method = "getReduceProgress";
		try {
			float value = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Float> () {
				public Float run() throws IOException {
					if (runningJob != null) {
						return runningJob.reduceProgress();
					} else {
						String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("epjobclient.running.method.cannot.be.invoked.txt"), method);
						throw new IOException(msg);
					}
				}
			});
			return value;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Setup progress under the same doAs and no-job rule as the other progress getters.
	 */
	float getSetupProgress() throws IOException {
		final String method = "getSetupProgress";
		try {
			float value = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Float> () {
				public Float run() throws IOException {
					if (runningJob != null) {
						return runningJob.setupProgress();
					} else {
						String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("epjobclient.running.method.cannot.be.invoked.txt"), method);
						throw new IOException(msg);
					}
				}
			});
			return value;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Obtain summary information for a particular job list by a number.
	 * @param jobNumber - The job number (e.g. 1) to return the job summary information.
	 * @return The job summary of the given job number, or null if there is no job with that number.
	 */
	JobSummary getJobSummary(int jobNumber) {
		// Job numbers are 1-based; with three recorded stages, 1 returns index 0 and 3 returns
		// index 2, while 0 or 4 return null. The vector is only created by
		// submitCodeAcceleratorJob, so it must have run first.
		JobSummary jobSummary = null;
		int size =  _JOB_SUMMARY_VECTOR.size();
		if (jobNumber > 0 && jobNumber <= size) {
			jobSummary = _JOB_SUMMARY_VECTOR.get(jobNumber-1);
		}
		return jobSummary;
	}
	
	/**
	 * Obtain summary information for the current job running.
	 * @return The job summary of the current job.
	 */
	JobSummary getJobSummary() throws IOException {
		// Builds a snapshot from the current job and requires one to be submitted, since the
		// progress getters throw otherwise. States 1 to 5 become RUNNING, SUCCEEDED, FAILED,
		// PREPARING and KILLED; -1 or any other value becomes UNKNOWN.
		JobSummary jobSummary = new JobSummary();
	
		switch (getJobState()) {
			case 1: jobSummary.setJobStatus("RUNNING");	
					break;
			case 2: jobSummary.setJobStatus("SUCCEEDED");
					break;
			case 3: jobSummary.setJobStatus("FAILED");
					break;
			case 4: jobSummary.setJobStatus("PREPARING");
					break;
			case 5: jobSummary.setJobStatus("KILLED");
					break;
			default: jobSummary.setJobStatus("UNKNOWN");
		}
							
		// The id is the identifier and number joined by an underscore; identifier "abc" with id 7
		// gives "abc_7".
		jobSummary.setJobId(getJobIdentifier() + "_" + getID());
		jobSummary.setJobName(getJobName());
		jobSummary.setTrackingURL(this.trackingURL);
		// getJobState is queried a second time here, so the numeric state can differ from the
		// status text if the job changes state in between.
		jobSummary.setJobState(getJobState());
		jobSummary.setFailureInfo(getFailureInfo());
		
		// Progress fractions are scaled to percentages; 0.25 becomes 25.0.
		jobSummary.setMapProgress(getMapProgress() * 100);
		jobSummary.setReduceProgress(getReduceProgress() * 100);
		
		Counters counters = getJobCounters();
		
		// Each global counter is copied only when the lookup returns one, so counters the job
		// never reported leave the summary fields at their defaults.
		if (counters != null) {
			if (counters.findCounter(GlobalCounter.SPLITS) != null) {			
				jobSummary.setFileSplits(counters.findCounter(GlobalCounter.SPLITS).getValue());
			}
			if (counters.findCounter(GlobalCounter.INPUT_RECORDS) != null) {
				jobSummary.setInputRecords(counters.findCounter(GlobalCounter.INPUT_RECORDS).getValue());
			}
			if (counters.findCounter(GlobalCounter.INPUT_BYTES) != null) {
				jobSummary.setInputBytes(counters.findCounter(GlobalCounter.INPUT_BYTES).getValue());
			}
			if (counters.findCounter(GlobalCounter.TRANSCODE_ERRORS) != null) {
				jobSummary.setTranscodeErrors(counters.findCounter(GlobalCounter.TRANSCODE_ERRORS).getValue());
			}
			if (counters.findCounter(GlobalCounter.TRUNCATIONS) != null) {
				jobSummary.setTruncations(counters.findCounter(GlobalCounter.TRUNCATIONS).getValue());
			}
			
			if (counters.findCounter(GlobalCounter.OUTPUT_RECORDS) != null) {
				jobSummary.setOutputRecords(counters.findCounter(GlobalCounter.OUTPUT_RECORDS).getValue());
			}
			if (counters.findCounter(GlobalCounter.OUTPUT_BYTES) != null) {
				jobSummary.setOutputBytes(counters.findCounter(GlobalCounter.OUTPUT_BYTES).getValue());
			}			
		}
				
		return jobSummary;
	}
	
	/**
	 * Returns the application name that is used as the job name.
	 * @return application name
	 */
	String getApplicationName() {
		// Starts from a fixed prefix, adds a label for the job type, then input and/or output
		// descriptions depending on the type. For example, an input-type job reading table t in
		// schema db ends with " [in: db.t]". Types not listed get "Unknown".
		StringBuffer applicationName = new StringBuffer();
		
		applicationName.append("SAS ");
		switch (jobType) {
			case CODEACCELERATOR: {
				// Code-accelerator names also carry the case label from codeAcceleratorCaseNumber
				// inside "(Case:...)".
				applicationName.append(jobType.getName()).append("(Case:").append(codeAcceleratorCaseNumber).append(")");
				this.appendInputSourceToApplicationName(applicationName);
				this.appendOutputTargetToApplicationName(applicationName);
				break;
			}
			case SCORINGACCELERATOR:
			case DATASTEPACCELERATOR: {
				applicationName.append(jobType.getName());
				this.appendInputSourceToApplicationName(applicationName);
				this.appendOutputTargetToApplicationName(applicationName);
				break;				
			}
			case CASINPUT: {
				applicationName.append("CAS/DC Input");
				this.appendInputSourceToApplicationName(applicationName);
				break;
			}
			case CASOUTPUT:{
				applicationName.append("CAS/DC Output");
				this.appendOutputTargetToApplicationName(applicationName);
				break;
			}
			case HPAINPUT:{
				applicationName.append("HPA Input");
				this.appendInputSourceToApplicationName(applicationName);
				break;
			}
			case HPAOUTPUT:{
				applicationName.append("HPA Output");
				this.appendOutputTargetToApplicationName(applicationName);
				break;
			}
			case LOCAL: 
			case UDTF: {
				applicationName.append(jobType.getName());
				break;				
			}
			default: {
				applicationName.append("Unknown");
				break;
			}
		}
		
		return applicationName.toString();
	}
	
	/**
	 * Check if job is complete.
	 * @return true if job is complete; otherwise false is returned.
	 * @throws IOException  if an I/O error occurs
	 */
	boolean isComplete() throws IOException {
		// Asks the job under the user's identity whether it has finished; without a submitted job
		// it throws IOException.
		final String method = "isComplete";
		Boolean value;
		try {
			value = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean> () {
				public Boolean run() throws IOException {
					if (runningJob != null) {
						return runningJob.isComplete();
					} else {
						String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("epjobclient.running.method.cannot.be.invoked.txt"), method);
						throw new IOException(msg);
					}
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return value.booleanValue();
	}
	
	/**
	 * Check if job succeeded.
	 * @return true if job succeeded; otherwise false is returned.
	 * @throws IOException  if an I/O error occurs
	 */
	boolean isSuccessful() throws IOException {
		// Reports success only for the latest submitted job; with code-accelerator chains that is
		// the last stage dispatched.
		final String method = "isSuccessful";
		Boolean value;
		try {
			value = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean> () {
				public Boolean run() throws IOException {
					if (runningJob != null) {
						return runningJob.isSuccessful();
					} else {
						String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("epjobclient.running.method.cannot.be.invoked.txt"), method);
						throw new IOException(msg);
					}
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return value.booleanValue();
	}

	/**
	 * Kill the running job.
	 * @throws IOException  if an I/O error occurs
	 */
	void killJob() throws IOException {
		// Kills only runningJob, which for a code-accelerator chain is the stage currently
		// running.
		final String method = "killJob";
		try {
			getUserGroupInformation().doAs(new PrivilegedExceptionAction<Object> () {
				public Object run() throws IOException {
					if (runningJob != null) {
						 runningJob.killJob();
						 return null;
					} else {
						String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("epjobclient.running.method.cannot.be.invoked.txt"), method);
						throw new IOException(msg);
					}
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Set the uri to be invoked in order to send notification after the job has been completed (success/failure).
	 * @param uri - A URI registered for job notification.  
	 */
	void setJobEndNotificationURI(String uri) {
		// Must be called before submit to reach the job, because each dispatched Job is built from
		// a copy of the configuration at that moment.
		jobConf.setJobEndNotificationURI(uri);
	}
	
	/**
	 * Blocks until runningJob ends and wraps any failure as IOException. The LLAP query is closed
	 * in finally even when waiting throws. Standard jobs then run postExecutionProcess, while
	 * code-accelerator stages skip it because dispatchCodeAcceleratorJob handles their outcome;
	 * the metastore client is closed after every wait, so once per stage in a chain.
	 */
	boolean waitForCompletion() throws IOException {
		boolean isSuccess = false;
		try {
			isSuccess = runningJob.waitForCompletion(false);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (isHiveLLAP) {
				UtilityFunctions.closeLlapQuery(jobConf);
			}
		}
		if (jobType != JobType.CODEACCELERATOR) {
			postExecutionProcess(isSuccess);
		}
		MetadataHelper.closeHiveMetaStoreClient();
		return isSuccess;
	}
	
	void submit() throws IOException {
		// Schema names are resolved first so that the token lookup, table staging and job names
		// below all see the final input, output and scratch schemas.
		this.resolveSchemaNames(jobConf);
		// Only secure, non-Oozie runs fetch tokens here. Scoring or data-step jobs writing a table
		// need both HiveServer2 and metastore tokens, while code-accelerator or input-type jobs
		// reading a table need only the metastore token.
		if (UserGroupInformation.isSecurityEnabled() && !isOozie) {
			if (outputTableName != null && (jobType == JobType.SCORINGACCELERATOR || jobType == JobType.DATASTEPACCELERATOR)) {
				this.addHiveDelegationTokenToJob();
				this.addHiveMetastoreDelegationTokenToJob();				
			}  else if (inputTableName != null && (jobType == JobType.CODEACCELERATOR || jobType == JobType.CASINPUT)) {
				this.addHiveMetastoreDelegationTokenToJob();
			}
		}		
		
		// Each submit gets a fresh LLAP query handle id, so repeated submissions from one
		// dispatcher do not share a handle.
		if (isHiveLLAP) {
			String queryID = UUID.randomUUID().toString();
			jobConf.set("llap.if.handleid", queryID);
		}

		// The code-accelerator path runs and waits for every stage inside this call, while the
		// standard path returns as soon as the single job is submitted.
		if (jobType == JobType.CODEACCELERATOR) {
			submitCodeAcceleratorJob();
		} else  {
			prepareStandardJobSubmission();
			runningJob = dispatchEmbeddedProcessJob(jobConf);
		}
	}
	
	/**
	 * Every case needs a thread program, either a DS2 file or an item store. Without data-side
	 * partitioning: thread only is case 1, thread and data is case 2. With data partition or order
	 * plus a data program it is case 3. The same pattern with thread partition columns gives cases
	 * 4, 5 and 6. Anything else, such as data partitioning without a data program, returns -1.
	 */
	short discoverCodeAcceleratorCaseNumber() {
		short caseNumber = -1;
		boolean isThreadDS2Provided = ((caThreadDS2File != null && caThreadDS2File.length() > 0) || (caThreadItemStoreFile != null && caThreadItemStoreFile.length() > 0));
		boolean isDataDS2Provided = ((caDataDS2File != null && caDataDS2File.length() > 0) || (caDataItemStoreFile != null && caDataItemStoreFile.length() > 0));
		// Partition and order columns count as present whenever they are non-null, even if empty.
		boolean isThreadPartitionBY = caThreadPartitionByColumns != null;
		boolean isDataPartitionOrLocalOrderBY = (caDataPartitionByColumns != null ||  caDataLocalOrderByColumns != null);
		
		if (!isThreadPartitionBY && isThreadDS2Provided && !isDataPartitionOrLocalOrderBY && !isDataDS2Provided) {
			caseNumber = 1;
		} else if (!isThreadPartitionBY && isThreadDS2Provided && !isDataPartitionOrLocalOrderBY && isDataDS2Provided) {
			caseNumber = 2;
		}  else if (!isThreadPartitionBY && isThreadDS2Provided && isDataPartitionOrLocalOrderBY && isDataDS2Provided) {
			caseNumber = 3;
		}  else if (isThreadPartitionBY && isThreadDS2Provided && !isDataPartitionOrLocalOrderBY && !isDataDS2Provided) {
			caseNumber = 4;
		}  else if (isThreadPartitionBY && isThreadDS2Provided && !isDataPartitionOrLocalOrderBY && isDataDS2Provided) {
			caseNumber = 5;
		}  else if (isThreadPartitionBY && isThreadDS2Provided && isDataPartitionOrLocalOrderBY && isDataDS2Provided) {
			caseNumber = 6;
		}
		return caseNumber;				
	}
	
	/**
	 * Stages each local jar under a new random folder in the temp dir and puts it on the task
	 * classpath. The folder name is stored in the Job's own configuration, not in jobConf, so only
	 * that submission sees it. Each full local path is appended under the folder, so /opt/x/a.jar
	 * lands below the folder at opt/x/a.jar, and existing copies are overwritten.
	 */
	void copyCustomJarsToHDFSAndAddToCache(Job job, List<String> jarFileAbsolutePathList) throws IOException {
		String tempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
		String tempFolder = tempDir + "/sasepjc_userjars_" + UUID.randomUUID().toString();
		job.getConfiguration().set(InputParms.SAS_EP_USER_PROVIDED_FILES_TEMP_FOLDER.getConfigParm(), tempFolder);
		Iterator<String> it = jarFileAbsolutePathList.iterator();
		while(it.hasNext()) {
			String localFileName = it.next();
			Path localFilePath = new Path(localFileName);
			Path hdfsFilePath = new Path(tempFolder + "/" + localFileName);
			FileSystem fs = hdfsFilePath.getFileSystem(this.jobConf);
			fs.copyFromLocalFile(false, true, localFilePath, hdfsFilePath);
			job.addFileToClassPath(hdfsFilePath);
		}
		
	}
	
	/**
	 * Null or empty paths are ignored, so callers can pass optional settings without checking them
	 * first.
	 */
	void deleteFolderRecursively(String folder) throws IOException {
		if (folder == null || folder.length() == 0) {
			return;  
		}
		logger.info("Deleting folder: " + folder);
		UtilityFunctions.deleteFolderRecursively(this.jobConf, folder);
	}
	
	/**
	 * Sets fixed-width records with NullWritable keys and BytesWritable values, and writes the
	 * metadata file next to the data under the temp dir; for table t and temp dir /tmp the
	 * metadata path is /tmp/t.sashdmd.
	 */
	void setSPDOutputProperties(String spdTableName) {
		jobConfigHelper.setOutputFormatClass(SPDOutputFormat.class.getName());
		jobConfigHelper.setOutputRecordFormat(OutputFileType.FIXED.getRecordFormat());
		jobConfigHelper.setSPDOutputFileName(spdTableName);
		String tempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
		jobConfigHelper.setSPDOutputMetadataFileName(tempDir + "/" + spdTableName + ".sashdmd");
		jobConfigHelper.setMapOutputKeyClass(NullWritable.class);
		jobConfigHelper.setMapOutputValueClass(BytesWritable.class);
	}
	
	/**
	 * Verify the input, output and scratch schema names are not empty and if they are empty populate them with the default (from the property).
	 * @param conf - Hadoop JobConf object
	 */
	void resolveSchemaNames(JobConf conf) {
		
		/* 
		 * Check if input table was specified. If so, resolve the input schema name.
		 */
		String inputTable = conf.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "").trim();
		// A named input table without a schema gets "default" in both the field and the
		// configuration; an input schema that is already set is left alone.
		if (inputTable.length() > 0) {
			String inputSchema = conf.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "").trim();
			if (inputSchema.length() == 0) {
				inputSchemaName = "default";
				conf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), inputSchemaName);

			}
		}
		
		/* 
		 * Check if SPD or VERSA output was specified. If so, there is no need to resolve the output or scratch schema names.
		 */
		if (outputFileTypeShortValue == 2 || outputFileTypeShortValue == 10) {
			conf.unset(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm());
			return;
		}
		
		/* 
		 * Check if output table was specified. If so, resolve the output and scratch schema names.
		 */		
		if (outputTableName != null && outputTableName.length() > 0) {
			// The output schema falls back to the input schema, then to "default", and scratch
			// falls back to the output schema. For example, input schema sales with nothing else
			// set gives output sales and scratch sales.
			outputSchemaName = conf.get(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), "").trim();
			if (outputSchemaName.length() == 0) {
				outputSchemaName = conf.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "default");
				conf.set(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), outputSchemaName);
			}
			String scratchSchema = jobConf.get(CodeAcceleratorParms.HCAT_SCRATCH_DBNAME.getConfigParm(), "").trim();
			if (scratchSchema.length() == 0) {
				scratchSchemaName = outputSchemaName;
				conf.set(CodeAcceleratorParms.HCAT_SCRATCH_DBNAME.getConfigParm(), outputSchemaName);
			}
		}
	}
	
	String writeKeepListColumnsToHDFSFile(String keepColumns) throws IOException {
		// Wraps the keep-list columns in a one-property Hadoop configuration XML document under
		// the keep-list key, so the job side can load it as a configuration resource.
		String buffer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><?xml-stylesheet type=\"text/xsl\" href=\"configuration.xsl\"?><configuration>  <property>    <name>"
				+ InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm()
				+ "</name>    <value>"
				+ keepColumns
				+ "</value>  </property></configuration>";
		byte[] bytes = buffer.getBytes();
		String tempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
		// Each call writes a new uniquely named file under the temp dir, so repeated keep lists
		// never overwrite each other.
		String fileName = tempDir + "/sasep_keeplist_" + UUID.randomUUID().toString().replaceAll("-", "") + ".xml";
		int bufferSize = bytes.length;
		Path newPath = new Path(fileName);
		FileSystem fs = newPath.getFileSystem(jobConf);
		OutputStream out = FileSystem.create(fs, newPath, new FsPermission(Constants.FILE_PERMISSION_0755));
		if (out != null) {
			InputStream in = new	ByteArrayInputStream(bytes);
			// copyBytes with close set to true closes both the byte stream and the HDFS output
			// stream after copying.
			IOUtils.copyBytes(in, out, bufferSize, true);
		}
		return fileName;
	}
	
	//
	// Check to see if the properties need to run LLAP are in the Hadoop configuration object.
	// 
	private void validateHiveLlapConfiguration() throws IOException {
		// Properties are checked in this order and the first missing one raises an IOException
		// that names it, so only one problem is reported per attempt.
		if (jobConf.get("hive.llap.daemon.service.hosts") == null) {
			throw new IOException("Hive LLAP daemon service hosts (hive.llap.daemon.service.hosts) is not defined in the configuration.");
		}
		if (jobConf.get("llap.if.hs2.connection") == null) {
			throw new IOException("Hive interactive JDBC Connection string (llap.if.hs2.connection) is not defined in the configuration.");
		}
		if (jobConf.get("hive.zookeeper.quorum") == null) {
			throw new IOException("Zookeeper quorum used by LLAP (hive.zookeeper.quorum) is not defined in the configuration.");
		}
		if (jobConf.get("hive.metastore.uris") == null) {
			throw new IOException("Hive metastore URI (hive.metastore.uris) is not defined in the configuration.");
		}
	}
	
	/**
	 * Synchronized lazy creation: the first caller's configuration and isFromMapReduce flag decide
	 * how the helper is built, and later calls ignore their arguments. A custom JDBC URI from the
	 * job settings replaces the server, port and JDBC properties.
	 */
	private synchronized HiveHelper getHiveHelperSingleton(Configuration conf, boolean isFromMapReduce) {
		if (hiveHelperSingleton == null ) {
			jdbcCustomURI = jobConfigHelper.getJdbcCustomUri();
			if (jdbcCustomURI == null) {
				hiveHelperSingleton =  new HiveHelper(conf, hiveServer, hivePort, userName, userPWDCipherInfo, jdbcProperties, isFromMapReduce);
			} else {
				hiveHelperSingleton =  new HiveHelper(conf, jdbcCustomURI, userName, userPWDCipherInfo, isFromMapReduce);
			}					
		}
		return hiveHelperSingleton;
	}
	
	private void submitCodeAcceleratorJob() throws IOException {
		
		// A fresh summary vector per submission, so job numbers restart at 1 for each
		// code-accelerator run.
		_JOB_SUMMARY_VECTOR = new Vector<JobSummary>();
		
		// These settings go onto jobConf before any case makes its per-stage copies, so every
		// stage inherits the runner, mapper, reducer and input format, with speculative execution
		// off.
		jobConfigHelper.setMapRunnerClass(CodeAcceleratorMapRunnable.class);
		jobConfigHelper.setMapperClass(CodeAcceleratorMapper.class);
		jobConfigHelper.setReducerClass(CodeAcceleratorReducer.class);
		jobConfigHelper.setInputFormatClass((Class<? extends InputFormat>) (Class) SuperInputFormat.class);
		this.isSuperInputFormat = true;
		jobConfigHelper.setWriteOutputMetadata(true);
		jobConfigHelper.setOutputOverwrite(true);
		jobConfigHelper.setSpeculativeExecution(false);
		
		// With overwrite on, the configured output folder is deleted once before any stage starts.
		if (isOverwrite) {
			String outFolder = jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm());
			deleteFolderRecursively(outFolder);
		}
		try {
			// Exactly one case handler runs; -1 from case discovery is turned into an IOException
			// about missing or invalid parameters.
			switch (this.discoverCodeAcceleratorCaseNumber()) {
				case 1: dispatchCACase1();	
						break;
				case 2: dispatchCACase2();	
						break;
				case 3: dispatchCACase3();	
						break;		
				case 4: dispatchCACase4();	
						break;
				case 5: dispatchCACase5();	
						break;	
				case 6: dispatchCACase6();	
						break;
				default: throw new IOException("Code Accelerator job submission failed. There are missing or invalid parameters in the configuration.");		
			}
		} finally {
			// Runs after success or failure. Unless temp dirs are kept, the run's temp dir is
			// deleted, including keep-list files written there, but a blank value or the bare /tmp
			// path is never removed.
			if (!isKeepTempDir) {
				String epTempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "").trim();
				if (epTempDir.length() > 0 && !epTempDir.equals("/tmp")) {
					deleteFolderRecursively(epTempDir);
				}
			}
		}
	}
	
	/**
	 * Map-only jobs emit final records straight from the mapper. Jobs with reducers emit
	 * CodeAcceleratorKeyWritable keys so partitioning and sorting can use them, and the reducer
	 * writes NullWritable keys with byte values. Record format is always fixed-width.
	 */
	private void setCaFixedOutputKeyAndValue(JobConf caJobConf, boolean isMapOnly) {
		if (isMapOnly) {
			caJobConf.setMapOutputKeyClass(NullWritable.class);
			caJobConf.setMapOutputValueClass(BytesWritable.class);
		} else {
			caJobConf.setMapOutputKeyClass(CodeAcceleratorKeyWritable.class);
			caJobConf.setMapOutputValueClass(BytesWritable.class);
			caJobConf.setOutputKeyClass(NullWritable.class);
			caJobConf.setOutputValueClass(BytesWritable.class);	
		}
		caJobConf.set(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), OutputFileType.FIXED.getRecordFormat());
	}

	//
	// If isMapOnly is true, then no ORDER BY options are specified and the output will be a concatenated operation.
	//
	private void setCaOutputJobProperties(JobConf caJobConf, boolean isMapOnly, boolean isLocalOrderBy) throws IOException {
		
		// Multiple compute threads are allowed only for map-only jobs without local ordering,
		// which among the cases is case 1 alone.
		if (isMapOnly && !isLocalOrderBy ) {
			caJobConf.setBoolean(InputParms.SAS_EP_MAP_ALLOW_MULTIPLE_COMPUTE_THREADS.getConfigParm(), true);
		}
		// The delimiter for all Code Accelerator interface is CtrlA
		caJobConf.set(InputParms.SAS_EP_OUTPUT_DELIMITER.getConfigParm(), "\\001");
		
		// Writing to a Hive table (any type except 2 and 10, with a table name) goes through
		// HCatalog. The table must already exist, since no template is passed, and may be
		// redirected to a temporary staging table.
		if (outputFileTypeShortValue != 2 && outputFileTypeShortValue != 10 && outputTableName != null && outputTableName.length() > 0) {
			
			//
			// Create an HCatalog table for writing output.
			//
			this.createHCatalogOutputTable(caJobConf, null);
			
			caJobConf.setOutputFormat(HCatWrapperOutputFormat.class);
			
			if (isMapOnly) { 
				caJobConf.setMapOutputKeyClass(NullWritable.class);
				caJobConf.setMapOutputValueClass(HCatRecord.class);			
			} else {
				caJobConf.setMapOutputKeyClass(CodeAcceleratorKeyWritable.class);
				caJobConf.setMapOutputValueClass(BytesWritable.class);	
				caJobConf.setOutputKeyClass(NullWritable.class);
				caJobConf.setOutputValueClass(HCatRecord.class);	
			}
			// Raw output goes to a unique temp folder; temp dir /tmp and table t give
			// /tmp/sasepjc_ca_outputtable_t_ followed by a UUID.
			String tempDir = caJobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
			String uuid = UUID.randomUUID().toString();
			String tempOutputFolder = tempDir + "/sasepjc_ca_outputtable_" + outputTableName + "_" + uuid;
			caJobConf.set(InputParms.SAS_EP_OUTPUT.getConfigParm(), tempOutputFolder);					
			caJobConf.set(CodeAcceleratorParms.HCAT_OUTPUT_DIR.getConfigParm(), tempOutputFolder);
			FileOutputFormat.setOutputPath(caJobConf, new Path(tempOutputFolder));
			
		} else {
			// Without a table target the output type picks the writer: 1 binary, 2 and 10 file
			// writers named after the table, and anything else, including 0, delimited text.
			switch (outputFileTypeShortValue) {
				case 1: {
					caJobConf.setOutputFormat(BinaryOutputFormat.class);
					this.setCaFixedOutputKeyAndValue(caJobConf, isMapOnly);
					break;
				}
				case 2: {
					caJobConf.set(InputParms.SPD_OUT_FILE_NAME.getConfigParm(), outputTableName);
					caJobConf.setOutputFormat(SPDOutputFormat.class);
					this.setCaFixedOutputKeyAndValue(caJobConf, isMapOnly);
					break;
				}
				case 10: {
					caJobConf.set(InputParms.SPD_OUT_FILE_NAME.getConfigParm(), outputTableName);
					caJobConf.setOutputFormat(VersaOutputFormat.class);
					this.setCaFixedOutputKeyAndValue(caJobConf, isMapOnly);
					break;
				}				
				default: {
					// Delimited output replaces the fixed record format, and text values replace
					// bytes as the final output type.
					caJobConf.set(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), OutputFileType.DELIMITED.getRecordFormat());
					caJobConf.setOutputFormat(TextOutputFormat.class);
					if (isMapOnly) {
						caJobConf.setMapOutputKeyClass(NullWritable.class);
						caJobConf.setMapOutputValueClass(Text.class);
					} else {
						caJobConf.setMapOutputKeyClass(CodeAcceleratorKeyWritable.class);
						caJobConf.setMapOutputValueClass(BytesWritable.class);	
						caJobConf.setOutputKeyClass(NullWritable.class);
						caJobConf.setOutputValueClass(Text.class);	
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * Used only for stage 1 of two-phase cases. Output is delimited text in a fresh temp data
	 * folder, with metadata in a separate fresh folder, and the output table keys are removed so
	 * stage 1 never writes into the Hive table. Stage 2 reads both paths back from this
	 * configuration.
	 */
	private void setCaIntermediaryJobOutputJobProperties(JobConf caJobConf) {
		
		caJobConf.set(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), OutputFileType.DELIMITED.getRecordFormat());
		caJobConf.setOutputFormat(TextOutputFormat.class);
		caJobConf.setMapOutputKeyClass(CodeAcceleratorKeyWritable.class);
		caJobConf.setMapOutputValueClass(BytesWritable.class);	
		caJobConf.setOutputKeyClass(NullWritable.class);
		caJobConf.setOutputValueClass(Text.class);	
		String tempDir = caJobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
		String tempOutputDataFolder = tempDir + "/sasepjc_outputdata_" + UUID.randomUUID().toString();
		String tempOutputMetadata = tempDir + "/sasepjc_outputmetadata_" + UUID.randomUUID().toString() + "/outputdata.sashdmd";
		caJobConf.set(InputParms.SAS_EP_OUTPUT.getConfigParm(), tempOutputDataFolder);
		caJobConf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), tempOutputMetadata);
		FileOutputFormat.setOutputPath(caJobConf, new Path(tempOutputDataFolder));
		caJobConf.unset(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm());
		caJobConf.unset(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm());
	}
			
	/**
	 * The thread keep list goes to the map-side keys and the data keep list to the reduce-side
	 * keys. Each is also written to its own HDFS file, whose path replaces the matching keep-list
	 * file field.
	 */
	private void setCaKeepList(JobConf caJobConf) throws IOException {
		if  (caThreadKeepListColumns != null) {
			caJobConf.set(CodeAcceleratorParms.MAP_KEEP_LIST_COLUMNS.getConfigParm(), caThreadKeepListColumns);	
			caThreadKeepListFile = writeKeepListColumnsToHDFSFile(caThreadKeepListColumns);
			caJobConf.set(CodeAcceleratorParms.MAP_KEEP_LIST_FILE.getConfigParm(), caThreadKeepListFile);
		}
		if  (caDataKeepListColumns != null) {
			caJobConf.set(CodeAcceleratorParms.REDUCE_KEEP_LIST_COLUMNS.getConfigParm(), caDataKeepListColumns);
			caDataKeepListFile = writeKeepListColumnsToHDFSFile(caDataKeepListColumns);
			caJobConf.set(CodeAcceleratorParms.REDUCE_KEEP_LIST_FILE.getConfigParm(), caDataKeepListFile);	
		} 
	}
	
	/**
	 * Cases 2 to 4 pass two phases with stage 1 of 1. For example, case 5, stage 1 of 2, reading
	 * table t gives the type name followed by "(Case:5)(Two-phase. Stage 1 of 2): t".
	 */
	private void setCaJobName(JobConf caJobConf, int phases, int stage, int maxStage,  int caseNumber) {
		StringBuilder buffer = new StringBuilder(jobType.getName() + "(Case:" + caseNumber + ")");
		if (phases == 1) {
			buffer.append("(One-phase)");
		} else { //two phases
			buffer.append("(Two-phase. Stage ").append(stage).append(" of ").append(maxStage).append(")");
		}
		String inTableName = caJobConf.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "").trim();
		String inputMetadata = caJobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), "").trim();
		if (inTableName.length() > 0) {
			buffer.append(": ").append(inTableName);			
		} else if (inputMetadata.length() > 0) {
			buffer.append(": ").append(inputMetadata);
		} else {
			buffer.append("Unknown input");
		}
		caJobConf.setJobName(buffer.toString());
	}

	private void dispatchCACase1() throws IOException {	
		// Case 1 is map-only: the thread program runs in the mapper with zero reducers, and a DS2
		// file wins over an item store when both are given.
		JobConf caJobConf = new JobConf(jobConf); 
		this.setCaOutputJobProperties(caJobConf, true, false);
		this.setCaJobName(caJobConf, 1, 1, 1, 1);
		if (caThreadDS2File != null && caThreadDS2File.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.MAP_CA_FILE.getConfigParm(), caThreadDS2File);
		} else if  (caThreadItemStoreFile != null && caThreadItemStoreFile.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.MAP_CA_ITEMSTORE_FILE.getConfigParm(), caThreadItemStoreFile);	
		}
		caJobConf.setNumReduceTasks(0);
		this.setCaKeepList(caJobConf);
		dispatchCodeAcceleratorJob(caJobConf, true);
	}

	private void dispatchCACase2() throws IOException {		
		// Case 2 runs the thread program in the mapper and the data program in a single reducer,
		// with no custom partitioner, so all map output meets in one reduce task.
		JobConf caJobConf = new JobConf(jobConf); 
		this.setCaOutputJobProperties(caJobConf, false, false);
		this.setCaJobName(caJobConf, 2, 1, 1, 2);		
		if (caThreadDS2File != null && caThreadDS2File.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.MAP_CA_FILE.getConfigParm(), caThreadDS2File);
		} else if  (caThreadItemStoreFile != null && caThreadItemStoreFile.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.MAP_CA_ITEMSTORE_FILE.getConfigParm(), caThreadItemStoreFile);	
		}
		
		if (caDataDS2File != null && caDataDS2File.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.REDUCE_CA_FILE.getConfigParm(), caDataDS2File);
		} else if (caDataItemStoreFile != null && caDataItemStoreFile.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.REDUCE_CA_ITEMSTORE_FILE.getConfigParm(), caDataItemStoreFile);	
		}
		caJobConf.setNumReduceTasks(1);
		// keep list
		this.setCaKeepList(caJobConf);
		dispatchCodeAcceleratorJob(caJobConf, true);
	}
	//
	// Order By
	//
	private void dispatchCACase3() throws IOException {
		// Case 3 adds the custom partitioner and the data partition and local order columns, still
		// with one reducer, so the data program sees the records in the requested order.
		JobConf caJobConf = new JobConf(jobConf); 
		this.setCaOutputJobProperties(caJobConf, false, true);
		this.setCaJobName(caJobConf, 2, 1, 1, 3);	
		if (caThreadDS2File != null && caThreadDS2File.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.MAP_CA_FILE.getConfigParm(), caThreadDS2File);
		} else if  (caThreadItemStoreFile != null && caThreadItemStoreFile.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.MAP_CA_ITEMSTORE_FILE.getConfigParm(), caThreadItemStoreFile);	
		}
		if (caDataDS2File != null && caDataDS2File.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.REDUCE_CA_FILE.getConfigParm(), caDataDS2File);
		} else if (caDataItemStoreFile != null && caDataItemStoreFile.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.REDUCE_CA_ITEMSTORE_FILE.getConfigParm(), caDataItemStoreFile);	
		}
		caJobConf.setPartitionerClass(CodeAcceleratorPartitioner.class);
		caJobConf.setNumReduceTasks(1);
		// keep list
		this.setCaKeepList(caJobConf);
		// partition by 
		if (caDataPartitionByColumns != null) {
			caJobConf.set(CodeAcceleratorParms.PARTITIONBY.getConfigParm(), caDataPartitionByColumns);
		}		
		if (caDataLocalOrderByColumns != null) {
			caJobConf.set(CodeAcceleratorParms.LOCALORDERBY.getConfigParm(), caDataLocalOrderByColumns);
		}
		dispatchCodeAcceleratorJob(caJobConf, true);	
	}
	//
	// Group By
	//
	private void dispatchCACase4() throws IOException {
		// Case 4 is a single job whose naming and output setup happen here; the shared overload
		// below does the rest.
		JobConf caJobConf = new JobConf(jobConf); 
		this.setCaOutputJobProperties(caJobConf, false, true);
		this.setCaJobName(caJobConf, 2, 1, 1, 4);	
		this.dispatchCACase4(caJobConf, true);		
	}
	
	/**
	 * Moves the thread program to the reduce side: map program keys are removed and the thread DS2
	 * or item store is set as the reduce program, with partitioning by the thread columns. The
	 * reducer count comes from input size. Cases 5 and 6 reuse this for their first stage with
	 * lastJob false, which skips HCatalog post-processing there.
	 */
	private void dispatchCACase4(JobConf caJobConf, boolean lastJob) throws IOException {
		caJobConf.unset(CodeAcceleratorParms.MAP_CA_FILE.getConfigParm());
		caJobConf.unset(CodeAcceleratorParms.MAP_CA_ITEMSTORE_FILE.getConfigParm());
		if (caThreadDS2File != null && caThreadDS2File.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.REDUCE_CA_FILE.getConfigParm(), caThreadDS2File);
		} else if  (caThreadItemStoreFile != null && caThreadItemStoreFile.length() > 0) {
			caJobConf.set(CodeAcceleratorParms.REDUCE_CA_ITEMSTORE_FILE.getConfigParm(), caThreadItemStoreFile);	
		}
		caJobConf.setPartitionerClass(CodeAcceleratorPartitioner.class);
		setNumberOfReducers(caJobConf);
		// Map keep-list settings inherited from jobConf are removed, because here the thread keep
		// list must apply on the reduce side.
		caJobConf.unset(CodeAcceleratorParms.MAP_KEEP_LIST_COLUMNS.getConfigParm());
		caJobConf.unset(CodeAcceleratorParms.MAP_KEEP_LIST_FILE.getConfigParm());
		if  (caThreadKeepListColumns != null) {
			caJobConf.set(CodeAcceleratorParms.REDUCE_KEEP_LIST_COLUMNS.getConfigParm(), caThreadKeepListColumns);
			// A new keep-list file is written for each call, since this path does not reuse the
			// file fields set by setCaKeepList.
			String keepListFileName = this.writeKeepListColumnsToHDFSFile(caThreadKeepListColumns);
			caJobConf.set(CodeAcceleratorParms.REDUCE_KEEP_LIST_FILE.getConfigParm(), keepListFileName);
		}
		// partition by 
		if (caThreadPartitionByColumns != null) {
			caJobConf.set(CodeAcceleratorParms.PARTITIONBY.getConfigParm(), caThreadPartitionByColumns);
		}		
		if (caThreadLocalOrderByColumns != null) {
			caJobConf.set(CodeAcceleratorParms.LOCALORDERBY.getConfigParm(), caThreadLocalOrderByColumns);
		}
		dispatchCodeAcceleratorJob(caJobConf, lastJob);	
	}
	//
	// Group By Order By
	//
	private void dispatchCACase5() throws IOException {
		// Case 5 runs stage 1 inside dispatchCACase56, then dispatches stage 2 with the data local
		// order columns used as both order and partition columns.
		JobConf caJobConf1 = new JobConf(jobConf);
		JobConf caJobConf2 = this.dispatchCACase56(caJobConf1, 5);
		if (caDataLocalOrderByColumns != null) {
			caJobConf2.set(CodeAcceleratorParms.LOCALORDERBY.getConfigParm(), caDataLocalOrderByColumns);
			caJobConf2.set(CodeAcceleratorParms.PARTITIONBY.getConfigParm(), caDataLocalOrderByColumns);
		}
		dispatchCodeAcceleratorJob(caJobConf2, true);
	}

	//
	// Order By Partition By
	//
	private void dispatchCACase6() throws IOException {
		// Case 6 differs from case 5 only in stage 2, where partition and order columns come from
		// their own separate data settings.
		JobConf caJobConf1 = new JobConf(jobConf); 
		JobConf caJobConf2 = this.dispatchCACase56(caJobConf1, 6);
		if (caDataPartitionByColumns != null) {
			caJobConf2.set(CodeAcceleratorParms.PARTITIONBY.getConfigParm(), caDataPartitionByColumns);
		}		
		if (caDataLocalOrderByColumns != null) {
			caJobConf2.set(CodeAcceleratorParms.LOCALORDERBY.getConfigParm(), caDataLocalOrderByColumns);
		}
		dispatchCodeAcceleratorJob(caJobConf2, true);
	}
	
	/**
	 * Stage 1 is dispatched and waited on before stage 2 is built, because stage 2 takes its input
	 * paths from stage 1's output settings. Stage 2 starts from a fresh copy of jobConf, so none
	 * of stage 1's changes carry over.
	 */
	private JobConf dispatchCACase56(JobConf caJobConf1, int caseNumber) throws IOException {
			this.setCaJobName(caJobConf1, 2, 1, 2, caseNumber);	
			this.setCaIntermediaryJobOutputJobProperties(caJobConf1);
			this.dispatchCACase4(caJobConf1, false);
		
			JobConf caJobConf2 = new JobConf(jobConf);
			this.setCaJobName(caJobConf2, 2, 2, 2, caseNumber);	
			caJobConf2.unset(CodeAcceleratorParms.MAP_CA_FILE.getConfigParm());
			caJobConf2.unset(CodeAcceleratorParms.MAP_CA_ITEMSTORE_FILE.getConfigParm());		
			if (caDataDS2File != null && caDataDS2File.length() > 0) {
				caJobConf2.set(CodeAcceleratorParms.REDUCE_CA_FILE.getConfigParm(), caDataDS2File);
			} else if  (caDataItemStoreFile != null && caDataItemStoreFile.length() > 0) {
				caJobConf2.set(CodeAcceleratorParms.REDUCE_CA_ITEMSTORE_FILE.getConfigParm(), caDataItemStoreFile);	
			}				
			caJobConf2.setPartitionerClass(CodeAcceleratorPartitioner.class);
			
			// Final output setup runs before the input paths are set, so the input settings below
			// override any input values it left behind; for a table target this may also create
			// the staging table.
			this.setCaOutputJobProperties(caJobConf2, false, true);	
	
			String inputDataFolder = caJobConf1.get(InputParms.SAS_EP_OUTPUT.getConfigParm());
			String inputMetaFolder = caJobConf1.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
			
			// Stage 1's temp data folder and metadata file become stage 2's input; the data folder
			// is also registered as the file input path.
			caJobConf2.set(InputParms.SAS_EP_INPUT.getConfigParm(), inputDataFolder);
			caJobConf2.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), inputMetaFolder);
			FileInputFormat.setInputPaths(caJobConf2, new Path[] {new Path(inputDataFolder)});
			// Stage 2 always uses one reducer, so the data program sees all stage 1 output in one
			// task.
			caJobConf2.setNumReduceTasks(1);
			caJobConf2.unset(CodeAcceleratorParms.MAP_KEEP_LIST_COLUMNS.getConfigParm());
			caJobConf2.unset(CodeAcceleratorParms.MAP_KEEP_LIST_FILE.getConfigParm());
			if  (caDataKeepListColumns != null) {
				caJobConf2.set(CodeAcceleratorParms.REDUCE_KEEP_LIST_COLUMNS.getConfigParm(), caDataKeepListColumns);
				String keepListFileName = this.writeKeepListColumnsToHDFSFile(caDataKeepListColumns);
				caJobConf2.set(CodeAcceleratorParms.REDUCE_KEEP_LIST_FILE.getConfigParm(), keepListFileName);
			}
			return caJobConf2;
	}
		
	
	/**
	 * Each stage is submitted, waited on and summarized in order. On failure the staging table is
	 * dropped and an IOException with the tracking URL stops the chain before later stages. Only
	 * the last successful stage moves HCatalog data into the final table.
	 */
	private void dispatchCodeAcceleratorJob(JobConf caJobConf, boolean lastJob) throws IOException {	
		
		runningJob = dispatchEmbeddedProcessJob(caJobConf);
		
		boolean isSuccess = this.waitForCompletion();
		
		JobSummary jobSummary = this.getJobSummary();
		
		this._JOB_SUMMARY_VECTOR.add(jobSummary);
		
		if (!isSuccess) {
			String error = "Failed to run SAS Code Accelerator job. Please see job logs for details at: " + this.trackingURL;
			logger.error(error);
			this.dropTemporaryTableAtFailure(caJobConf);
			throw new IOException(error);
		}  else if (lastJob) {
			this.postHCatalogProcessingItems(caJobConf);
		}
	}
	
	/**
	 * Input precedence is table, then dataset name, then input file, then metadata file; schema db
	 * with table t shows as "db.t".
	 */
	private void appendInputSourceToApplicationName(StringBuffer applicationName) {
		applicationName.append(" [in: ");		
		if (inputTableName != null) {
			applicationName.append(inputSchemaName).append(".").append(inputTableName);
		} else if (inputDatasetName != null) {
			applicationName.append(inputDatasetName);
		} else if (inputFileName != null) {
			applicationName.append(inputFileName);
		} else if (inputMetadataFileName != null) {
			applicationName.append(inputMetadataFileName);
		} else {
			applicationName.append("UNKNOWN SOURCE");
		}
		applicationName.append("]");	
	}
	
	/**
	 * Output precedence is table, then dataset name, then output folder; a table is shown with its
	 * schema, for example "db.t".
	 */
	private void appendOutputTargetToApplicationName(StringBuffer applicationName) {
		applicationName.append(" [out: ");		
		if (outputTableName != null) {
			applicationName.append(outputSchemaName).append(".").append(outputTableName);
		} else if (outputDatasetName != null) {
			applicationName.append(outputDatasetName);
		} else if (outputFolder != null) {
			applicationName.append(outputFolder);
		} else  {
			applicationName.append("UNKNOWN TARGET");
		}
		applicationName.append("]");
	}
	
	/**
	 * Job.getInstance copies the given configuration, so settings added to jConf after this call
	 * do not reach the job. Custom jars are staged before submission, the tracking URL is saved
	 * for messages and summaries, and any failure is rethrown as IOException.
	 */
	private Job dispatchEmbeddedProcessJob(JobConf jConf) throws IOException {
		try{
			Job runJob = Job.getInstance(jConf);
            List<String> jarFilePathList = UtilityFunctions.getFilesCanonicalPathAsList(customJar);
            if (jarFilePathList != null) {
               copyCustomJarsToHDFSAndAddToCache(runJob, jarFilePathList);
            }
			runJob.submit();
			this.trackingURL = runJob.getTrackingURL();	
			return runJob;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Requests a HiveServer2 delegation token for the current short user name and the configured
	 * server principal, decodes it, and adds it to jobConf's credentials. Because it is added
	 * before dispatch, the token travels with the copied job configuration.
	 */
	private void addHiveDelegationTokenToJob() throws IOException {
		String currentUserName = UserGroupInformation.getCurrentUser().getShortUserName();
		String principal = jobConf.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());
		Credentials jobCredentials = jobConf.getCredentials();
		logger.info("Extracting Hive delegation token from JDBC connection:" + principal);
		Connection hiveConnection = null;
		try {								
			// The connection is opened on the output schema, and it is closed in finally whatever
			// happens; a failure while closing is also rethrown as IOException.
			hiveConnection = this.getHiveHelperSingleton(jobConf, false).getConnection(this.outputSchemaName);
							
			String tokenString;
			// A shaded driver class cannot be cast to the unshaded HiveConnection type, so its
			// getDelegationToken method is called through reflection instead.
			if (hiveConnection.getClass().getName().equals("shadehive.org.apache.hive.jdbc.HiveConnection")) {
				try {
					tokenString = (String) hiveConnection.getClass().getMethod("getDelegationToken", String.class, String.class).invoke(hiveConnection, currentUserName, principal);
				} catch (ReflectiveOperationException e) {
					throw new IOException(e);
				}
			} else {
				tokenString = ((org.apache.hive.jdbc.HiveConnection) hiveConnection).getDelegationToken(currentUserName, principal);
			}			
			
			Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
			delegationToken.decodeFromUrlString(tokenString);
			// The same token is stored under two aliases, so code looking it up under either name
			// finds it.
			jobCredentials.addToken(new Text("hive.server2.delegation.token"), delegationToken);
            jobCredentials.addToken(new Text("hiveserver2ClientToken"), delegationToken);
		} catch (SQLException se) {
			logger.error("Exception occurred", se);
			throw new IOException(se);
		} finally {
			if (hiveConnection != null) {
				try {
					hiveConnection.close();
				} catch (SQLException se) {
					logger.error("Exception occurred", se);
					throw new IOException(se);
				}
			}
		}
	}

	/**
	 * Requests a metastore delegation token for the current user and adds it to jobConf's
	 * credentials. Any failure is only logged, so submission continues without this token.
	 */
	private void addHiveMetastoreDelegationTokenToJob() throws IOException {
		String currentUserName = UserGroupInformation.getCurrentUser().getShortUserName();
		String principal = jobConf.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());
		Credentials jobCredentials = jobConf.getCredentials();
		try {
			logger.info("Extracting HiveMetaStore delegation token from HiveMetaStoreClient:" + principal);
			HiveMetaStoreClient metaStoreClient = MetadataHelper.getHiveMetaStoreClient(jobConf);
			String tokenString = metaStoreClient.getDelegationToken(currentUserName, principal);
			Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
			delegationToken.decodeFromUrlString(tokenString);
			jobCredentials.addToken(new Text("HIVE_METASTORE_TOKEN"), delegationToken);				
		} catch (Exception e) {
			logger.error("Exception occurred", e);				
		} 
	}
	
	private void prepareStandardJobSubmission() throws IOException {
		// Standard jobs are map-only with the MapReduceJob mapper and no speculative execution.
		jobConfigHelper.setMapperClass(MapReduceJob.class);
		jobConfigHelper.setReduceTasks(0);
		jobConfigHelper.setSpeculativeExecution(false);
		
		// Grid input and output job types allow a single attempt at the task, tracker and
		// application master levels, so a failure ends the job instead of being retried.
		if (jobType == JobType.CASINPUT || jobType == JobType.CASOUTPUT || jobType == JobType.HPAINPUT || jobType == JobType.HPAOUTPUT) {
			jobConfigHelper.setMaxMapAttempts(1);
			jobConfigHelper.setMaxReduceAttempts(1);
			jobConf.setInt("mapred.max.tracker.failures", 1);
			jobConf.setInt("yarn.resourcemanager.am.max-attempts", 1);
			jobConf.setInt("mapreduce.am.max-attempts", 1);
			jobConfigHelper.setGridMode(jobType.getName());
		} 
		
		// Output-only grid types read through the fake input format, while all other types read
		// through SuperInputFormat; isSuperInputFormat records which one was chosen.
		if (jobType == JobType.HPAOUTPUT || jobType == JobType.CASOUTPUT) {
			jobConfigHelper.setInputFormatClass((Class<? extends InputFormat>) (Class) FakeFileInputFormat.class);
			this.isSuperInputFormat = false;
		} else {
			jobConfigHelper.setInputFormatClass((Class<? extends InputFormat>) (Class) SuperInputFormat.class);
			this.isSuperInputFormat = true;
		}
		
		// A table with type 2 or 10 is written as files through the file writer settings and the
		// custom committer with a dummy output format. Any other table goes through HCatalog
		// staging, and output without a table uses only the committer.
		if (outputTableName != null && outputTableName.length() > 0) {
			if (outputFileTypeShortValue == 2 || outputFileTypeShortValue == 10) {
				this.setSPDOutputProperties(outputTableName);
				jobConfigHelper.setOutputCommitterClass(EpFileOutputCommitter.class);
				jobConfigHelper.setOutputFormatClass((Class<? extends OutputFormat>) (Class) DummyOutputFormat.class);
			} else {
				this.handleStandardJobOutputToHCatalog();
			}
		} else {
			jobConfigHelper.setOutputCommitterClass(EpFileOutputCommitter.class);
		}
		
		resolveKeepList();
		
		// With overwrite on, the configured output folder is deleted before the job starts; for
		// HCatalog tables this is the staging folder set just above.
		if (isOverwrite) {
			String outFolder = jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm());
			deleteFolderRecursively(outFolder);
		}				
		// The job name is built last, after the table and schema fields are final.
		String appName = getApplicationName();
		jobConf.setJobName(appName);
	}

	private void handleStandardJobOutputToHCatalog() throws IOException {
		// Job output is staged in a per-table folder: an S3-specific temp dir when set, otherwise
		// the embedded-process temp dir, or /tmp by default, followed by a fixed prefix and the
		// table name.
		String epTempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
		String tempJobOutputFolder =  jobConf.get(InputParms.SAS_EP_S3_JOB_OUTPUT_TEMPDIR.getConfigParm(), epTempDir);
		String epJobOutputFolder =  tempJobOutputFolder + "/SASEP_Temporary_JobOutputFolder_" + outputTableName;
		jobConfigHelper.setOutputFolderName(epJobOutputFolder);

		String templateOutputHDMDFileName = jobConf.get(CodeAcceleratorParms.HCAT_TEMPLATE_OUTPUT_HDMD.getConfigParm(), "").trim();
		
		// Without an output template the table is assumed to exist already. LLAP runs always write
		// to a new temp table named from the table plus 32 hex digits, keep the output folder, and
		// use an external warehouse folder. Other runs use a temp table only when the table
		// options say Parquet.
		if (templateOutputHDMDFileName.length() == 0) {
			jobConfigHelper.setOutputFormatClass((Class<? extends OutputFormat>) (Class) DummyOutputFormat.class);
			jobConfigHelper.setOutputCommitterClass(EpFileOutputCommitter.class);
			if (isHiveLLAP) {
				String uuid = UUID.randomUUID().toString().replaceAll("-", "");
				String tempOutputTable = outputTableName + uuid;
				jobConfigHelper.setOutputTableName(tempOutputTable);
				jobConfigHelper.setOutputTableNameTemp(tempOutputTable);
				jobConfigHelper.setOutputTableNameFinal(outputTableName);
				jobConf.setBoolean(InputParms.SAS_EP_IS_DELETE_OUTPUT_FOLDER.getConfigParm(), false);
				String externalTempWarehouse = tempJobOutputFolder + "/SASEP_Temporary_ExternalWarehouse_" + outputTableName;
				jobConf.set(InputParms.SAS_EP_OUTPUT_EXTERNAL_WAREHOUSE.getConfigParm(), externalTempWarehouse);
			} else {
				/*
				 * If "STORED as PARQUET", we first copy to scratch and then move to final table.
				 */
				String format = MetadataHelper.getOutputTableFileFormatFromOutputTableOptions(outputTableOptions);
				if (format != null && format.equalsIgnoreCase("PARQUET")) {
					String uuid = UUID.randomUUID().toString().replaceAll("-", "");
					String tempOutputTable = outputTableName + uuid;
					jobConfigHelper.setOutputTableName(tempOutputTable);
					jobConfigHelper.setOutputTableNameTemp(tempOutputTable);
				} 
				jobConfigHelper.setOutputTableNameFinal(outputTableName);
			} 
		} else {
			// With a template, the metadata is read and the table is created from it; the creation
			// step may also redirect output to a temporary staging table.
			Hdmd templateOutputHDMD = UtilityFunctions.readMetadataFromFile(jobConf, templateOutputHDMDFileName);
			this.createHCatalogOutputTable(jobConf, templateOutputHDMD);	
			jobConfigHelper.setOutputFormatClass(HCatWrapperOutputFormat.class);
		}	
		// After either branch, the output format is set by name to HCatWrapperOutputFormat with a
		// single output thread.
		jobConfigHelper.setOutputFormatClass(HCatWrapperOutputFormat.class.getName());
		jobConfigHelper.setOutputThreads(1);
	}
	
	/**
	 * Failure drops any staging table and deletes the output folder, output metadata, external
	 * warehouse and temp files. Success with a table (any type except 2 and 10) moves the data
	 * into the table and removes those staging folders. Temp files are always removed, and null
	 * paths are skipped by deleteFolderRecursively.
	 */
	private void postExecutionProcess(boolean isSuccess) throws IOException {
		String outputMetadata = jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
		String outFolder = jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm());
		String externalWarehouse = jobConf.get(InputParms.SAS_EP_OUTPUT_EXTERNAL_WAREHOUSE.getConfigParm());
		
		if (!isSuccess) {
			this.dropTemporaryTableAtFailure(jobConf);
			deleteFolderRecursively(outFolder);
			deleteFolderRecursively(outputMetadata);
			deleteFolderRecursively(externalWarehouse);
			UtilityFunctions.deleteTemporaryFiles(jobConf);
			return;
		}
		
		if (outputFileTypeShortValue != 2 && outputFileTypeShortValue != 10 && outputTableName != null && outputTableName.length() > 0) {
			this.postHCatalogProcessingItems(jobConf);
			deleteFolderRecursively(outFolder);
			deleteFolderRecursively(outputMetadata);
			deleteFolderRecursively(externalWarehouse);
		}
		UtilityFunctions.deleteTemporaryFiles(jobConf);
	}
	
	private void postHCatalogProcessingItems(JobConf conf) throws IOException {
		// Runs only for Hive table output. When a temp table is recorded, its rows are inserted
		// with overwrite into the output table using the table's partition columns. Table
		// statistics are then analyzed.
		if (outputFileTypeShortValue != 2 && outputFileTypeShortValue != 10 && outputTableName != null && outputTableName.length() > 0) {
			logger.info("Running post job HCatalog processing items.");
			HiveHelper hiveHelper = this.getHiveHelperSingleton(conf, this.isOozie);
			String tempOutputTable = conf.get(CodeAcceleratorParms.HCAT_TABLE_TEMP_OUT.getConfigParm(), "").trim();
			if (tempOutputTable.length() > 0) {
				//
				// Move the data from the temporary table into the output table.
				// 
				TableMetadata table = null;
				logger.info("Processing insert overwrite into to " + outputSchemaName +  "." + outputTableName + " from " + scratchSchemaName + "." + tempOutputTable + ".");			
				try {
					table = HCatWrapperUtil.getMetadata(conf, this.outputSchemaName, this.outputTableName);
					String[] partitionedColumns = table.getTablePartitionedColumns();
						hiveHelper.insertOverwriteIntoTable(this.outputSchemaName, this.outputTableName, this.scratchSchemaName, tempOutputTable, partitionedColumns);
				} catch (IOException e) {
					logger.error("Exception occurred", e);
					throw e;
				} finally { 
					// The staging table is dropped in finally, so it is removed whether the insert
					// succeeded or threw; the metadata handle is closed only if it was obtained.
					hiveHelper.dropTable(this.scratchSchemaName, tempOutputTable);
					if (table != null) {
						table.close();
					}
				}
			}
			logger.info("Analyzing Hive stats.");
			hiveHelper.runAnalyzeStats(outputSchemaName, outputTableName);
		}
	}
	
	/**
	 * With a template, partition columns named in the table options are removed from it before the
	 * table is created, honoring the overwrite flag. The existing or new table's metadata then
	 * decides whether output must be staged.
	 */
	private void createHCatalogOutputTable(JobConf conf, Hdmd templateOutputHDMD) throws IOException {
		HiveHelper hiveHelper = this.getHiveHelperSingleton(conf, this.isOozie);

		if (templateOutputHDMD !=  null ) {
			String outTableOptions = conf.get(InputParms.SAS_EP_OUTPUT_TABLE_OPTONS.getConfigParm());
			if (outTableOptions !=  null && outTableOptions.length() > 0) {
				MetadataHelper.removePartitionedColumnsFromHDMD(templateOutputHDMD, outTableOptions);
			}
			hiveHelper.createTable(templateOutputHDMD, this.outputSchemaName, this.outputTableName, outTableOptions, this.isOverwrite, null);
		}
						
		TableMetadata outTableMetadata = HCatWrapperUtil.getMetadata(conf, this.outputSchemaName, this.outputTableName);
		
		boolean isTransactional = outTableMetadata.isTransactional();
		// A table counts as bucketed only when it has at least one bucket column and a positive
		// bucket count.
		boolean isClustered = outTableMetadata.getBucketCols() != null && outTableMetadata.getBucketCols().size() > 0 && outTableMetadata.getNumBuckets() > 0;
		
		/*
		 * If the table is transactional, bucketed or Parquet then a temporary table must be created to write the new data into. Once the records are written, we will do a insert overwrite into  
		 * from temporary table to actual table.
		 */
		if (isTransactional || isClustered || outTableMetadata.getSerdeLib().equals(ParquetHiveSerDe.class.getName())) {
			createTemporaryOutputTable(conf, outTableMetadata);
		}
		
		// The output delimiter expected by the table is written into conf before the metadata
		// handle is closed.
		outTableMetadata.setSpecialOutputDelimiter(conf);
		outTableMetadata.close();
	}
	
	//
	// Some HCatalog tables may require the staging and insert overwrite steps.  
	// 
	private void createTemporaryOutputTable(JobConf conf, TableMetadata outTableMetadata) throws IOException {

		// External warehouse stays null outside LLAP, which makes the staging table use its normal
		// location.
		String externalWarehouse = null;

		String uuid = UUID.randomUUID().toString().replaceAll("-", "");

		String tempOutputTable = outputTableName + uuid;
		//
		// Set temporary table for "insert overwrite" process. Set the scratch database for staging table to "insert overwrite" process. 
		//
		conf.set(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm(), tempOutputTable);
		conf.set(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), this.scratchSchemaName);
		conf.set(CodeAcceleratorParms.HCAT_TABLE_TEMP_OUT.getConfigParm(), tempOutputTable);

		String[] tableColumns = outTableMetadata.getTableColumnsAndType();
		String[] partitionedColumns = outTableMetadata.getTablePartitionedColumnsAndType();
		StringBuilder tableOptions = new StringBuilder();		
		// Partition columns are joined with commas; with "p1 string" and "p2 int" the options
		// become " PARTITIONED BY (p1 string,p2 int) STORED AS ORC".
		if (partitionedColumns != null && partitionedColumns.length > 0) {
			tableOptions.append(" PARTITIONED BY (");
			tableOptions.append(partitionedColumns[0]);
			for (int i = 1; i < partitionedColumns.length; i++) {
				tableOptions.append(",").append(partitionedColumns[i]);
			}
			tableOptions.append(")");
		}
		tableOptions.append(" STORED AS ORC");
	
		HiveHelper hiveHelper = this.getHiveHelperSingleton(conf, this.isOozie);
				
		// LLAP staging tables get an external location under the temp dir, built from the same
		// UUID as the table name.
		if (this.isHiveLLAP) {
			String epTempDir = this.jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
			String tempDir = epTempDir + "/sasepdispatcher_" + uuid;
			externalWarehouse = tempDir + "_externalwarehouse_" + outputTableName;
		}
		logger.info("Creating temporary output table " + tempOutputTable + " with options [" + tableOptions.toString() + "] at " + externalWarehouse);
		// The staging table is created with overwrite set to true, so a leftover table with the
		// same name is replaced.
		hiveHelper.createTable(tableColumns, this.scratchSchemaName, tempOutputTable,  tableOptions.toString(), true, externalWarehouse);
	}
	
	private void dropTemporaryTableAtFailure(JobConf conf) throws IOException {
		// Drops the staging table only for Hive table output and only when one was recorded under
		// the temp-out key; otherwise nothing happens.
		if (outputFileTypeShortValue != 2 && outputFileTypeShortValue != 10 && outputTableName != null && outputTableName.length() > 0) {
			String tempOutputTable = conf.get(CodeAcceleratorParms.HCAT_TABLE_TEMP_OUT.getConfigParm(), "").trim();
			if (tempOutputTable.length() > 0) {
				logger.info("Dropping temporary table " + this.scratchSchemaName + "." + tempOutputTable + ".");
				HiveHelper hiveHelper = this.getHiveHelperSingleton(conf, this.isOozie);
				hiveHelper.dropTable(this.scratchSchemaName, tempOutputTable);
			}			
		}
	}
		
	private void resolveKeepList() throws IOException {
		// Reads the resolved keep-list columns from the job configuration and applies them only
		// when present; the reader is closed afterwards.
		KeepListConfiguration  keepConfig = new KeepListConfiguration(this.jobConf);
		String columns = keepConfig.get();
		if (columns != null) {
			jobConfigHelper.setKeepListColumns(columns);
		}
		keepConfig.close();		
	}
		
	
	/**
	 * Counts reducers from the input layout. Each subdirectory counts 1, each file no larger than
	 * its block counts 1, and larger files count len divided by block size. With 128 MB blocks, a
	 * 100 MB file, a 300 MB file and one directory give 1 + 2 + 1 = 4.
	 */
	private void setNumberOfReducers(JobConf caJobConf) throws IOException {				
		int reducers = 0;
		String inputDir = caJobConf.get(InputParms.SAS_EP_INPUT.getConfigParm(), "").trim();
		// When no input directory is configured, it is taken from the input metadata file, or else
		// from the HCatalog template metadata.
		if (inputDir.length() == 0) {
			String metadataFile = caJobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), "").trim();
			if (metadataFile.length() == 0) {
				metadataFile = caJobConf.get(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm(), null);				
			}
			Hdmd hdmd  = UtilityFunctions.readMetadataFromFile(this.jobConf, metadataFile);
			inputDir = hdmd.getInputDir();
		}
		 
		Path inputPath =  new Path(inputDir);
		FileSystem fs = inputPath.getFileSystem(caJobConf);
		FileStatus[] fileStatuses = fs.listStatus(inputPath);
		for (FileStatus fileStatus : fileStatuses) {
			if (fileStatus.isDirectory()) {
				reducers++;
			} else {
				long blockSize = fileStatus.getBlockSize();
				long fileSize = fileStatus.getLen();
				if (fileSize <= blockSize) {
					reducers++;
				} else {
					reducers = (int)(reducers + fileStatus.getLen() / blockSize);
				}
			}
		}
		// An empty input directory falls back to the configured reducer count, and to 1 if that is
		// not positive.
		if (reducers == 0) {
			reducers = caJobConf.getNumReduceTasks();
			if (reducers <= 0) {
				reducers = 1;
			}
		}
		caJobConf.setNumReduceTasks(reducers);
	}
	
	/**
	 * Runs the job in this JVM: marks it local with one reader task per node, prepares it like a
	 * standard job, and with overwrite on deletes the output folder and metadata first.
	 */
	void runLocalJob() throws IOException {
		this.jobConfigHelper.setJobProperty(InputParms.SAS_EP_LOCAL.getConfigParm(), true);
		this.jobConfigHelper.setJobProperty(InputParms.SAS_EP_SUPERREADER_TASKS_PER_NODE.getConfigParm(), 1);	
		resolveSchemaNames(jobConf);
		prepareStandardJobSubmission();
		
		if (isOverwrite) {
			String outputMetadata = jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
			String outFolder = jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm());						
			deleteFolderRecursively(outFolder);
			deleteFolderRecursively(outputMetadata);			
		}
		
		
		@SuppressWarnings("rawtypes")
		InputFormat inputFormat = this.jobConf.getInputFormat();
		logger.info("Top input format: " + inputFormat.getClass().getName());
		
		// Splits are requested with a hint of 0 and only the first split is read, so the input
		// format must return at least one split.
		InputSplit[] splits = inputFormat.getSplits(this.jobConf, 0);		
		
		logger.info("Processing " + this.jobConf.get(InputParms.SAS_EP_INPUT.getConfigParm()) +  "   Total splits = " + splits.length);
		
		Reporter reporter = new DummyReporter();
		
		@SuppressWarnings("unchecked")
		RecordReader<Object, Object> reader = inputFormat.getRecordReader(splits[0], this.jobConf, reporter);
		
		logger.info("****************************************************************");
		logger.info("**** Invoking: " + this.jobConf.getMapRunnerClass().getName()+ " ****");
		logger.info("****************************************************************");
		
		// The map runner is built through ReflectionUtils with jobConf, then run directly on the
		// current thread with a null output collector and the local reporter.
		@SuppressWarnings("rawtypes")
		MapRunnable runner = ReflectionUtils.newInstance(this.jobConf.getMapRunnerClass(), this.jobConf);		
		
		runner.run(reader, null, reporter);
	}
}
