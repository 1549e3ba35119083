/*
 * Turns a job's configuration into the text of a Scala driver program and runs it on Spark by one
 * of several routes. submit() picks the route: a running Livy, Databricks or legacy session, a
 * one-off notebook run through DatabricksClient, or a new YARN application that Launcher2Yarn
 * starts from a temporary stub file. Every route calls prepareForExecution. It defaults names,
 * validates and rewrites the inherited job settings, sets the isTableIn/isFileOut style flags and
 * then writes the Scala lines, and each generator branches on those flags and on isSessionBased.
 * waitForCompletion() records the outcome in jobSummary and, outside isDatabricks mode, removes
 * temporary files.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;
import com.ralnoro.spark.ep.DatabricksClient;
import com.ralnoro.spark.ep.Launcher2Yarn;
import com.ralnoro.spark.ep.LivyClient;
import com.ralnoro.spark.ep.MainDriver;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.SparkUtils;
import com.ralnoro.spark.ep.channels.file.HadoopFileInputFormat;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Processes a Spark application submission, either in a running session or by launching
 * a Yarn application that runs a SAS EP driver class.
 *
 * Generates customized SAS EP driver based on job configuration parameters.
 */
public class SparkDispatcher extends MapRedDispatcher {

	private static final Logger logger = Logger.getLogger(SparkDispatcher.class);
	/**
	 * Prefix for generated DataFrame value names. For table sales, scalaIdentifier turns df_sales
	 * into the Scala value `df_sales`.
	 */
	private static final String DF_ = "df_";

	/*
	 * For job history and summary information.
	 */
	private final JobSummary jobSummary;
	/**
	 * Name that UtilityFunctions.serializeJobConf returns for the job settings. It is set when
	 * file input or output is chosen and in the file-based code accelerator cases, and it is
	 * embedded as a string literal in the generated Scala.
	 */
	private String jobConfFileName;
	/**
	 * Created only on the YARN route. waitForCompletion calls it when isSessionBased is false, so
	 * submit() must have run first.
	 */
	private Launcher2Yarn launcher2Yarn;
	/**
	 * True only when the warehouse connector is used without LLAP and the version text starts with
	 * 3. or 4. In that case the generated query calls hive.executeQuery instead of hive.sql.
	 */
	private boolean isHDPVersion3NonLLAP;
	
	/**
	 * These six flags start false. Each call of resolveSparkApplicationIOMethod sets at most one
	 * input flag and at most one output flag, and every generator branches on them.
	 */
	private boolean isTableIn;
	private boolean isTableOut;
	private boolean isDatasetIn;
	private boolean isDatasetOut;
	private boolean isFileIn;
	private boolean isFileOut;
 
	/**
	 * Outcome of a session-based submission, stored by submit() so that waitForCompletion can
	 * report it without waiting again.
	 */
	boolean isSessionLastRequestSuccessful;
	/**
	 * Chosen in submit() before any code is generated. When true, the generators skip the import
	 * block and call the InMemoryDriver-qualified helpers. resolveSparkApplicationIOMethod also
	 * forces it true when dataset input or output is chosen.
	 */
	boolean isSessionBased;
	/**
	 * Set from SparkUtils only when useHiveWC holds. When true, table queries are generated with
	 * spark.sql even though the connector is in use.
	 */
	boolean isHWCDirectReader;
	
	/**
	 * Constructor.
	 * 
	 * @param conf        Hadoop configuration information.
	 * @param args        Command line arguments. Some might be provided by Hadoop.
	 * @param user        Hadoop user running the job.
	 * @param cipherInfo  Cipher information.
	 * @param tokenCipher Token cipher information.
	 * @throws IOException
	 */
	SparkDispatcher(Configuration conf, String[] args, String user, CipherInfo cipherInfo, CipherInfo tokenCipher) throws IOException {
		super(conf, args, user, cipherInfo, tokenCipher);
		
		/*
		 * Set a couple of environment and jobConf items.
		 */
		setEnvironmentForSparkEP();
		
		jobSummary = new JobSummary();
		
		// Version detection matters only with the warehouse connector. Without it,
		// isHWCDirectReader and isHDPVersion3NonLLAP stay false, and the query generators never
		// reach the branches that read them.
		if (useHiveWC) {
			isHWCDirectReader = SparkUtils.isHiveWarehouseConnectorDirectReaderMode();
			if (!isHiveLLAP) {
				/*
				 * Check if running HDP 3.x or 4.x and not in LLAP mode.
				 * If so, then use hive.executeQuery instead of hive.sql API
				 */
				String hdpVersion = this.jobConf.get(InputParms.SAS_EP_HDP_VERSION.getConfigParm());

				// The job setting takes precedence. The hdp.version system property is used only
				// when that setting is absent.
				if (hdpVersion == null) {
					hdpVersion = System.getProperty("hdp.version");
				}

				// This is a prefix test on the version text: 3.1.0 or 4.0 set the flag, 2.6.5 does
				// not, and a null from both sources leaves it false.
				if (hdpVersion != null &&
						(hdpVersion.startsWith("3.") || hdpVersion.startsWith("4."))) {
					isHDPVersion3NonLLAP = true;
					logger.info("HDP Version non-LLAP: " + hdpVersion);
				}
			}
		}
	}

	@Override
	JobSummary getJobSummary() {
		return jobSummary;
	}
	
	/**
	 * The checks run in a fixed order. A running Livy session wins over a running Databricks
	 * session, which wins over isDatabricks notebook mode and then a legacy session. Only when
	 * none of these applies is a YARN application launched.
	 */
	@Override
	void submit() throws IOException {
		/*
		 * Try to connect to a running session and process the spark submission there.
		 */
		if (SessionManager.isLivySessionRunning()) {
			// isSessionBased must be set before processing starts, because the dataset check in
			// prepareJobConfigurationForSubmission and every code generator read it.
			isSessionBased = true;
			isSessionLastRequestSuccessful = processLivyInteractiveSubmission();
		} else if (SessionManager.isDatabricksSessionRunning()) {
			isSessionBased = true;
			isSessionLastRequestSuccessful = processDatabricksInteractiveSubmission();
		} else if (isDatabricks) {
			isSessionBased = true;
			isSessionLastRequestSuccessful = processDatabricksNotebookSubmission();
		} else if (SessionManager.isLegacySessionRunning()) {
			isSessionBased = true;
			isSessionLastRequestSuccessful = processLegacyEPCSSubmission();
		} else {
			isSessionBased = false;
			// The YARN route gives no result yet. waitForCompletion later asks launcher2Yarn for
			// it.
			processYarnLauncherSubmission();
		}
		
	}

	/**
	 * Takes the stored session result, or blocks on the YARN application, and then maps the
	 * outcome to the job summary: state 2 with SUCCEEDED, or state 3 with FAILED.
	 */
	@Override
	boolean waitForCompletion() {
		boolean isSuccess = false;
		
		try {
			if (isSessionBased) {
				isSuccess = isSessionLastRequestSuccessful;
			} else {
				isSuccess = launcher2Yarn.waitForCompletion();
			}
		} finally {
			// Temporary files are removed even if the wait throws, except in isDatabricks mode. A
			// cleanup error is caught so it never changes the outcome.
			if (!isDatabricks) {
				try {
					UtilityFunctions.deleteTemporaryFiles(jobConf);
				} catch (Exception e) {
					/* Catch the exception & do nothing */
				}
			}
		}
		
		if (isSuccess) {
			jobSummary.setJobState(2);
			jobSummary.setJobStatus("SUCCEEDED");
		} else {
			jobSummary.setJobState(3);
			jobSummary.setJobStatus("FAILED");
		}
		
		return isSuccess;
	}

	/**
	 * Writes the generated driver to a uniquely named .scala stub in the Java temp directory, then
	 * hands the file name to Launcher2Yarn. The name is stub followed by the 32 hex digits of a
	 * UUID with its four hyphens removed.
	 */
	private void processYarnLauncherSubmission() throws IOException {
		String stubScalaCodeFileName = OSInformation.getJavaTempDir() + OSInformation.getFileSeparator() + "stub" + UUID.randomUUID().toString().replaceAll("-", "") + ".scala";
		File scalaFile = new File(stubScalaCodeFileName);
		FileWriter writer = new FileWriter(scalaFile);
		
		try {
			// generateSpecificDriverCode flushes and closes this FileWriter when it finishes, so
			// the stub is complete on disk before the launcher is created.
			prepareForExecution(writer);
			
			String appName = getApplicationName();
			jobSummary.setJobName(appName);
			
			launcher2Yarn = new Launcher2Yarn(this.jobConf);
			launcher2Yarn.setDriverClassName(MainDriver.class.getName());
			launcher2Yarn.setApplicationName(appName);
			launcher2Yarn.setCustomProperties(customProperties);
			launcher2Yarn.setStubScalaCodeFileName(stubScalaCodeFileName);
			launcher2Yarn.setFromMapReduce(isOozie);
			
			// submit() returns the tracking URL. The summary then moves to state 1, RUNNING, with
			// the YARN application ID.
			trackingURL = launcher2Yarn.submit();

			jobSummary.setJobId(launcher2Yarn.getYarnApplicationID());
			jobSummary.setJobStatus("RUNNING");
			jobSummary.setJobState(1);
			jobSummary.setTrackingURL(trackingURL);
		} catch (IOException ioe) {
			// On an I/O failure the job's temporary files are removed before the exception is
			// rethrown.
			UtilityFunctions.deleteTemporaryFiles(this.jobConf);	
			throw ioe;
		}
		finally {
			// The stub is deleted after success as well as after failure.
			if (scalaFile.exists()) {
				scalaFile.delete();
			}
		}
	}
	
	/**
	 * Builds the whole program in memory and runs it as a one-off notebook on the cluster,
	 * blocking until the run ends. The import block comes first: isSessionBased is already true,
	 * so the generators themselves write no imports.
	 */
	private boolean processDatabricksNotebookSubmission() throws IOException {
		boolean isSuccess = false;
		
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS);
		StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
		// The imports must be written before prepareForExecution, because code generation closes
		// the writer when it finishes.
		writeScalaCode(writer, sourceCode.toString());
		
		prepareForExecution(writer);

		String appName = getApplicationName();
		jobSummary.setJobName(appName);
		jobSummary.setJobStatus("RUNNING");
		jobSummary.setJobState(1);

		// Read only after generation has flushed and closed the writer, so the buffer holds the
		// full program.
		String scalaCode = scalaCodeOS.toString("UTF-8");
		DatabricksClient dbrixClient = DatabricksClient.create()
				.setRestUrl(restURL)
				.setClusterId(clusterID)
				.setUsername(userName)
				.setPassword(userPWDCipherInfo)
				.setToken(authTokenCipherInfo)
				.setWorkspaceTempFolder(epTempFolder)
				.setTraceLevel(traceLevel)
				.setRunName(appName)
				.setContent(scalaCode);

		int runID;
		try {
			// Cluster state, state message and worker count are read only for the log line. A
			// missing field raises JSONException, which is rethrown as IOException before any
			// notebook is created.
			JSONObject clusterInfo = dbrixClient.getClusterInformation(clusterID);
			String state = clusterInfo.getString("state");
			String stateMessage = clusterInfo.getString("state_message");
			int workerNodes = clusterInfo.getInt("num_workers");
			logger.info("Running SASEP on cluster:[" + clusterID + "] Current state:[" + state + "] State message:[" + stateMessage + "] Worker nodes:[" + workerNodes + "]");
			
			dbrixClient.createNotebookApplication();
			runID = dbrixClient.runNotebookApplication();

			trackingURL = dbrixClient.getTrackingURL(runID);
			logger.info("SAS Embedded Process tracking URL: " + trackingURL);
		} catch (JSONException e1) {
			logger.error("Exception occurred", e1);
			throw new IOException(e1);
		}
		
		try {
			// A monitoring error is logged and leaves isSuccess false. The notebook is deleted and
			// the client closed in every case.
			isSuccess = dbrixClient.monitorNotebookExecution(runID);
		} catch (Exception e) {
			logger.error("Exception occurred while monitoring application execution: " + e.getMessage());
			logger.error("Exception occurred", e);
		} finally {
			dbrixClient.deleteNotebookApplication();
			dbrixClient.close();
		}
		
		if (isSuccess) {
			logger.info("SAS Embedded Process application finished SUCCESSFULLY.");
		} else {
			logger.error("SAS Embedded Process application finished UNSUCCESSFULLY.");
		}
		
		return isSuccess;
	}
		
	/**
	 * Sends the generated program to the running legacy session in shell mode and records the
	 * result directly in the job summary. No import block is written, because isSessionBased is
	 * true.
	 */
	private boolean processLegacyEPCSSubmission() throws IOException {
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS);
		
		prepareForExecution(writer);
		
		jobSummary.setJobStatus("RUNNING");
		jobSummary.setJobState(1);

		Session session = SessionManager.getRunningSession();

		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode(scalaCodeOS.toByteArray());
		request.setScalaMode(ScalaMode.SHELL);

		// execute returns the request's success flag. The request then carries the message, state
		// and elapsed time that are logged below.
		boolean isSuccess = session.execute(request);
		trackingURL = session.getTrackingURL();
		jobSummary.setTrackingURL(trackingURL);
		logger.info(request.getMessage());
		logger.info("Execution request [" + request.getRequestId() + "] State: " + request.getStatusString() + ". " + "Execution time: " + request.getElapsedTime() + " ms.");
		
		if (isSuccess) {
			jobSummary.setJobState(2);
			jobSummary.setJobStatus("SUCCEEDED");
		} else {
			jobSummary.setJobState(3);
			jobSummary.setJobStatus("FAILED");
		}

		return isSuccess;
	}
	
	/**
	 * Same flow as the legacy path, except that the request goes through execute with the SCALA
	 * language tag.
	 */
	private boolean processLivyInteractiveSubmission() throws IOException {
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS);
		
		prepareForExecution(writer);
		
		jobSummary.setJobStatus("RUNNING");
		jobSummary.setJobState(1);

		Session session = SessionManager.getRunningSession();

		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode(scalaCodeOS.toByteArray());
		request.setScalaMode(ScalaMode.SHELL);

		boolean isSuccess = session.execute(request, "SCALA");
		
		trackingURL = session.getTrackingURL();
		jobSummary.setTrackingURL(trackingURL);
		logger.info(request.getMessage());
		logger.info("Execution request [" + request.getRequestId() + "] State: " + request.getStatusString() + ". " + "Execution time: " + request.getElapsedTime() + " ms.");
		
		if (isSuccess) {
			jobSummary.setJobState(2);
			jobSummary.setJobStatus("SUCCEEDED");
		} else {
			jobSummary.setJobState(3);
			jobSummary.setJobStatus("FAILED");
		}

		return isSuccess;
	}
	
	/**
	 * Same flow as the Livy interactive path. The session that SessionManager.getRunningSession
	 * returns is used in the same way.
	 */
	private boolean processDatabricksInteractiveSubmission() throws IOException {
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS);
		
		prepareForExecution(writer);
		
		jobSummary.setJobStatus("RUNNING");
		jobSummary.setJobState(1);

		Session session = SessionManager.getRunningSession();

		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode(scalaCodeOS.toByteArray());
		request.setScalaMode(ScalaMode.SHELL);

		boolean isSuccess = session.execute(request, "SCALA");
		
		trackingURL = session.getTrackingURL();
		jobSummary.setTrackingURL(trackingURL);
		logger.info(request.getMessage());
		logger.info("Execution request [" + request.getRequestId() + "] State: " + request.getStatusString() + ". " + "Execution time: " + request.getElapsedTime() + " ms.");

		if (isSuccess) {
			jobSummary.setJobState(2);
			jobSummary.setJobStatus("SUCCEEDED");
		} else {
			jobSummary.setJobState(3);
			jobSummary.setJobStatus("FAILED");
		}
		
		return isSuccess;
	}
	
	/**
	 * Runs the program as a Livy batch. The whole generated Scala text is passed as an application
	 * argument after the ##inline## marker, the batch is waited on until it finishes, and it is
	 * then deleted.
	 */
	private boolean processLivyBatchSubmission() throws IOException {
		boolean isSuccess = false;
		int livyBatchId = -1;
		LivyClient livyClient = null; 
		
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS);
		
		try {

			prepareForExecution(writer);

			String appName = getApplicationName();
			jobSummary.setJobName(appName);
			
			livyClient = LivyClient.create(customProperties)
					.setCredentials(userName, userPWDCipherInfo)
					.setTraceLevel(traceLevel)
					.initialize();
			
			livyClient.getParameters()
			.setName(appName)
			.setApplicationFile("/user/epuser/jars/sasep-hdp2-1.8.8.jar")
			.setApplicationClassName(MainDriver.class.getName())
			.addToApplicationArgument("##inline##")
			.addToApplicationArgument(scalaCodeOS.toString(StandardCharsets.UTF_8.name()));

			JSONObject jBatchResponse = livyClient.startBatchApplication();
			// The id is read before the error check, so the finally block can delete the batch
			// even when it failed to start.
			livyBatchId =  jBatchResponse.getInt("id");
			
			// A response that has saseperror means the batch did not start. isSuccess stays false
			// and the summary records FAILED.
			if (jBatchResponse.has("saseperror")) {
				logger.error("Failed to start: " + jBatchResponse.getString("msg")); 
			} else {
				jBatchResponse = livyClient.waitForBatchApplicationExecution(livyBatchId);

				String state = jBatchResponse.getString("state");
				// Only the exact state text success counts as success; any other final state is
				// recorded as a failure.
				isSuccess = state.equals("success"); 

				String appID = jBatchResponse.getString("appId");
				trackingURL = jBatchResponse.getJSONObject("appInfo").getString("sparkUiUrl"); 

				jobSummary.setJobId(appID);
				jobSummary.setTrackingURL(trackingURL);
				logger.info("SAS Embedded Process application ID: " + appID + ". State: " + state + " tracking URL: " + trackingURL);
			}
			
			if (isSuccess) {
				jobSummary.setJobState(2);
				jobSummary.setJobStatus("SUCCEEDED");
			} else {
				jobSummary.setJobState(3);
				jobSummary.setJobStatus("FAILED");
			}
		} catch (IOException ioe) {
			// I/O failures remove temporary files before they are rethrown. JSON failures are
			// wrapped in IOException instead, without that cleanup.
			UtilityFunctions.deleteTemporaryFiles(this.jobConf);	
			throw ioe;
		}
		catch (JSONException jse) {
			throw new IOException(jse);
		} finally {
			if (livyClient != null) {
				// An id of -1 means startBatchApplication never returned one, so there is no batch
				// to delete.
				if (livyBatchId >= 0)
					livyClient.deleteBatchApplication(livyBatchId);
				livyClient.close();
			}
		}
		
		return isSuccess;
	}
		
	/**
	 * The steps run in a fixed order. Names are defaulted first because the metastore lookup and
	 * the SQL text use inputSchemaName. The job settings are then rewritten, which can add or
	 * clear table and metadata names. The IO flags are resolved from the result, and code is
	 * written last because every generator reads those flags.
	 */
	private void prepareForExecution(OutputStreamWriter writer) throws IOException {
		jobConfigHelper.setWriteOutputMetadata(false);
		resolveSchemaNames(this.jobConf);
		resolveTableRelatedNames();
		prepareJobConfigurationForSubmission();
		resolveSparkApplicationIOMethod();
		generateSpecificDriverCode(writer);
	}

	/**
	 * Validates the requested sources and rewrites inherited fields so that
	 * resolveSparkApplicationIOMethod sees one clear input and one clear output. It throws for
	 * datasets outside a session, for a table and a dataset given on the same side, and when no
	 * input source is given at all.
	 */
	private void prepareJobConfigurationForSubmission() throws IOException {
		if (!isSessionBased && (inputDatasetName != null || outputDatasetName != null)) {
			throw new IOException("The use of Spark datasets is only supported when running the SAS Embedded Process for Spark continuous session.");
		}

		if ((inputTableName != null && inputDatasetName != null) || (outputTableName != null && outputDatasetName != null)) {
			throw new IOException("Table name and dataset name are mutually exclusive. Either for input or output.");
		}

		if (inputDatasetName == null && inputTableName == null && inputHDMDObject == null && sparkSelectColumnList == null && sparkSQLStmt == null) {
			throw new IOException("Either an input table, dataset name or HDMD file must be specified."); 
		}

		String userInputFormat = null;
		// Metadata generation from the Hive metastore starts disabled in isDatabricks mode. The
		// branches below can disable it as well.
		boolean skipHDMDGeneration = isDatabricks;
		
		/*
		 * If HDMD is present then gleen information from it.
		 */
		if (inputHDMDObject != null) {
			logger.info("HDMD Input File type    : " + inputHDMDObject.getFileType().getName());
			logger.info("HDMD User input format  : " + inputHDMDObject.getUserInputFormat());
			
			userInputFormat = inputHDMDObject.getUserInputFormat();
		}
		
		/*
		 * If the format is a sub format of custom (like Document Conversion) 
		 * then write the HDMD to file and point the input to it.
		 */
		if (userInputFormat != null &&
			inputHDMDObject.getFileType() == FileType.CUSTOM &&
			userInputFormat.equals("x.com.sas.text.docconv.DocConvInputFormat")) {
			// For that custom input format, the HDMD is written to a file and every other input
			// source is cleared, so the IO step later picks file input. sparkSQLStmt is cleared
			// before the dummy-name step, so no dummy table is created.
			inputHDMDObject.setRecfm(RecordFormat.NATIVE);
			inputMetadataFileName = UtilityFunctions.writeHdmdToFile(this.jobConf, inputHDMDObject);
			inputTableName = null;
			inputDatasetName = null;
			sparkSQLStmt = null;
			skipHDMDGeneration = true;
		}
		
		/*
		 * Set a dummy table name in the case where SQL statement is specified.
		 */
		if (sparkSQLStmt != null) {
			// A SQL statement still goes down the table route. The name DUMMY- followed by a
			// random UUID makes inputTableName non-null, and its hyphens are why the DataFrame
			// name needs back quotes. generateSQLStatement uses the statement text itself, and the
			// metastore lookup below is skipped.
			inputTableName = "DUMMY-" + UUID.randomUUID().toString();
		}
		
		if (userInputFormat != null && userInputFormat.equals(HCatWrapperInputFormat.class.getName())) {
			/*
			 * HCAT input data format: convert the input method to table
			 * and change the user input format to 'null'.
			 */
			inputTableName = inputHDMDObject.getTableName();
			// The HDMD's schema and table become the input table, so table input is chosen. The
			// HDMD is still written to a file, but only after its user input format has been
			// cleared, and metastore generation is skipped.
			inputSchemaName = inputHDMDObject.getSchemaName();
			inputHDMDObject.setRecfm(RecordFormat.NATIVE);

			/*
			 * Do not write HCAT related info to file.
			 */
			inputHDMDObject.setUserInputFormat(null);
			skipHDMDGeneration = true;
			inputDatasetName = null;
			inputMetadataFileName = UtilityFunctions.writeHdmdToFile(this.jobConf, inputHDMDObject);
			logger.info("Found user input format set to " + HCatWrapperInputFormat.class.getName() + ". Input method will be converted to table.");
		}
		
		// The metastore lookup runs only for a real table name, with no SQL statement and no
		// earlier HDMD rewrite.
		if (inputTableName != null && sparkSQLStmt == null && !skipHDMDGeneration) {
			createHDMDFromHiveMetastore();
		}

		// An output file type of 0 is raised to 2 when the configured output format class is
		// SPDOutputFormat, so both ways of asking for that output reach the same branch below.
		if (outputFileTypeShortValue == 0) {
			String spdOutputFormatClass = jobConfigHelper.getOutputFormatClass();
			if (spdOutputFormatClass != null) {
				if (spdOutputFormatClass.equals(SPDOutputFormat.class.getName())) {
					outputFileTypeShortValue = 2; 
				}
			}
		}
		
		// With type 2 and no output table, the SPD output file name from the job settings is used
		// as the table name.
		if (outputFileTypeShortValue == 2 &&
			outputTableName == null) {
			outputTableName = jobConfigHelper.getSPDOutputFileName();
		}
		
		// Logged here, before the branches below clear outputTableName.
		showJobParameters();

		// Types 2 and 10 both write through SPDOutputFormat with FileOutputCommitter at one byte
		// per character. Clearing outputTableName and outputDatasetName afterwards stops them from
		// selecting table or dataset output in resolveSparkApplicationIOMethod.
		if (outputFileTypeShortValue == 2 && outputTableName != null) {
			// Set up the SPD output properties.
			setSPDOutputProperties(outputTableName);
			
			/*
			 * Use the default FileOutputCommitter together with the SPD output format.
			 */
			jobConfigHelper.setOutputCommitterClass(FileOutputCommitter.class);
			jobConfigHelper.setOutputFormatClass(SPDOutputFormat.class);

			logger.info("SPD output file name    : " + jobConfigHelper.getSPDOutputFileName());
			logger.info("SPD output metadata     : " + jobConfigHelper.getSPDOutputMetadataFileName());

			/*
			 * Unset these to avoid common checks failing.
			 */
			outputTableName = null;
			outputDatasetName = null;
			
			// Both the inherited text field and the job setting are set to one, which keeps the
			// two in step.
			bytesPerCharacter = "1";
			jobConfigHelper.setBytesPerCharacter(1);
		} else if (outputFileTypeShortValue == 10 &&
				   outputTableName != null) {
			// Set up the SPD output properties.
			setSPDOutputProperties(outputTableName);
			
			jobConfigHelper.setOutputCommitterClass(FileOutputCommitter.class);
			jobConfigHelper.setOutputFormatClass(SPDOutputFormat.class);

			logger.info("VERSA output file name  : " + jobConfigHelper.getSPDOutputFileName());
			logger.info("VERSA output metadata   : " + jobConfigHelper.getSPDOutputMetadataFileName());

			/*
			 * Unset these to avoid common checks failing.
			 */
			outputTableName = null;
			outputDatasetName = null;
			
			bytesPerCharacter = "1";
			jobConfigHelper.setBytesPerCharacter(1);
		}
	}

	/**
	 * Replaces inputHDMDObject with metadata that MetadataHelper reads from the Hive metastore for
	 * inputSchemaName.inputTableName, passing dbMaxTextInt. A lookup failure is only logged: the
	 * object becomes null and the table name stays, so table input is still chosen.
	 */
	private void createHDMDFromHiveMetastore() throws IOException {
		try {
			/*
			 * This is used only when HDMD is to be retrieved from Hive MetaStore.
			 */
			inputHDMDObject = MetadataHelper.createHdmdFromHiveMetaStore(this.jobConf, inputSchemaName, inputTableName, dbMaxTextInt);
		} catch (IOException ioex) {
			logger.warn("Failed to retrieve metadata for table " + inputSchemaName + "." + inputTableName + " due to: " + ioex.getMessage());
			inputHDMDObject = null;
		}
		
		if (inputHDMDObject != null) {
			logger.info("Metadata for table " + inputSchemaName + "." + inputTableName + " was retrieved from Hive Metastore.");
			// When the metadata asks for the reader framework, the table is dropped and the
			// metadata's input directory becomes the input file name. The IO step can then select
			// file input from the metadata file written below.
			if (inputHDMDObject.isUseReaderFramework()) {
				/*
				 * If the reader framework is to be used, reset 'inputTableName'
				 * and use the input directory of files instead.
				 */
				inputTableName = null;
				inputSchemaName = null;
				inputDatasetName = null;
				jobConfigHelper.unsetInputTableName();
				jobConfigHelper.setInputFileName(inputHDMDObject.getInputDir());
			}
			// In isDatabricks mode no HDMD file is written, and inputMetadataFileName keeps its
			// earlier value.
			if (!isDatabricks) {
				inputMetadataFileName = UtilityFunctions.writeHdmdToFile(this.jobConf, inputHDMDObject);
			}
		}
	}

	/**
	 * Logs only the settings that are present, or non-zero for the file type.
	 */
	private void showJobParameters() {
		logger.info("Job Type                : " + jobType.getName());
		if (inputTableName != null) {
			logger.info("Input table name        : " + inputTableName);
		}

		if (inputDatasetName != null) {
			logger.info("Input dataset name      : " + inputDatasetName);
		}

		if (sparkSelectColumnList != null) {
			logger.info("SELECT column list      : " + sparkSelectColumnList);
		}

		if (sparkSelectOptions != null) {
			logger.info("SELECT options          : " + sparkSelectOptions);
		}

		if (sparkSQLStmt != null) {
			logger.info("Spark SQL statement     : " + sparkSQLStmt);
		}

		if (inputMetadataFileName != null) {
			logger.info("Input metadata          : " + inputMetadataFileName);
		}
		
		if (templateInputMetadataFileName != null) {
			logger.info("Template Input metadata : " + templateInputMetadataFileName);
		}

		if (outputTableName != null) {
			logger.info("Output table name       : " + outputTableName);
		}

		if (outputDatasetName != null) {
			logger.info("Output dataset name     : " + outputDatasetName);
		}

		if (outputTableOptions != null) {
			logger.info("Output table options    : " + outputTableOptions);
		}

		if (outputMetadataFileName != null) {
			logger.info("Output metadata         : " + outputMetadataFileName);
		}

		if (outputFolder != null) {
			logger.info("Output folder           : " + outputFolder);
		}

		if (outputFileTypeShortValue != 0) {
			logger.info("Output file type        : " + outputFileTypeShortValue);
		}
	}

	/**
	 * For example, a null or empty input schema becomes default, and a null output schema then
	 * also becomes default. An empty output schema is kept as it is, and null table options become
	 * an empty string.
	 */
	private void resolveTableRelatedNames() {
		/*
		 * If input schema was not provided, use "default."
		 */
		if (inputSchemaName == null || inputSchemaName.length() == 0) {
			inputSchemaName = "default";
		}
		
		if (outputSchemaName == null) {
			outputSchemaName = inputSchemaName;
		}
		
		if (outputTableOptions == null) {
			outputTableOptions = "";
		}
	}

	/**
	 * Sets the IO flags from the names that are present, then clears whatever the chosen output
	 * makes unneeded. The checks run top to bottom and the first match wins, so table input beats
	 * a metadata file that createHDMDFromHiveMetastore also wrote, and an output table beats
	 * output metadata. Grid input and grid output job types skip these pairing rules.
	 */
	private void resolveSparkApplicationIOMethod() throws IOException {
		/*
		 * Resolve the IO interface. Can be:
		 *  1) Table input to table output
		 *  2) Table input to dataset output
		 *  3) Table input to metadata output
		 *  4) Metadata input to table output
		 *  5) Metadata input to dataset output
		 *  6) Metadata input to metadata output
		 *  7) Dataset input to dataset output
		 *  8) Dataset input to table output
		 *  9) Dataset input to metadata output
		 */
		if (jobType != JobType.CASINPUT && jobType != JobType.HPAINPUT) {
			if (jobType != JobType.CASOUTPUT && jobType != JobType.HPAOUTPUT) {
				// For example, input table t with output metadata m sets isTableIn and isFileOut.
				// A table with no output name of any kind falls through to the exception.
				if (inputTableName != null && outputTableName != null) {
					isTableIn = true;
					isTableOut = true;
				} else if (inputTableName != null && outputDatasetName != null) {
					isTableIn = true;
					isDatasetOut = true;
				} else if (inputTableName != null && outputMetadataFileName != null) {
					isTableIn = true;
					isFileOut = true;
				} else if (inputMetadataFileName != null && outputTableName != null) {
					isFileIn = true;
					isTableOut = true;
				} else if (inputMetadataFileName != null && outputDatasetName != null) {
					isFileIn = true;
					isDatasetOut = true;
				} else if (inputMetadataFileName != null && outputMetadataFileName != null) {
					isFileIn = true;
					isFileOut = true;
				} else if (inputDatasetName != null && outputDatasetName != null) {
					isDatasetIn = true;
					isDatasetOut = true;
				} else if (inputDatasetName != null && outputTableName != null) {
					isDatasetIn = true;
					isTableOut = true;
				} else if (inputDatasetName != null && outputMetadataFileName != null) {
					isDatasetIn = true;
					isFileOut = true;
				} else {
					throw new IOException("Invalid combination of input table/dataset/file and output table/dataset/file.");
				}

				if (isTableOut || isDatasetOut) {
					/*
					 * If writing to table, no need for output metadata.
					 * In this case, if obtained from Hadoop, set output record format set
					 * to NATIVE (Spark dataframe format) & clear output folder and metadata.
					 */
					outputFolder = null;
					outputMetadataFileName = null;
					jobConfigHelper.unsetOutputFolderName();
					jobConfigHelper.unsetOutputMetadataFileName();
					outputRecordFormat = "NATIVE";
				} else if (isFileOut) {
					// File output keeps the record format already in the job settings and drops
					// any table or dataset name.
					outputTableName = null;
					outputDatasetName = null;
					jobConfigHelper.unsetOutputTableName();

					/*
					 * Leave output record format as it is.
					 */
					outputRecordFormat = jobConfigHelper.getOutputRecordFormat();
				} else {
					throw new IOException("Output method could not be resolved. Must be either table, dataset or file.");
				}
				
				jobConfigHelper.setOutputRecordFormat(outputRecordFormat);
			} else {
				/*
				 * The grid output stage needs to know the type of grid.
				 */
				jobConfigHelper.setGridMode(jobType.getName());
				
				/*
				 * Out method of CAS | HPA is determined here.
				 */
				if (outputTableName != null) {
					// For grid output, a table beats a dataset. With neither name present, file
					// output is assumed, and the end of this method then requires an output
					// folder.
					isTableOut = true;
				} else if (outputDatasetName != null) {
					isDatasetOut = true;
				} else {
					isFileOut = true;
				}
				
				if (isTableOut || isDatasetOut) {
					/*
					 * If writing to table, no need for output metadata.
					 * In this case, if obtained from Hadoop, set output record format set
					 * to NATIVE (Spark dataframe format) & clear output folder and metadata.
					 */
					outputFolder = null;
					outputMetadataFileName = null;
					jobConfigHelper.unsetOutputFolderName();
					jobConfigHelper.unsetOutputMetadataFileName();
					outputRecordFormat = "NATIVE";
					jobConfigHelper.setOutputRecordFormat(outputRecordFormat);
				}
			}
		} else {
			/*
			 * Grid input: set the grid mode and resolve the input method.
			 * No output table, folder or metadata is needed.
			 */
			jobConfigHelper.setGridMode(jobType.getName());
			// Grid input takes a table first, then a dataset, and otherwise file input.
			if (inputTableName != null) {
				isTableIn = true;
			} else if (inputDatasetName != null) {
				isDatasetIn = true;
			} else {
				isFileIn = true;
			}
			outputFolder = null;
			outputMetadataFileName = null;
			outputTableName = null;
			outputDatasetName = null;
			jobConfigHelper.unsetOutputTableName();
			jobConfigHelper.unsetOutputFolderName();
			jobConfigHelper.unsetOutputMetadataFileName();
		}
		
		// Dataset input or output forces session-based generation.
		// prepareJobConfigurationForSubmission has already rejected datasets on non-session routes
		// before this point.
		isSessionBased = isSessionBased || isDatasetIn || isDatasetOut;
		
		logger.info("IO Method :"
				+ (isTableIn ? " [Input: Table]" : "")
				+ (isTableOut ? " [Output: Table]" : "")
				+ (isDatasetIn ? " [Input: Dataset]" : "")
				+ (isDatasetOut ? " [Output: Dataset]" : "")
				+ (isFileIn ? " [Input: File]" : "")
				+ (isFileOut ? " [Output: File]" : "")
				+ (isSessionBased ? " [Session Based]" : ""));
		
		// File output without a folder fails here, before any Scala is written.
		if (isFileOut) {
			if (outputFolder == null) {
				throw new IOException("An output folder name must be specified.");	
			}
		}
	}

	/**
	 * Writes the driver body and always flushes and closes the writer, even on failure, so callers
	 * must read the buffer or stub only after this returns. Code accelerator jobs take their own
	 * path; other jobs pick a generator by job type and input flag.
	 */
	private void generateSpecificDriverCode(OutputStreamWriter writer) throws IOException {
		try {
			if (jobType == JobType.CODEACCELERATOR) {
				generateCodeAcceleratorDriverProgram(writer);
			} else {
				if (isFileIn || isFileOut) {
					// For any file input or output, the job settings are pointed at
					// HadoopFileInputFormat and serialized. This must happen before the generator
					// calls, because the generated code and generateSASContextAndTaskContext embed
					// the returned name.
					this.jobConf.set(InputParms.SAS_EP_SPARK_HADOOPFILE_INPUTFORMAT.getConfigParm(), HadoopFileInputFormat.class.getName());
					jobConfFileName = UtilityFunctions.serializeJobConf(this.jobConf);
				}

				// Grid output job types are checked first, because no input flag is set for them.
				if (jobType == JobType.CASOUTPUT || jobType == JobType.HPAOUTPUT) {
					generateInputFromGridOutput(writer);
				} else if (isTableIn) {
					generateInputFromTable(writer);
				} else if (isDatasetIn) {
					generateInputFromDataset(writer);
				} else if (isFileIn) {
					generateInputFromFile(writer);
				} else {
					throw new IOException("No input method was specified in the configuration. Input method must be either a table or a file.");
				}
			}
		} finally {
			writer.flush();
			writer.close();
		}
	}

	
	/**
	 * Session code calls the InMemoryDriver-qualified helpers, while non-session code calls the
	 * bare helper names. Table output checks the table options first; file output passes only the
	 * serialized settings name.
	 */
	private void generateInputFromGridOutput(OutputStreamWriter writer) throws IOException {
		if (isTableOut) {
			if (!isSessionBased) {
				StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
				writeScalaCode(writer, sourceCode.toString());
			}
			generateSASContextAndTaskContext(writer);
			validateGridOutputFileFormat();

			if (isSessionBased) {
				writeScalaCode(writer, "InMemoryDriver.gridOutputToTable(sasContext)");
			} else {
				writeScalaCode(writer, "gridOutputToTable(sasContext)");
			}
		} else if (isDatasetOut) {
			if (!isSessionBased) {
				StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
				writeScalaCode(writer, sourceCode.toString());
			}
			generateSASContextAndTaskContext(writer);
			// The output dataset is bound to a back-quoted Scala value named after
			// outputDatasetName.
			writeScalaCode(writer, "val " + scalaIdentifier(outputDatasetName) + " = InMemoryDriver.gridOutputToDataset(sasContext)");
		} else if (isFileOut) {
			if (isSessionBased) {
				writeScalaCode(writer, "InMemoryDriver.gridOutputToFile(\"" + jobConfFileName + "\")");
			} else {
				writeScalaCode(writer, "gridOutputToFile(\"" + jobConfFileName + "\")");
			}
		} else {
			throw new IOException("Grid output mode generate driver: No output method was provided.");
		}
	}

	/**
	 * For data step or scoring jobs, file input feeds table or file output through the standard
	 * reader, or binds dataset output to a named value. Grid input jobs always use the standard
	 * reader, and any other job type throws.
	 */
	private void generateInputFromFile(OutputStreamWriter writer) throws IOException {
		if (!isSessionBased) {
			StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
			writeScalaCode(writer, sourceCode.toString());
		}
		
		switch (jobType) {
			case DATASTEPACCELERATOR:
			case SCORINGACCELERATOR:
				if (isFileOut || isTableOut) {
					if (isSessionBased) {
						writeScalaCode(writer, "InMemoryDriver.readHadoopFileUsingStandardFramework(\"" + jobConfFileName + "\")");
					} else {
						writeScalaCode(writer, "readHadoopFileUsingStandardFramework(\"" + jobConfFileName + "\")");
					}					
				} else if (isDatasetOut) {
					writeScalaCode(writer, "val " + scalaIdentifier(outputDatasetName) + " = InMemoryDriver.readHadoopFileOutputToDataset(\"" + jobConfFileName + "\")");
				} else {
					throw new IOException("Failed to generate input from file scala code. Output method must be either a table, dataset or file.");
				}
				break;
			case CASINPUT:
			case HPAINPUT:
				if (isSessionBased) {
					writeScalaCode(writer, "InMemoryDriver.readHadoopFileUsingStandardFramework(\"" + jobConfFileName + "\")");
				} else {
					writeScalaCode(writer, "readHadoopFileUsingStandardFramework(\"" + jobConfFileName + "\")");
				}
				break;
			default:
				throw new IOException("Could not generate file based driver scala code. Invalid job type [" + jobType.name() + "]");
		}
	}

	/**
	 * The input dataset identifier is referenced but never defined in the generated text, so a
	 * value of that name must already exist in the session. The map task count comes from that
	 * dataset's partition count.
	 */
	private void generateInputFromDataset(OutputStreamWriter writer) throws IOException {
		if (!isSessionBased) {
			StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
			writeScalaCode(writer, sourceCode.toString());
		}
		
		generateSASContextAndTaskContext(writer);
		
		String inputDataset = scalaIdentifier(inputDatasetName);
		switch (jobType) {
			case DATASTEPACCELERATOR:
			case SCORINGACCELERATOR:
				writeScalaCode(writer, "sasContext.getTaskContext.setMapTaskCount(" + inputDataset + ".rdd.getNumPartitions)");
				// For file output the generated steps run in this order: delete the old folder,
				// build the function, write the output metadata, run the function on each
				// partition, then delete the serialized settings file.
				if (isFileOut) {
					writeScalaCode(writer, "InMemoryDriver.deleteOutputFolder(sasContext.getTaskContext)");
					writeScalaCode(writer, "val func = sasContext.createDatasetToFileFunction(" + inputDataset + ")");
					writeScalaCode(writer, "InMemoryDriver.writeOutputMetaData(sasContext.getTaskContext)");
					writeScalaCode(writer, inputDataset + ".foreachPartition(func)");
					writeScalaCode(writer, "InMemoryDriver.deleteFile(\"" + jobConfFileName + "\")");
				} else if (isDatasetOut) {
					writeScalaCode(writer, "val func = sasContext.createDatasetToDatasetFunction(" + inputDataset + ")");
					writeScalaCode(writer, "val " + scalaIdentifier(outputDatasetName) + " = " + inputDataset + ".mapPartitions(func, func.getRowEncoder)");
				} else if (isTableOut) {
					// Table output goes through an intermediate value named df_ plus the output
					// table name, such as `df_sales`, which is unpersisted after the write.
					String outputDataFrame = scalaIdentifier(DF_ + outputTableName);
					writeScalaCode(writer, "val func = sasContext.createDatasetToDatasetFunction(" + inputDataset + ")");
					writeScalaCode(writer, "val " + outputDataFrame + " = " + inputDataset + ".mapPartitions(func, func.getRowEncoder)");
					generateOutputToTable(writer, outputDataFrame);
				}
				break;
			case CASINPUT:
			case HPAINPUT:
				writeScalaCode(writer, "sasContext.getTaskContext.setMapTaskCount(" + inputDataset + ".rdd.getNumPartitions)");
				writeScalaCode(writer, "val func = sasContext.createDatasetToFileFunction(" + inputDataset + ")");
				writeScalaCode(writer, inputDataset + ".foreachPartition(func)");
				break;
			default:
				throw new IOException("Failed to generate driver scala code input from dataset. Invalid job type [" + jobType.name() + "]");
		}
	}

	/**
	 * Emits the context setup, then the query that defines the input DataFrame, then the
	 * processing for the job type. The DataFrame name is rebuilt here with the same df_ rule as in
	 * generateSQLStatement, so both refer to the same value.
	 */
	private void generateInputFromTable(OutputStreamWriter writer) throws IOException {
		if (!isSessionBased) {
			StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
			writeScalaCode(writer, sourceCode.toString());
		}
		
		generateSASContextAndTaskContext(writer);
		generateSQLStatement(writer);

		String inputDataFrame = scalaIdentifier(DF_ + inputTableName);
		switch (jobType) {
			case DATASTEPACCELERATOR:
			case SCORINGACCELERATOR:
				if (isFileOut) {
					writeScalaCode(writer, "InMemoryDriver.deleteOutputFolder(sasContext.getTaskContext)");
					writeScalaCode(writer, "val func = sasContext.createDatasetToFileFunction(" + inputDataFrame + ")");
					writeScalaCode(writer, "InMemoryDriver.writeOutputMetaData(sasContext.getTaskContext)");
					writeScalaCode(writer, inputDataFrame + ".foreachPartition(func)");
					writeScalaCode(writer, "InMemoryDriver.deleteFile(\"" + jobConfFileName + "\")");
				} else if (isTableOut) {
					String outputDataFrame = scalaIdentifier(DF_ + outputTableName);
					writeScalaCode(writer, "val func = sasContext.createDatasetToDatasetFunction(" + inputDataFrame + ")");
					writeScalaCode(writer, "val " + outputDataFrame + " = " + inputDataFrame + ".mapPartitions(func, func.getRowEncoder)");
					generateOutputToTable(writer, outputDataFrame);
				} else if (isDatasetOut) {
					writeScalaCode(writer, "val func = sasContext.createDatasetToDatasetFunction(" + inputDataFrame + ")");
					writeScalaCode(writer, "val " + scalaIdentifier(outputDatasetName) + " = " + inputDataFrame + ".mapPartitions(func, func.getRowEncoder)");
				}
				break;
			case CASINPUT:
			case HPAINPUT:
				writeScalaCode(writer, "val func = sasContext.createDatasetToFileFunction(" + inputDataFrame + ")");
				writeScalaCode(writer, inputDataFrame + ".foreachPartition(func)");
				// The input DataFrame is unpersisted once every partition has been passed to the
				// file function.
				writeScalaCode(writer, inputDataFrame + ".unpersist");
				break;
			default:
				throw new IOException("Could not generate SQL based driver scala code (Create Function phase). Invalid job type [" + jobType.name() + "]");
		}
	}

	/**
	 * Builds the query and the Scala line that runs it. With no statement, schema default, table
	 * t, no column list and options WHERE x > 1, the query is SELECT * FROM `default`.`t` WHERE x
	 * > 1. The text is then escaped so it can sit inside a Scala string literal.
	 */
	private void generateSQLStatement(OutputStreamWriter writer) throws IOException {
		StringBuilder sqlBuffer = new StringBuilder();
		if (sparkSQLStmt != null) {
			sqlBuffer.append(sparkSQLStmt);
		} else {
			sqlBuffer.append("SELECT");
			if (sparkSelectColumnList != null) {
				sqlBuffer.append(" ").append(sparkSelectColumnList);
			} else {
				sqlBuffer.append(" *");
			}
			sqlBuffer.append(" FROM `").append(inputSchemaName).append("`.`").append(inputTableName).append("`");
			if (sparkSelectOptions != null) {
				sqlBuffer.append(" ").append(sparkSelectOptions);
			}
		}

		String dataFrame = scalaIdentifier(DF_ + inputTableName);
		String sqlText = escapeQuotes(sqlBuffer.toString());
		// LLAP uses hive.executeQuery. With the connector, direct reader mode uses spark.sql, the
		// non-LLAP 3.x/4.x case uses hive.executeQuery, and any other case uses hive.sql; plain
		// Spark uses spark.sql. The hive value comes from commonGetSparkHiveSessionObject, which
		// must be emitted earlier.
		if (isHiveLLAP) {
			writeScalaCode(writer, "val " + dataFrame + " = hive.executeQuery(\"" + sqlText + "\")");
		} else if (useHiveWC) {
			if (isHWCDirectReader) {
				writeScalaCode(writer, "val " + dataFrame + " = spark.sql(\"" + sqlText + "\")");
			} else if (isHDPVersion3NonLLAP) {
				writeScalaCode(writer, "val " + dataFrame + " = hive.executeQuery(\"" + sqlText + "\")");
			} else {
				writeScalaCode(writer, "val " + dataFrame + " = hive.sql(\"" + sqlText + "\")");
			}
		} else {
			writeScalaCode(writer, "val " + dataFrame + " = spark.sql(\"" + sqlText + "\")");
		}
		
		// The DataFrame's partition count becomes the map task count in the generated task
		// context.
		writeScalaCode(writer, "sasContext.getTaskContext.setMapTaskCount(" + dataFrame + ".rdd.getNumPartitions)");
	}

	/**
	 * Emits code only for table output from a job type other than grid input. The result is
	 * unpersisted after it is written.
	 */
	private void generateOutputToTable(OutputStreamWriter writer, String resultdf) throws IOException {
		if (isTableOut && jobType != JobType.CASINPUT && jobType != JobType.HPAINPUT) {
			sqlCommonGenerateScalaOutputToTable(writer, "sasContext", "sasContext.getTaskContext", resultdf);
			writeScalaCode(writer, resultdf + ".unpersist");
		}
	}

	/**
	 * Emits the sasContext value and one setter line for each configured option. String options
	 * are escaped for Scala literals and emitted only when non-empty, and numeric options only
	 * when positive. It reads jobConfFileName and the IO flags, so both must be settled before it
	 * runs.
	 */
	private void generateSASContextAndTaskContext(OutputStreamWriter writer) throws IOException {
		// In isDatabricks mode this method emits no spark or hive value.
		if (!isDatabricks) {
			commonGetSparkHiveSessionObject(writer);
		}
		
		// The item store file and the DS2 file are alternatives; the trailing boolean tells the
		// builder which of the two was passed.
		if (isItemStore) {
			writeScalaCode(writer, "val sasContext = SASContextBuilder.createSASContext(spark, \"" + escapeLiteral(itemStoreFile) + "\", true)");
		} else {
			writeScalaCode(writer, "val sasContext = SASContextBuilder.createSASContext(spark, \"" + escapeLiteral(ds2File) + "\", false)");
		}
		
		writeScalaCode(writer, "sasContext.getTaskContext.setJobType(" + jobType.getType() + ")");

		if (traceLevel > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setTraceLevel(" + traceLevel + ")");
		}
		
		if (userFormat != null && userFormat.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setUserFormatFileName(\"" + escapeQuotes(userFormat) + "\")");
		}

		if (keepListFile != null && keepListFile.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setKeepListFileName(\"" + escapeQuotes(keepListFile) + "\")");
		}
		
		if (keepListColumns != null && keepListColumns.length() > 0) {
			// A list longer than 1024 characters is written out by writeKeepListColumnsToHDFSFile
			// and passed by the returned name, which also replaces keepListFile. A shorter list is
			// embedded directly.
			if (keepListColumns.length() > 1024) {
				keepListFile = writeKeepListColumnsToHDFSFile(keepListColumns);
				writeScalaCode(writer, "sasContext.getTaskContext.setKeepListFileName(\"" + keepListFile + "\")");
			} else {
				writeScalaCode(writer, "sasContext.getTaskContext.setKeepListColumns(\"" + escapeQuotes(keepListColumns) + "\")");
			}
		}

		if (outputFormatClass != null && outputFormatClass.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputFormatClass(\"" + escapeQuotes(outputFormatClass) + "\")");
		}

		writeScalaCode(writer, "sasContext.getTaskContext.setOverwrite(" + isOverwrite + ")");

		if (inputFileName != null && inputFileName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setInputFileName(\"" + escapeQuotes(inputFileName) + "\")");
		}
		
		if (gridParmsFile != null && gridParmsFile.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setGridParmsFileName(\"" + escapeQuotes(gridParmsFile) + "\")");
		}

		/*
		 * Input schema and table names not needed in SQL filter case.
		 */
		if (sparkSQLStmt == null && inputTableName != null && inputTableName.length() > 0 && !isDatabricks) {
			// Skipped for a SQL statement, whose table name is the random dummy, and in
			// isDatabricks mode.
			writeScalaCode(writer, "sasContext.getTaskContext.setInputTable(\"" + escapeQuotes(inputTableName) + "\")");
			if (inputSchemaName != null && inputSchemaName.length() > 0) {
				writeScalaCode(writer, "sasContext.getTaskContext.setInputSchemaName(\"" + escapeQuotes(inputSchemaName) + "\")");
			}
		}
		
		if (inputMetadataFileName != null && inputMetadataFileName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setInputMetadataFileName(\"" + escapeQuotes(inputMetadataFileName) + "\")");
		}

		if (templateInputMetadataFileName != null && templateInputMetadataFileName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setTemplateMetadata(\"" + escapeQuotes(templateInputMetadataFileName) + "\")");
		}

		if (templateOutputMetadataFileName != null && templateOutputMetadataFileName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputTemplateMetadata(\"" + escapeQuotes(templateOutputMetadataFileName) + "\")");
		}

		if (outputTableName != null && outputTableName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputTable(\"" + escapeQuotes(outputTableName) + "\")");
			if (outputSchemaName != null && outputSchemaName.length() > 0) {
				writeScalaCode(writer, "sasContext.getTaskContext.setOutputSchemaName(\"" + escapeQuotes(outputSchemaName) + "\")");
			}
			if (outputTableOptions != null && outputTableOptions.length() > 0) {
				writeScalaCode(writer, "sasContext.getTaskContext.setOutputTableOptions(\"" + escapeQuotes(outputTableOptions) + "\")");
			}
		}

		if (outputFolder != null && outputFolder.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputFileName(\"" + escapeQuotes(outputFolder) + "\")");
		}

		if (outputMetadataFileName != null && outputMetadataFileName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputMetadataFileName(\"" + escapeQuotes(outputMetadataFileName) + "\")");
		}

		if (scratchSchemaName != null && scratchSchemaName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setScratchSchemaName(\"" + escapeQuotes(scratchSchemaName) + "\")");
		}
		
		if (gridWorkerNodesInt > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setGridWorkerNodes(" + gridWorkerNodesInt + ")");
		}

		if (sasSessionCEIInt > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setSasSessionCEI(" + sasSessionCEIInt + ")");
		}

		if (outputCEIInt > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputCEI(" + outputCEIInt + ")");
		}
		
		if (language != null && language.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setLanguage(\"" + escapeQuotes(language) + "\")");
		}

		if (country != null && country.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setCountry(\"" + escapeQuotes(country) + "\")");
		}

		if (outputDelimiter != null && outputDelimiter.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputDelimiter(\"" + escapeQuotes(outputDelimiter) + "\")");
		}

		if (outputFileFormat != null && outputFileFormat.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputFileFormat(\"" + escapeQuotes(outputFileFormat) + "\")");
		}

		if (dbMaxTextInt > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setDbMaxText(" + dbMaxTextInt + ")");
		}
		
		if (bytesPerCharacterInt > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setBytesPerCharacter(" + bytesPerCharacterInt + ")");
		}

		if (renamedColumns != null && renamedColumns.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setRenamedColumns(\"" + escapeNewLine(renamedColumns) + "\")");
		}

		// Set whenever file input or output was serialized. It also switches the task context to
		// the file output method.
		if (jobConfFileName != null) {
			writeScalaCode(writer, "sasContext.getTaskContext.setJobConfFileName(\"" + jobConfFileName + "\")");
			writeScalaCode(writer, "sasContext.getTaskContext.setFileOutputMethod(true)");
		}
		
		String gridMode = jobConfigHelper.getGridMode();
		if (gridMode != null) {
			writeScalaCode(writer, "sasContext.getTaskContext.setGridMode(\"" + escapeQuotes(gridMode) + "\")");
		}
			
		// Table and dataset output always use NATIVE records. Other output turns off metadata
		// writing and takes the record format from the job settings. Either way the value is
		// stored back in outputRecordFormat as well as emitted.
		if (isTableOut || isDatasetOut) {
			/*
			 * No need for metadata file in these scenarios.
			 * In addition, correct outputRecordFormat value is already set. 
			 */
			outputRecordFormat = "NATIVE";
		} else {
			writeScalaCode(writer, "sasContext.getTaskContext.setWriteOutputMetadata(false)");
			
			/*
			 * Get output format.
			 */
			outputRecordFormat = jobConfigHelper.getOutputRecordFormat(); 
		}
		
		writeScalaCode(writer, "sasContext.getTaskContext.setOutputRecordFormat(\"" + escapeLiteral(outputRecordFormat) + "\")");
		writeScalaCode(writer, "sasContext.getTaskContext.setClientOSName(\"" + clientOSName + "\")");
		writeScalaCode(writer, "sasContext.getTaskContext.setClientOSArchitecture(\"" + clientOSArchitecture + "\")");
		writeScalaCode(writer, "sasContext.getTaskContext.setClientOSByteOrder(" + clientOSByteOrder + ")");
	}
	
	/**
	 * A newline is appended to each piece written, so multi-line text such as the import block
	 * goes out as given.
	 */
	private void writeScalaCode(OutputStreamWriter writer, String line) throws IOException {
		writer.write(line + "\n");
	}

	private void generateCodeAcceleratorDriverProgram(OutputStreamWriter writer) throws IOException {
		codeAcceleratorCaseNumber = discoverCodeAcceleratorCaseNumber();
		// The case number, stored in the inherited field, selects one of six pipelines, and any
		// other number throws. Cases 1 and 4 run a single pass. Cases 2, 3, 5 and 6 run a thread
		// pass that produces key/value pairs, then a data pass. Cases 3 and 6 sort the pairs by
		// key, and cases 4 to 6 bring in the partition-by and order-by columns.
		switch (codeAcceleratorCaseNumber) {
			case 1:
				dispatchCACase1(writer);
				break;
			case 2:
				dispatchCACase2(writer);
				break;
			case 3:
				dispatchCACase3(writer);
				break;
			case 4:
				dispatchCACase4(writer);
				break;
			case 5:
				dispatchCACase5(writer);
				break;
			case 6:
				dispatchCACase6(writer);
				break;
			default:
				throw new IOException("Code Accelerator job submission failed. There are missing or invalid parameters in the configuration.");
		}
	}

	/**
	 * Case 1 is a single pass. Table rows go through one function into the output table, or file
	 * pairs go through one function to output files with renames applied.
	 */
	private void dispatchCACase1(OutputStreamWriter writer) throws IOException {
		if (isTableIn) {
			// Create the TaskContext#1
			caTableCreateTaskContext(writer, 1, /* setupOutput= */true);

			// Create the Dataset from SQL query.
			caTableCreateDatasetFromSQLStatement(writer, /* includeBy= */false);

			// Create Function #1
			writeScalaCode(writer, "val func1 = sasCtxt1.createDatasetToDatasetFunction(tableDataset)");

			// Apply function to Dataset #1
			writeScalaCode(writer, "val resultds = tableDataset.mapPartitions(func1, func1.getRowEncoder)");

			// Persisting lets Spark reuse the computed partitions instead of recomputing them for
			// later actions. Case 4 emits no such line.
			writeScalaCode(writer, "resultds.persist(StorageLevel.MEMORY_AND_DISK)");

			caTablePersistResultAndFinish(writer, /* Phase= */1);
		} else if (isFileIn) {
			// Final outputs are to a file.
			// Step #1: pairedRDD --> foreachPartition
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File, caThreadKeepListColumns, true);
			caFileGenerateScalaCodeForPhase1(writer, /* includeDelete= */true, /* pairHasThreadOrderBy= */false, /* addRepartitionAndSortWithinPartitions= */false, /* addFunc1= */ false, null, /* func1OrderBy= */false, /* addSortedByKey= */false);

			caFileCreateFilePairToFileFunctionAndFinish(writer, "pairedRDD", /* Phase= */1);
		} else {
			throw new IOException("CA Case 1. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	/**
	 * Case 2 runs two passes. The thread pass turns table rows or file pairs into key/value pairs
	 * coalesced into one partition, and the data pass turns those pairs into the final table or
	 * files.
	 */
	private void dispatchCACase2(OutputStreamWriter writer) throws IOException {
		if (isTableIn) {
			// Thread Phase - #1: toPair --> #2: mapPartitionsToPair
			caTableCreateTaskContext(writer, 1, /* setupOutput= */false);

			// Step #1: tableDataset ==> toPair ==> pairRDDFromEP
			caTableCreateDatasetFromSQLStatement(writer, /* includeBy= */false);

			// Create and apply Dataset to Pair function
			caTableCreateDatasetToPairFunctionAndApply(writer, /* includeBy= */false, /* sort= */false);

			// Data Phase - #1: toPair --> #2: mapPartitionsToPair
			// Create the TaskContext #2
			caTableCreateTaskContext(writer, /* Phase= */2, /* setupOutput= */true);

			// Create and apply the FilePairToDataset function, and generate the output table
			caTableCreateFilePairToDatasetFunctionAndApply(writer, "pairRDDFromEP");
		} else if (isFileIn) {
			// Phase #1: pairedRDD --> func1 --> pairRDDFromEP
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File, caThreadKeepListColumns, false);
			// There are two serialized configurations. The thread pass drops the renamed-columns
			// setting and the data pass keeps it, so renames apply only to the final output.
			String jobConfFileName2 = caFileSerializeJobConfiguration(caDataDS2File, caDataKeepListColumns, true);
			caFileGenerateScalaCodeForPhase1(writer, /* includeDelete= */false, /* pairHasThreadOrderBy= */false, /* addRepartitionAndSortWithinPartitions= */false, /* addFunc1= */ true, "pairedRDD", /* func1OrderBy= */false, /* addSortedByKey= */false);

			// Phase #2: pairRDDFromEP --> foreachPartition
			caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "pairRDDFromEP");
		} else {
			throw new IOException("CA Case 2. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	/**
	 * Case 3 adds a key sort. The table path passes the data order-by columns to the pair function
	 * and sorts into one partition; the file path does the same through func1OrderBy and
	 * addSortedByKey.
	 */
	private void dispatchCACase3(OutputStreamWriter writer) throws IOException {
		if (isTableIn) {
			caTableCreateTaskContext(writer, 1, /* setupOutput= */false);

			// Step #1 -- Create the Data Set based on the SQL statement
			caTableCreateDatasetFromSQLStatement(writer, /* includeBy= */false);

			// Create and apply Dataset to Pair function
			caTableCreateDatasetToPairFunctionAndApply(writer, /* includeBy= */true, /* sort= */true);

			// Create the TaskContext #2
			caTableCreateTaskContext(writer, /* Phase= */2, /* setupOutput= */true);            

			// Create and apply Filepair to Dataset function
			caTableCreateFilePairToDatasetFunctionAndApply(writer, "sortedByKeyRDD");

			// The helper unpersists sortedByKeyRDD, so the unsorted pair RDD it came from is
			// released separately here.
			writeScalaCode(writer, "pairRDDFromEP.unpersist");
		} else if (isFileIn) {
			// Thread Phase: Sort by Key
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File, caThreadKeepListColumns, false);
			String jobConfFileName2 = caFileSerializeJobConfiguration(caDataDS2File, caDataKeepListColumns, true);
			caFileGenerateScalaCodeForPhase1(writer, /* includeDelete= */false, /* pairHasThreadOrderBy= */false, /* addRepartitionAndSortWithinPartitions= */false, /* addFunc1= */ true, "pairedRDD", /* func1OrderBy= */true, /* addSortedByKey= */true);

			// Phase #2: sortedByKeyRDD --> foreachPartition
			caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "sortedByKeyRDD");
		} else {
			throw new IOException("CA Case 3. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	/**
	 * Case 4 is a single pass like case 1, but the query includes the thread partition-by and
	 * local order-by columns. For files, the pairs carry the thread order-by columns and are
	 * repartitioned and sorted within partitions before the function runs.
	 */
	private void dispatchCACase4(OutputStreamWriter writer) throws IOException {
		if (isTableIn) {
			// Create the TaskContext #1
			caTableCreateTaskContext(writer, /* Phase= */1, /* setupOutput= */true);

			// Create the Dataset from SQL query.
			caTableCreateDatasetFromSQLStatement(writer, /* includeBy= */true);

			// Create Function #1
			writeScalaCode(writer, "val func1 = sasCtxt1.createDatasetToDatasetFunction(tableDataset)");

			// Apply function to Dataset #1
			writeScalaCode(writer, "val resultds = tableDataset.mapPartitions(func1, func1.getRowEncoder)");

			caTablePersistResultAndFinish(writer, /* Phase= */1);
		} else if (isFileIn) {
			// Thread Phase: repartitionAndSortWithinPartitions ==> func1 ===> foreachPartition
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File, caThreadKeepListColumns, true);
			caFileGenerateScalaCodeForPhase1(writer, /* includeDelete= */true, /* pairHasThreadOrderBy= */true, /* addRepartitionAndSortWithinPartitions= */true, /* addFunc1= */ false, null, /* func1OrderBy= */false, /* addSortedByKey= */false);
			caFileCreateFilePairToFileFunctionAndFinish(writer, "sortedPartition", /* Phase= */1);
		} else {
			throw new IOException("Case 4. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	/**
	 * Case 5 combines the by-column query or in-partition sort of case 4 with the unsorted
	 * two-pass pair flow of case 2.
	 */
	private void dispatchCACase5(OutputStreamWriter writer) throws IOException {
		if (isTableIn) {
			// Thread Phase - #1: toPair --> #2: mapPartitionsToPair
			caTableCreateTaskContext(writer, 1, /* setupOutput= */false);

			// Step #1: tableDataset ==> toPair ==> pairRDDFromEP
			caTableCreateDatasetFromSQLStatement(writer, /* includeBy= */true);

			// Create and apply Dataset to Pair function
			caTableCreateDatasetToPairFunctionAndApply(writer, /* includeBy= */false, /* sort= */false);

			// Data Phase - #1: toPair --> #2: mapPartitionsToPair
			// Create the TaskContext #2
			caTableCreateTaskContext(writer, /* Phase= */2, /* setupOutput= */true);

			// Create and apply the FilePairToDataset function, and generate the output table
			caTableCreateFilePairToDatasetFunctionAndApply(writer, "pairRDDFromEP");
		} else if (isFileIn) {
			// Phase #1: sortedPartition ==> func1 ==> toPair
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File, caThreadKeepListColumns, false);
			String jobConfFileName2 = caFileSerializeJobConfiguration(caDataDS2File, caDataKeepListColumns, true);
			caFileGenerateScalaCodeForPhase1(writer, /* includeDelete= */false, /* pairHasThreadOrderBy= */true, /* addRepartitionAndSortWithinPartitions= */true, /* addFunc1= */ true, "sortedPartition", /* func1OrderBy= */false, /* addSortedByKey= */false);

			// Phase #2: pairRDDFromEP --> foreachPartition
			caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "pairRDDFromEP");
		} else {
			throw new IOException("Cased 5. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	/**
	 * Case 6 combines the by-column query or in-partition sort of case 4 with the sorted two-pass
	 * flow of case 3.
	 */
	private void dispatchCACase6(OutputStreamWriter writer) throws IOException {
		if (isTableIn) {
			// Thread Phase: Sort by Key
			caTableCreateTaskContext(writer, 1, /* setupOutput= */false);                

			// Step #1 -- Create the Data Set based on the SQL statement
			caTableCreateDatasetFromSQLStatement(writer, /* includeBy= */true);

			// Create and apply Dataset to Pair function
			caTableCreateDatasetToPairFunctionAndApply(writer, /* includeBy= */true, /* sort= */true);

			// Create the TaskContext #2
			caTableCreateTaskContext(writer, /* Phase= */2, /* setupOutput= */true);            

			// Create and apply Filepair to Dataset function
			caTableCreateFilePairToDatasetFunctionAndApply(writer, "sortedByKeyRDD");

			writeScalaCode(writer, "pairRDDFromEP.unpersist");
		} else if (isFileIn) {
			// Thread Phase: Sort by Key
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File, caThreadKeepListColumns, false);
			String jobConfFileName2 = caFileSerializeJobConfiguration(caDataDS2File, caDataKeepListColumns, true);
			caFileGenerateScalaCodeForPhase1(writer, /* includeDelete= */false, /* pairHasThreadOrderBy= */true, /* addRepartitionAndSortWithinPartitions= */true, /* addFunc1= */ true, "sortedPartition", /* func1OrderBy= */true, /* addSortedByKey= */true);

			// Phase #2: sortedByKeyRDD --> foreachPartition
			caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "sortedByKeyRDD");
		} else {
			throw new IOException("Case 6. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	/**
	 * Emits sasCtxtN and taskCtxtN. Phase 1 uses the thread DS2 file and keep list; any other
	 * phase value is treated as phase 2 with the data DS2 file and keep list. Only phase 1 emits
	 * the imports and the spark and hive values, so it must be generated first. With setupOutput,
	 * output schema, table, options and renames are set and overwrite is forced on.
	 */
	private void caTableCreateTaskContext(OutputStreamWriter writer, int phase, boolean setupOutput) throws IOException {
		String strPhase;
		String ds2file;
		String keeplistcols;

		if (phase == 1) {
			strPhase = "1";
			ds2file = caThreadDS2File;
			keeplistcols = caThreadKeepListColumns;

			if (!isSessionBased) {
				StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
				writeScalaCode(writer, sourceCode.toString());
			}
			commonGetSparkHiveSessionObject(writer);
		} else {
			strPhase = "2";
			ds2file = caDataDS2File;
			keeplistcols = caDataKeepListColumns;
		}

		writeScalaCode(writer, "val sasCtxt" + strPhase + " = SASContextBuilder.createSASContext(spark, \"" + escapeLiteral(ds2file) + "\", false)");
		writeScalaCode(writer, "val taskCtxt" + strPhase + " = sasCtxt" + strPhase + ".getTaskContext");
		writeScalaCode(writer, "taskCtxt" + strPhase + ".setJobType(" + jobType.getType() + ")");
		writeScalaCode(writer, "taskCtxt" + strPhase + ".setClientOSName(\"" + clientOSName + "\")");
		writeScalaCode(writer, "taskCtxt" + strPhase + ".setClientOSArchitecture(\"" + clientOSArchitecture + "\")");
		writeScalaCode(writer, "taskCtxt" + strPhase + ".setClientOSByteOrder(" + clientOSByteOrder + ")");

		if (sasSessionCEIInt > 0) {
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setSasSessionCEI(" + sasSessionCEIInt + ")");
		}

		if (outputCEIInt > 0) {
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setOutputCEI(" + outputCEIInt + ")");
		}

		if (traceLevel > 0) {
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setTraceLevel(" + traceLevel + ")");
		}

		if (dbMaxTextInt > 0) {
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setDbMaxText(" + dbMaxTextInt + ")");
		}

		// Only a null keep list is skipped here. A list over 1024 characters is passed by file
		// name.
		if (keeplistcols != null) {
			if (keeplistcols.length() > 1024) {
				String fileName = writeKeepListColumnsToHDFSFile(keeplistcols);
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setKeepListFileName(\"" + fileName + "\")");
			} else {
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setKeepListColumns(\"" + escapeQuotes(keeplistcols) + "\")");
			}
		}

		if (userFormat != null && userFormat.length() > 0) {
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setUserFormatFileName(\"" + escapeQuotes(userFormat) + "\")");
		}

		if (setupOutput) {
			if (outputSchemaName != null && outputSchemaName.length() > 0) {
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setOutputSchemaName(\"" + escapeQuotes(outputSchemaName) + "\")");
			}

			if (outputTableName != null && outputTableName.length() > 0) {
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setOutputTable(\"" + escapeQuotes(outputTableName) + "\")");
			}

			if (outputTableOptions != null && outputTableOptions.length() > 0) {
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setOutputTableOptions(\"" + escapeQuotes(outputTableOptions) + "\")");
			}

			if (renamedColumns != null && renamedColumns.length() > 0) {
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setRenamedColumns(\"" + escapeNewLine(renamedColumns) + "\")");
			}

			writeScalaCode(writer, "taskCtxt" + strPhase + ".setOverwrite(true)");
			// In phase 2 the input metadata is taken at run time from phase 1's output metadata,
			// which chains the two passes together.
			if (phase == 2) {
				writeScalaCode(writer, "taskCtxt2.setInputMetadataInfo(taskCtxt1.getOutputMetadataInfo)");
			}
		}
	}

	/**
	 * Emits a call that builds the query at run time from the schema, the table, the optional
	 * thread partition-by and local order-by columns, and optional template metadata. Absent parts
	 * are passed as a literal null; for example, without by columns the line is val sql =
	 * sasCtxt1.generateSQLStatement("default", "t", null, null, null).
	 */
	private void caTableCreateDatasetFromSQLStatement(OutputStreamWriter writer, boolean includeBy) throws IOException {
		StringBuilder scalaCode = new StringBuilder();
		scalaCode.append("val sql = sasCtxt1.generateSQLStatement(\"");
		scalaCode.append(escapeQuotes(inputSchemaName));
		scalaCode.append("\", \"");
		scalaCode.append(escapeQuotes(inputTableName));
		scalaCode.append("\", ");

		if (includeBy) {
			scalaCode.append("\"");
			scalaCode.append(escapeQuotes(caThreadPartitionByColumns));
			scalaCode.append("\", \"");
			scalaCode.append(escapeQuotes(caThreadLocalOrderByColumns));
			scalaCode.append("\",");
		} else {
			scalaCode.append("null, null,");
		}

		if (templateInputMetadataFileName == null) {
			scalaCode.append(" null)");
		} else {
			scalaCode.append(" \"");
			scalaCode.append(escapeQuotes(templateInputMetadataFileName));
			scalaCode.append("\")");
		}

		writeScalaCode(writer, scalaCode.toString());
		
		// The same engine choice as in generateSQLStatement, applied to the run-time query value
		// sql.
		if (isHiveLLAP) {
			writeScalaCode(writer, "val tableDataset = hive.executeQuery(sql)");
		} else if (useHiveWC) {
			if (isHWCDirectReader) {
				writeScalaCode(writer, "val tableDataset = spark.sql(sql)");
			} else if (isHDPVersion3NonLLAP) {
				writeScalaCode(writer, "val tableDataset = hive.executeQuery(sql)");
			} else {
				writeScalaCode(writer, "val tableDataset = hive.sql(sql)");
			}
		} else {
			writeScalaCode(writer, "val tableDataset = spark.sql(sql)");
		}		
	}

	/**
	 * Runs the phase 2 function over each partition of the given pair RDD, wraps the result as a
	 * dataset and writes it through phase 2's contexts. It then releases the pair RDD and the
	 * intermediate result.
	 */
	private void caTableCreateFilePairToDatasetFunctionAndApply(OutputStreamWriter writer, String rddName) throws IOException {
		writeScalaCode(writer, "val func2 = sasCtxt2.createFilePairToDatasetFunction");
		writeScalaCode(writer, "val result = " + rddName + ".mapPartitions(func2)");
		writeScalaCode(writer, "val resultds = sasCtxt2.createDataset(result)");
		caTablePersistResultAndFinish(writer, /* Phase= */2);
		writeScalaCode(writer, rddName + ".unpersist");
		writeScalaCode(writer, "result.unpersist");
	}

	/**
	 * includeBy passes the data local order-by columns to the pair function. With sort false the
	 * pairs are coalesced into one partition. With sort true they are sorted ascending by key into
	 * one partition named sortedByKeyRDD.
	 */
	private void caTableCreateDatasetToPairFunctionAndApply(OutputStreamWriter writer, boolean includeBy, boolean sort) throws IOException {    
		StringBuilder scalaCode = new StringBuilder();
		scalaCode.append("val func1 = sasCtxt1.createDatasetToPairFunction(tableDataset");
		if (includeBy) {
			scalaCode.append(", \"");
			scalaCode.append(escapeQuotes(caDataLocalOrderByColumns));
			scalaCode.append("\"");
		}
		scalaCode.append(")");     

		writeScalaCode(writer, scalaCode.toString());

		scalaCode.setLength(0);
		scalaCode.append("val pairRDDFromEP = tableDataset.javaRDD.mapPartitionsToPair(func1)");
		if (!sort) {
			scalaCode.append(".coalesce(1)");
		}
		writeScalaCode(writer, scalaCode.toString());

		if (sort) {
			writeScalaCode(writer, "val sortedByKeyRDD = pairRDDFromEP.sortByKey(true, 1)");
		}
	}

	/**
	 * Writes resultds through the contexts of the given phase, for example sasCtxt2 and taskCtxt2
	 * for phase 2, then releases tableDataset and resultds.
	 */
	private void caTablePersistResultAndFinish(OutputStreamWriter writer, int Phase) throws IOException {
		sqlCommonGenerateScalaOutputToTable(writer, "sasCtxt" + Phase, "taskCtxt" + Phase, "resultds");
		writeScalaCode(writer, "tableDataset.unpersist");
		writeScalaCode(writer, "resultds.unpersist");
	}

	/**
	 * Copies the job settings so that the shared jobConf stays unchanged. It overrides the DS2
	 * file when non-empty and the keep columns when non-null, and it removes the renamed-columns
	 * setting unless renames are to be applied. Returns the name of the serialized copy.
	 */
	private String caFileSerializeJobConfiguration(String confDS2File, String keepListCols, boolean isApplyRenames) throws IOException {
		JobConf caJobConf = new JobConf(this.jobConf);
		if (confDS2File != null && confDS2File.length() > 0) {
			caJobConf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), confDS2File);
		}

		if (keepListCols != null) {
			caJobConf.set(InputParms.SAS_EP_DS2_KEEP_COLUMNS.getConfigParm(), keepListCols);
		}

		if ((renamedColumns != null) && !isApplyRenames) {
			caJobConf.unset(CodeAcceleratorParms.HCAT_RENAMED_COLUMNS.getConfigParm());
		}

		return UtilityFunctions.serializeJobConf(caJobConf);
	}

	/**
	 * Emits the first file-based pass from jobConfFileName, which callers set beforehand. In
	 * order, the flags add output folder deletion, thread order-by columns on the pairs,
	 * repartition with in-partition sort, the pair-to-pair function and an ascending
	 * single-partition key sort. mapValName names the RDD that func1 runs on.
	 */
	private void caFileGenerateScalaCodeForPhase1(OutputStreamWriter writer, boolean includeDelete, boolean pairHasThreadOrderBy, boolean addRepartitionAndSortWithinPartitions, boolean addFunc1, String mapValName, boolean func1OrderBy, boolean addSortedByKey) throws IOException {
		if (!isSessionBased) {
			StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
			writeScalaCode(writer, sourceCode.toString());
		}
		writeScalaCode(writer, "val spark = SparkSessionManager.getSparkSession");
		writeScalaCode(writer, "val sasCtxt1 = SASContextBuilder.createSASContext(spark, \"" + jobConfFileName + "\")");
		writeScalaCode(writer, "val taskCtxt1 = sasCtxt1.getTaskContext");
		if (includeDelete) {
			writeScalaCode(writer, "deleteOutputFolder(taskCtxt1)");
		}

		if (pairHasThreadOrderBy) {
			writeScalaCode(writer, "val pairedRDD = createJavaPairRDDFromFile(sasCtxt1,\"" + escapeQuotes(caThreadLocalOrderByColumns) + "\")");
		} else {
			writeScalaCode(writer, "val pairedRDD = createJavaPairRDDFromFile(sasCtxt1)");
		}

		if (addRepartitionAndSortWithinPartitions) {
			writeScalaCode(writer, "val sortedPartition = repartitionAndSortWithinPartitions(pairedRDD)");
		}

		if (addFunc1) {
			StringBuilder scalaCode = new StringBuilder();
			scalaCode.append("val func1 = sasCtxt1.createFilePairToPairFunction");
			if (func1OrderBy) {
				scalaCode.append("(\"").append(escapeQuotes(caDataLocalOrderByColumns)).append("\")");
			}
			writeScalaCode(writer, scalaCode.toString());

			scalaCode.setLength(0);
			scalaCode.append("val pairRDDFromEP = ");
			scalaCode.append(mapValName);
			scalaCode.append(".mapPartitionsToPair(func1)");
			// Without order-by columns the pairs are coalesced into one partition. The callers
			// pair func1OrderBy with addSortedByKey, and sortByKey then produces the single
			// partition instead.
			if (!func1OrderBy) {
				scalaCode.append(".coalesce(1)");
			}
			writeScalaCode(writer, scalaCode.toString());
		}

		if (addSortedByKey) {
			writeScalaCode(writer, "val sortedByKeyRDD = pairRDDFromEP.sortByKey(true, 1)");
		}
	}

	/**
	 * The second file pass reads the second serialized settings and takes phase 1's output
	 * metadata as its input. It uses the record format resolved earlier, clears the output folder
	 * and then writes files from the given RDD.
	 */
	private void caFileGenerateScalaCodeForPhase2(OutputStreamWriter writer, String jobConfFileName2, String rddName) throws IOException {
		writeScalaCode(writer, "val sasCtxt2 = SASContextBuilder.createSASContext(spark, \"" + jobConfFileName2 + "\")");
		writeScalaCode(writer, "val taskCtxt2 = sasCtxt2.getTaskContext");
		writeScalaCode(writer, "taskCtxt2.setInputMetadataInfo(taskCtxt1.getOutputMetadataInfo)");
		
		/*
		 * outputRecordFormat was set in resolveSparkApplicationIOMethod()
		 */
		writeScalaCode(writer, "taskCtxt2.setOutputRecordFormat(\"" + escapeLiteral(jobConfigHelper.getOutputRecordFormat()) + "\")");
		writeScalaCode(writer, "deleteOutputFolder(taskCtxt2)");
		caFileCreateFilePairToFileFunctionAndFinish(writer, rddName, /* Phase= */2);
	}

	/**
	 * Emits func1 or func2 for the phase and runs it over every partition. It then writes the
	 * output metadata for that phase's task context and releases the RDD.
	 */
	private void caFileCreateFilePairToFileFunctionAndFinish(OutputStreamWriter writer, String rddName, int Phase) throws IOException {
		writeScalaCode(writer, "val func" + Phase + " = sasCtxt" + Phase + ".createFilePairToFileFunction");
		writeScalaCode(writer, rddName + ".foreachPartition(func" + Phase + ")");
		writeScalaCode(writer, "writeOutputMetaData(taskCtxt" + Phase + ")");
		writeScalaCode(writer, rddName + ".unpersist");
	}

	/**
	 * The hive value is emitted only with LLAP or the connector, and only when a table or dataset
	 * flag is set, so a file-only job never obtains the warehouse session.
	 */
	private void commonGetSparkHiveSessionObject(OutputStreamWriter writer) throws IOException {
		writeScalaCode(writer, "val spark = SparkSessionManager.getSparkSession");
		
		if ((isHiveLLAP || useHiveWC) && (isTableIn || isTableOut || isDatasetIn || isDatasetOut)) {
			writeScalaCode(writer, "val hive = SparkSessionManager.getHiveWarehouseSession");
		}
	}

	/**
	 * Gets a copy of the input string but with double quote and backslashes
	 * characters escaped.
	 * 
	 * @param inputStr
	 *            String to make a copy of.
	 * 
	 * @return String escaped.
	 */
	private String escapeQuotes(String inputStr) {
		// A backslash is inserted before each quote or backslash, and the index then skips past
		// the pair. For example, the characters a, quote, b, backslash, c become a, backslash,
		// quote, b, backslash, backslash, c. A null input makes the StringBuilder constructor
		// throw NullPointerException.
		StringBuilder sb = new StringBuilder(inputStr);
		for (int curChar = 0; curChar < sb.length(); curChar++) {
			if (sb.charAt(curChar) == '"' || sb.charAt(curChar) == '\\') {
				sb.insert(curChar, '\\');
				curChar++; /* Skip the extra escape character. */
			}
		}
		return sb.toString();
	}

	/**
	 * Gets a copy of the input string with double quote and backslash
	 * characters escaped, or null if the input string is null.
	 * 
	 * @param value String to make a copy of.
	 * 
	 * @return String escaped, or null.
	 */
	private String escapeLiteral(String value) {
		return value == null ? null : escapeQuotes(value);
	}

	/**
	 * Gets the name as a back-quoted Scala identifier.
	 * 
	 * @param name Name of the Scala value.
	 * 
	 * @return Back-quoted identifier.
	 * 
	 * @throws IOException if the name cannot be written as a back-quoted identifier.
	 */
	private String scalaIdentifier(String name) throws IOException {
		// A back quote cannot appear inside a back-quoted Scala name, and a line break would split
		// the generated line, so names containing either are rejected. For example, df_sales
		// becomes `df_sales`.
		if (name.indexOf('`') >= 0 || name.indexOf('\n') >= 0 || name.indexOf('\r') >= 0) {
			throw new IOException("Name [" + name + "] cannot be used as a Scala identifier.");
		}
		return "`" + name + "`";
	}
	
	/**
	 * Parses the columns from the keepColumns argument. Names should be surrounded by either a " or a `.
	 * Each quoted name, including its quotes, is written as a keep list column.
	 * 
	 * @param writer to write output to.
	 * @param taskCtxt task context to use.
	 * @param keepColumns string list to parse columns from.
	 * 
	 * @throws IOException thrown when an error occurs writing to writer.
	 */
	private void setStrippedKeepListColumns(OutputStreamWriter writer, String taskCtxt, String keepColumns) throws IOException {
		// Either kind of quote can close a name that the other kind opened. For example, the text
		// "a", `b` yields two addKeepListColumn lines, for "a" and for `b`. Text outside the
		// quotes is skipped.
		int begin, end = 0;
		for (int beginPos = 0; beginPos < keepColumns.length(); beginPos++) {
			if (keepColumns.charAt(beginPos) != '\"' && keepColumns.charAt(beginPos) != '`') {
				continue;
			}
			begin = beginPos;

			/*
			 * Search for a closing quote.
			 */
			for (int endPos = begin + 1; endPos < keepColumns.length(); endPos++) {
				if (keepColumns.charAt(endPos) == '\"' || keepColumns.charAt(endPos) == '`') {
					end = endPos + 1;
					// Moving beginPos to the closing quote lets the outer loop resume just after
					// it, so a closing quote is never read as a new opening quote.
					beginPos = endPos;
					break;
				}
			}

			String strippedColumn = keepColumns.substring(begin, end);
			writeScalaCode(writer, taskCtxt + ".addKeepListColumn(\"" + escapeQuotes(strippedColumn) + "\")");
		}
	}

	/**
	 * String with new line and carriage return characters is output with an escape character prepend to those characters. Also, backslash and double quote.
	 * 
	 * @param value Original string to prepend escape characters to.
	 * 
	 * @return String with escape characters prepended to new line and carriage return, etc.
	 */
	private String escapeNewLine(String value) {
		StringBuilder buffer = new StringBuilder(value);
		// For example, a, line feed, b becomes a, backslash, n, b, and a carriage return becomes
		// backslash r. Quotes and backslashes get a backslash before them, as in escapeQuotes.
		for (int curChar = 0; curChar < buffer.length(); curChar++) {
			if (buffer.charAt(curChar) == '\n') {
				// Inserts a backslash before the line feed, then overwrites the line feed itself
				// with 'n'. The increment here and the loop increment step past both characters so
				// neither is scanned again.
				buffer.insert(curChar, '\\');
				curChar++; /* Skip the extra escape character. */
				buffer.setCharAt(curChar, 'n');
			} else if (buffer.charAt(curChar) == '\r') {
				buffer.insert(curChar, '\\');
				curChar++; /* Skip the extra escape character. */
				buffer.setCharAt(curChar, 'r');
			} else if (buffer.charAt(curChar) == '\\' || buffer.charAt(curChar) == '"') {
				buffer.insert(curChar, '\\');
				curChar++; /* Skip the extra escape character. */
			}
		}
		return buffer.toString();
	}

	/**
	 * Without LLAP or the connector, unpartitioned output has its table created by the context and
	 * is then written with insertInto `schema`.`table`. If the table options name partition
	 * columns, the write switches to overwrite-mode saveAsTable with partitionBy and an optional
	 * format. With LLAP or the connector, the result is appended through the connector. In every
	 * case schema and table are read from the task context at run time.
	 */
	private void sqlCommonGenerateScalaOutputToTable(OutputStreamWriter writer, String sasCtxt, String taskCtxt, String resultDSName) throws IOException {
		if (!isHiveLLAP && !useHiveWC) {
			List<String> partitionedColumnsList = null;
			
			if (outputTableOptions != null && outputTableOptions.length() > 0) {
				partitionedColumnsList = MetadataHelper.getPartitionedColumnsFromOutputTableOptions(outputTableOptions);
			}
			
			if (partitionedColumnsList == null) {
				writeScalaCode(writer, sasCtxt + ".createOutputTable");
				writeScalaCode(writer, resultDSName + ".write.insertInto(\"`\" + " + taskCtxt + ".getOutputSchemaName + \"`.`\" + " + taskCtxt + ".getOutputTable + \"`\")");
			} else {
				String format = MetadataHelper.getPartitionedTableOutputFileFormat(outputTableOptions);
				String partitionByColumns = MetadataHelper.getPartitionColumnsAsStringSeparatedByComma(partitionedColumnsList);
	
				writeScalaCode(writer, "val writer = " + resultDSName + ".write.mode(SaveMode.Overwrite)");
				if (format != null) {
					writeScalaCode(writer, "writer.format(\"" + escapeQuotes(format) + "\")");
				}
				writeScalaCode(writer, "writer.partitionBy(" + partitionByColumns + ")");
				writeScalaCode(writer, "writer.saveAsTable(\"`\" + " + taskCtxt + ".getOutputSchemaName + \"`.`\" + " + taskCtxt + ".getOutputTable + \"`\")");
			}
		} else {
			/*
			 * Using the Hive Warehouse Connector to append results into table.
			 */
			MetadataHelper.getHWCTableOutputFileFormat(outputTableOptions);
			writeScalaCode(writer, sasCtxt + ".createOutputTable");
			
			writeScalaCode(writer, resultDSName + ".write.format(HiveWarehouseSession.HIVE_WAREHOUSE_CONNECTOR).mode(SaveMode.Append).option(\"database\", " + taskCtxt + ".getOutputSchemaName).option(\"table\", " + taskCtxt + ".getOutputSchemaName + \".\" + " + taskCtxt + ".getOutputTable).save");
		}
	}

	/**
	 * Does nothing when there are no table options. Otherwise it calls the same MetadataHelper
	 * format lookups as sqlCommonGenerateScalaOutputToTable for the write path in use, without
	 * keeping their results.
	 */
	private void validateGridOutputFileFormat() throws IOException {
		if ( outputTableOptions == null || outputTableOptions.length() == 0) {
			return;
		}
		
		if (!isHiveLLAP && !useHiveWC) {
			List<String> partitionedColumnsList = MetadataHelper.getPartitionedColumnsFromOutputTableOptions(outputTableOptions);
			
			if (partitionedColumnsList != null) {
				MetadataHelper.getPartitionedTableOutputFileFormat(outputTableOptions);
			}
		} else {
			MetadataHelper.getHWCTableOutputFileFormat(outputTableOptions);
		}
	}
}
