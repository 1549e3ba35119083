/*
 * Turns a job configuration into a Scala driver program for Spark and runs it, either as a request
 * to a running session or as a new application. `submit` picks the path. `prepareForExecution`
 * then resolves names, adjusts the job configuration and sets the input and output flags, and
 * finally writes the generated source line by line through `writeScalaCode`. The session path
 * writes that source to memory, runs it at once and stores the result. The application path writes
 * it to a temporary stub file and starts it through spark-submit or a YARN client launcher.
 * `waitForCompletion` must follow `submit`: it takes the outcome from the stored result or the
 * launcher, deletes temporary files and records the final state in the job summary.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;
import com.ralnoro.spark.ep.Launcher;
import com.ralnoro.spark.ep.Launcher2Yarn;
import com.ralnoro.spark.ep.MainDriver;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.channels.file.HadoopFileInputFormat;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

public class SparkDispatcher extends MapRedDispatcher
{
	private static Logger logger = Logger.getLogger(SparkDispatcher.class);
	/**
	 * Launch-mode values. The configured mode is trimmed and lowercased before it is compared, so
	 * "SparkSubmit " selects spark-submit. Any other value, or no value, selects the YARN client
	 * launcher.
	 */
	private static String SAS_EP_SPARK_LAUNCH_MODE_SPARKSUBMIT = "sparksubmit";
	private static String SAS_EP_SPARK_LAUNCH_MODE_YARNCLIENT = "yarnclient";
	/**
	 * Created in the constructor and handed out by getJobSummary. The submit paths set it to state
	 * 1/"RUNNING", and the final state is 2/"SUCCEEDED" or 3/"FAILED"; these numbers always appear
	 * in these pairs here.
	 */
	private JobSummary jobSummary;
	/**
	 * Path of a serialized copy of jobConf. It is set only when file input or output was resolved,
	 * or by the file variants of the code accelerator cases. While it is null, generateTaskContext
	 * emits no setJobConfFileName or setFileOutputMethod call.
	 */
	private String jobConfFileName;
	/**
	 * At most one of the two launchers is created per non-session submission. waitForCompletion
	 * checks launcher2Yarn first and falls back to launcher2SparkSubmit.
	 */
	private Launcher launcher2SparkSubmit;
	private Launcher2Yarn launcher2Yarn;
	/**
	 * Input/output channel flags. Only resolveSparkApplicationIOMethod writes them, and only ever
	 * to true. Every code generator below reads them to choose which Scala statements to emit.
	 */
	private boolean isTableIn;
	private boolean isTableOut;
	private boolean isFileIn;
	private boolean isFileOut;
	/**
	 * The session path runs its request to completion inside submit, so its outcome is kept here
	 * for waitForCompletion to return.
	 */
	boolean isSessionLastRequestSuccessful;
	boolean isSessionBased;

	/**
	 * The superclass constructor runs first and populates the inherited job fields (jobConf,
	 * names, flags) that every later step reads. The job summary is created last.
	 */
	SparkDispatcher(Configuration conf, String[] args, String user, String passwd) throws IOException
	{
		super(conf, args, user, passwd);
		setEnvironmentForSparkEP();
		jobSummary = new JobSummary();
	}

	@Override
	JobSummary getJobSummary() 
	{
		return jobSummary;
	}

	/**
	 * The path is chosen once, at submit time, by whether a session is running. The session path
	 * finishes before returning and stores its result. The other path only launches the
	 * application, and its outcome is fetched later in waitForCompletion.
	 */
	@Override
	void submit() throws IOException 
	{
		if ( SessionManager.isSessionRunning() ) 
		{
			isSessionBased = true; 
			isSessionLastRequestSuccessful = processSessionBasedApplicationSubmission();
		}
		else 
		{
			isSessionBased = false; 
			processSparkApplicationSubmission();
		}
	}

	/**
	 * Requires submit to have run first. The result source is taken in this order: the stored
	 * session result, then the YARN launcher, then the spark-submit launcher, matching whichever
	 * launcher submit created.
	 */
	@Override
	boolean waitForCompletion() throws IOException
	{
		boolean isSuccess = false;
		try
		{
			if ( isSessionBased ) 
				isSuccess = isSessionLastRequestSuccessful;
			else if (launcher2Yarn != null)
				isSuccess = launcher2Yarn.waitForCompletion();
			else	
				isSuccess = launcher2SparkSubmit.waitForCompletion();
		}
		finally
		{
			// Temporary files are removed even if waiting threw. A deletion failure is logged and
			// rethrown, and that exception then replaces any exception from the wait itself.
			try
			{
				UtilityFunctions.deleteTemporaryFiles(jobConf);
			}
			catch (IOException ioe)
			{
				logger.error("Exception occurred while deleting temporary files.", ioe);
				throw ioe;
			}
		}

		// The final state is written here for both paths. In session mode this repeats the state
		// that processSessionBasedApplicationSubmission already stored.
		if (isSuccess) 
		{
			this.jobSummary.setJobState(2);
			this.jobSummary.setJobStatus("SUCCEEDED");
		} 
		else 
		{
			this.jobSummary.setJobState(3);
			this.jobSummary.setJobStatus("FAILED");
		} 

		return isSuccess;
	}	

	/**
	 * Generates the driver into a stub file, launches it and marks the job as running. The stub is
	 * deleted in the finally block right after launch returns, so the chosen launcher must have
	 * read the file during its submit call.
	 */
	void processSparkApplicationSubmission() throws IOException 
	{
		// Generate a unique name for the stub Scala code file. Place it in the Java temp directory
		String stubScalaCodeFileName = OSInformation.getJavaTempDir() + OSInformation.getFileSeparator() + "stub_"
				+UUID.randomUUID().toString()+".scala";
		// The random UUID in the name keeps concurrent submissions from overwriting each other's
		// stub in the shared temp directory.
		File scalaFile = new File(stubScalaCodeFileName);
		FileWriter writer = new FileWriter(scalaFile);
		try 
		{
			// The writer is flushed and closed by generateSpecificDriverCode, which is the last
			// step of prepareForExecution. The stub file is therefore complete before either
			// launcher sees it.
			prepareForExecution(writer);
			
			String appName = getApplicationName(); 
			jobSummary.setJobName(appName);  
			
			logger.info("SAS Spark EP Dispatcher submit application: " + appName + ".");

			// Select the launch mode (defaults to yarn client)
			String launchMode = jobConf.get(InputParms.SAS_EP_SPARK_LAUNCH_MODE.getConfigParm(), 
			                             SAS_EP_SPARK_LAUNCH_MODE_YARNCLIENT).trim().toLowerCase();
			if (launchMode.equals(SAS_EP_SPARK_LAUNCH_MODE_SPARKSUBMIT)) 
				launch2SparkSubmit(appName, stubScalaCodeFileName);
			else
				launch2YarnClient(appName, stubScalaCodeFileName);

			// trackingURL is the inherited field the launcher's submit result was stored in at the
			// launch step.
			this.jobSummary.setJobStatus("RUNNING");
			this.jobSummary.setJobState(1);
			this.jobSummary.setTrackingURL(this.trackingURL);
		}
		catch (IOException ioe)
		{
			// When submission fails, the temporary files are removed here before the exception
			// propagates, so they are not left behind.
			UtilityFunctions.deleteTemporaryFiles(jobConf);
			throw ioe;
		}
		finally
		{
			// Runs on both success and failure, so no stub file outlives the submission.
			if (scalaFile.exists())
				scalaFile.delete();
		}
	}

	/**
	 * Session mode: the same driver source is built in memory instead of in a file and run
	 * synchronously through the session. The returned flag becomes the job result, and the
	 * tracking URL is read from the session after execution. Temporary files are deleted in the
	 * finally block whatever the outcome.
	 */
	boolean processSessionBasedApplicationSubmission() throws IOException 
	{
		boolean isSuccess = false;
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		// The writer encodes with the platform default charset. generateSpecificDriverCode flushes
		// and closes it, so scalaCodeOS holds the full source by the time toByteArray is called
		// below.
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS);
		try 
		{
			prepareForExecution(writer);

			this.jobSummary.setJobStatus("RUNNING");
			this.jobSummary.setJobState(1);

			// Submit the driver execution request
			Session session = SessionManager.getSession(_PROPERTIES, customJar); 
			ExecutionRequest request = new ExecutionRequest();
			request.setSourceCode(scalaCodeOS.toByteArray());
			// Blocks until the request finishes. The request object is then read for its message,
			// id, status and elapsed time in the log lines below.
			isSuccess = session.execute(request);
			trackingURL = session.getTrackingURL();
			this.jobSummary.setTrackingURL(this.trackingURL);
			logger.info(request.getMessage());
			logger.info("Execution request ["+request.getRequestId()+"] "+
					"State: "+request.getStatusString()+
					". Execution time: "+request.getElapsedTime()+" ms.");
			
			if (isSuccess) 
			{
				this.jobSummary.setJobState(2);
				this.jobSummary.setJobStatus("SUCCEEDED");
			} 
			else 
			{
				this.jobSummary.setJobState(3);
				this.jobSummary.setJobStatus("FAILED");
			} 
		}
		finally
		{
			UtilityFunctions.deleteTemporaryFiles(jobConf);
		}

		return isSuccess;
	}

	/**
	 * The order of these steps matters. Schema defaults must exist before the metastore lookup in
	 * prepareJobConfigurationForSubmission. That step decides inputTableName and the metadata file
	 * names, which resolveSparkApplicationIOMethod turns into the channel flags, and the flags in
	 * turn select the generator.
	 */
	private void prepareForExecution(OutputStreamWriter writer) throws IOException
	{
		jobConfigHelper.setWriteOutputMetadata(false);

		// Resolve the Hive Schema names
		resolveSchemaNames(jobConf);

		// Resolve some table relate name (beware their being modified)
		resolveTableRelatedNames();

		// Prepare the job configurarion for submission
		prepareJobConfigurationForSubmission();

		// Figure out what type of input/output Spark EP is responsible for
		resolveSparkApplicationIOMethod();

		// Case statement that is specific to each combination of Spark EP input/output
		generateSpecificDriverCode(writer);
	}

	/**
	 * Configures a YARN client launcher with MainDriver as driver class, plus the application
	 * name, custom properties, custom jar and stub file path. Its submit result is stored in the
	 * inherited trackingURL, which processSparkApplicationSubmission copies into the job summary.
	 */
	private void launch2YarnClient(String appName, String stubScalaCodeFileName) throws IOException
	{
		launcher2Yarn = new Launcher2Yarn(jobConf);
		launcher2Yarn.setDriverClassName(MainDriver.class.getName());
		launcher2Yarn.setApplicationName(appName);
		launcher2Yarn.setCustomProperties(_PROPERTIES);
		launcher2Yarn.setCustomJar(customJar);
		launcher2Yarn.setStubScalaCodeFileName(stubScalaCodeFileName);
		trackingURL = launcher2Yarn.submit();
	}

	/**
	 * Same setup as the YARN client path, with setApplicationListener(false) as the only extra
	 * setting; the tracking URL is captured the same way.
	 */
	private void launch2SparkSubmit(String appName, String stubScalaCodeFileName) throws IOException
	{	
		launcher2SparkSubmit = new Launcher(jobConf);
		launcher2SparkSubmit.setDriverClassName(MainDriver.class.getName());
		launcher2SparkSubmit.setApplicationName(appName);
		launcher2SparkSubmit.setCustomProperties(_PROPERTIES);
		launcher2SparkSubmit.setCustomJar(customJar);
		launcher2SparkSubmit.setStubScalaCodeFileName(stubScalaCodeFileName);
		launcher2SparkSubmit.setApplicationListener(false);
		trackingURL = launcher2SparkSubmit.submit();
	}

	/**
	 * Prepare the job configuration for the application submission.
	 * Perform the necessary actions in accordance with the parameters defined
	 */
	private void prepareJobConfigurationForSubmission() throws IOException
	{
		// At least one input source is required. Note that a SELECT column list alone passes this
		// check, even without a table or metadata file.
		if (inputTableName == null && 
				inputHDMDObject == null && 
				sparkSelectColumnList == null &&
				sparkSQLStmt == null) 
		{
			throw new IOException("Either an input table or input HDMD file must be specified.");
		}
		
		String userInputFormat = null;
		boolean skipHDMDGeneration = false;
		
		// userInputFormat is known only when an HDMD object was supplied. Otherwise it stays null
		// and both input-format special cases below are skipped.
		if (inputHDMDObject != null) 
		{
			logger.info("HDMD Input File type    : " + inputHDMDObject.getFileType().getName());
			logger.info("HDMD User input format  : " + inputHDMDObject.getUserInputFormat());
			userInputFormat = inputHDMDObject.getUserInputFormat();
		} 
		
		// For a CUSTOM file with this exact input format class, input becomes file-based. The HDMD
		// is rewritten to a metadata file with NATIVE records, and the table name and SQL are
		// cleared, so resolveSparkApplicationIOMethod later sees only inputMetadataFileName.
		// skipHDMDGeneration prevents a second metadata write from the metastore.
		if (userInputFormat != null && 
		    inputHDMDObject.getFileType() == FileType.CUSTOM && 
		    userInputFormat.equals("x.com.sas.text.docconv.DocConvInputFormat") )
		{
			inputHDMDObject.setRecfm(RecordFormat.NATIVE);
			inputMetadataFileName = UtilityFunctions.writeHdmdToFile(jobConf, inputHDMDObject);
			inputTableName= null;
			sparkSQLStmt = null;
			skipHDMDGeneration = true;
		}

		// Generate a dummy table name if a Spark SQL statement is specified
		if (sparkSQLStmt != null)
			inputTableName = "DUMMY-"+UUID.randomUUID().toString(); 

		// Converts HCat-wrapped file input into table input using the schema and table names
		// stored in the HDMD. For example, an HDMD naming schema S and table T yields
		// inputSchemaName=S and inputTableName=T, and the metastore lookup below is skipped.
		if (userInputFormat != null && userInputFormat.equals(HCatWrapperInputFormat.class.getName())) {
			inputTableName = inputHDMDObject.getTableName();
			inputSchemaName = inputHDMDObject.getSchemaName();
			inputHDMDObject.setRecfm(RecordFormat.NATIVE); // This is required because only NATIVE supported! 
			inputHDMDObject.setUserInputFormat(null); // Reset it, because HCatWrapperInputFormat is not supported
			skipHDMDGeneration = true;
			inputMetadataFileName = UtilityFunctions.writeHdmdToFile(jobConf, inputHDMDObject);
			logger.info("Found user input format set to " + HCatWrapperInputFormat.class.getName() + ". Input method will be converted to table.");
		}

		// Need to get the metadata from Hive Metastore
		if ( inputTableName != null && sparkSQLStmt == null && !skipHDMDGeneration)
		{
			// Retrieve table metadata from Hive metastore DB and write it to a temporary HPUT file
			inputHDMDObject = MetadataHelper.createHdmdFromHiveMetaStore(jobConf,
					inputSchemaName,inputTableName, dbMaxTextInt);

			logger.info("Metadata for table " + inputSchemaName + "." + inputTableName + " was retrieved from Hive Metastore.");

			// When the metadata says to use the reader framework, the job switches back to file
			// input. The table names are cleared in the fields and the configuration, and the
			// table's input directory becomes the input file name.
			if (inputHDMDObject.isUseReaderFramework())
			{
				inputTableName = null;
				inputSchemaName = null;
				jobConfigHelper.unsetInputTableName();
				jobConfigHelper.setInputFileName(inputHDMDObject.getInputDir());
			}

			inputMetadataFileName = UtilityFunctions.writeHdmdToFile(jobConf, inputHDMDObject);
		}

		// Set output file type
		if (this.outputFileTypeShortValue == 0)
		{
			// Check if it is output to an SPD dataset. 
			// If SPDOutputFormat class is specified, set outputFileType to SPD!
			String spdOutputFormatClass = jobConfigHelper.getOutputFormatClass();
			if (spdOutputFormatClass != null && spdOutputFormatClass.equals(SPDOutputFormat.class.getName())) {
				this.outputFileTypeShortValue = 2;
			}
		}

		// If output file type is SPD, default the output table name to the SPD output file name
		if (this.outputFileTypeShortValue == 2 && this.outputTableName == null) {
				this.outputTableName = jobConfigHelper.getSPDOutputFileName();
		}

		logger.info("Job Type                : "+ jobType.getName());
		logger.info("Input table name        : " + inputTableName);
		logger.info("SELECT column list      : " + sparkSelectColumnList);
		logger.info("SELECT options          : " + sparkSelectOptions);
		logger.info("Spark SQL statement     : " + sparkSQLStmt);
		logger.info("Input metadata          : " + inputMetadataFileName);
		logger.info("Template Input metadata : "+ templateInputMetadataFileName);
		logger.info("Output table name       : "+outputTableName);
		logger.info("Output table options    : " +outputTableOptions);
		logger.info("Output metadata         : "+outputMetadataFileName);
		logger.info("Output folder           : "+outputFolder);
		logger.info("Output file type        : " + this.outputFileTypeShortValue);
		
		// Special handling for SPD Output
		if (this.outputFileTypeShortValue == 2 && this.outputTableName != null)
		{
			// Default SPDE output format type is used
			// Positions SPD metadata and data files to appropriate locations
			setSPDOutputProperties(this.outputTableName);	
			// Set output committer and output format class
			jobConfigHelper.setOutputCommitterClass(FileOutputCommitter.class);
			jobConfigHelper.setOutputFormatClass(SPDOutputFormat.class);
			logger.info("SPD output file name    : "+ jobConfigHelper.getSPDOutputFileName());
			logger.info("SPD output metadata     : "+ jobConfigHelper.getSPDOutputMetadataFileName());

			// Set NATIVE bytesPerCharacter
			outputTableName = null;
			this.bytesPerCharacter = "1";
			jobConfigHelper.setBytesPerCharacter(1);
		} 
		else if (this.outputFileTypeShortValue == 10 && this.outputTableName != null)
		{
			// Default SPDE output format type is used
			// Positions SPD metadata and data files to appropriate locations
			setSPDOutputProperties(this.outputTableName);	
			// Set output committer and output format class
			jobConfigHelper.setOutputCommitterClass(FileOutputCommitter.class);
			jobConfigHelper.setOutputFormatClass(SPDOutputFormat.class);
			logger.info("VERSA output file name  : "+ jobConfigHelper.getSPDOutputFileName());
			logger.info("VERSA output metadata   : "+ jobConfigHelper.getSPDOutputMetadataFileName());

			// Set NATIVE bytesPerCharacter
			outputTableName = null;
			this.bytesPerCharacter = "1";
			jobConfigHelper.setBytesPerCharacter(1);
		}
	}

	private void resolveSparkApplicationIOMethod() throws IOException
	{
		// Resolve the execution mode for the job based on the information we have about
		// the submission parameters - regardless of the way the submission was initiated
		// This method essentially sets member data isTableIn, isTableOut, isFileIn and isFileOut
		// and performs additional adjustments to the job configuration based on input and output
		// channel types. It ends this process by verifying that all requirements defining a channel
		// type are met.

		// Grid input: the input is either a table or a file
		if (jobType == JobType.CASINPUT ||
		    jobType == JobType.HPAINPUT)
		{
			jobConfigHelper.setGridMode(jobType.getName());
			if (inputTableName != null)
				isTableIn = true;
			else
				isFileIn = true;
			// For GRID input mode the output folder, output metadata file name
			// and output table are ignored
			outputFolder = null;
			outputMetadataFileName = null;
			outputTableName = null;
			jobConfigHelper.unsetOutputTableName();
			jobConfigHelper.unsetOutputFolderName();
			jobConfigHelper.unsetOutputMetadataFileName();
		}
		else
		{
			// Grid output: the output is either a table or a file
			if (jobType == JobType.CASOUTPUT ||
			    jobType == JobType.HPAOUTPUT)
			{
				jobConfigHelper.setGridMode(jobType.getName());
				// Check for output table or file and mark accordingly
				if (outputTableName != null)
					isTableOut = true;
				else
					isFileOut = true;
			}
			else
			{
				// There must be an input and an output, each either a table or a file
				if (inputTableName != null &&
				    outputTableName != null)
				{
					isTableIn = true;
					isTableOut = true;
				}
				else if (inputTableName != null &&
				         outputMetadataFileName != null)
				{
					isTableIn = true;
					isFileOut = true;
				}
				else if (inputMetadataFileName != null &&
				         outputTableName != null)
				{
					isFileIn = true;
					isTableOut = true;
				}
				else if (inputMetadataFileName != null &&
				         outputMetadataFileName != null)
				{
					isFileIn = true;
					isFileOut = true;
				}
				else
				{
					throw new IOException("Invalid combination of input table, input file, output table and output file.");
				}
				// Exactly one of isTableOut and isFileOut is true in this branch, so exactly one
				// reset block runs. Table output always uses the NATIVE record format.
				if (isTableOut) 
				{
					// If we have a table outpout then output to file must be reset
					outputFolder = null;
					outputMetadataFileName = null;
					jobConfigHelper.unsetOutputFolderName();
					jobConfigHelper.unsetOutputMetadataFileName();
					outputRecordFormat = "NATIVE";
				}
				if (isFileOut)
				{
					// If we have a file output then output to table must be reset
					outputTableName = null;
					jobConfigHelper.unsetOutputTableName();
					outputRecordFormat = jobConfigHelper.getOutputRecordFormat();
				}
				jobConfigHelper.setOutputRecordFormat(outputRecordFormat);
			}	
		}
		// Applies to every job type. Grid output to a file also needs a folder, while grid input
		// never sets isFileOut and never fails here.
		if (isFileOut && outputFolder == null) 
			throw new IOException("An output folder name must be specified.");
	}

	/**
	 * Writes the whole driver body. The writer is flushed and closed in the finally block even
	 * when generation throws, and both submit paths rely on that. Code accelerator jobs bypass the
	 * channel-flag routing and are split by case number instead.
	 */
	private void generateSpecificDriverCode(OutputStreamWriter writer) throws IOException
	{
		// Handle CODEACCELERATOR in a separate path
		try
		{
			if (jobType == JobType.CODEACCELERATOR)
				generateCodeAcceleratorDriverProgram(writer);
			else
			{
				// The input format class must be set before serializeJobConf, so that the
				// serialized copy read by the driver carries it. The resulting path is later
				// emitted into the generated code.
				if (isFileIn || isFileOut)
				{
					jobConf.set(InputParms.SAS_EP_SPARK_HADOOPFILE_INPUTFORMAT.getConfigParm(), 
							HadoopFileInputFormat.class.getName());
					jobConfFileName = UtilityFunctions.serializeJobConf(jobConf);
				}
				// Grid output is checked first because that job type leaves both input flags
				// false.
				if (jobType == JobType.CASOUTPUT || 
				    jobType == JobType.HPAOUTPUT) // handle grid mode
					gridOutputGenerateDriverCode(writer);
				else if (isTableIn)
					sqlGenerateDriverScalaCode(writer);
				else if (isFileIn)
					fileGenerateDriverScalaCode(writer);
				else
					throw new IOException("No input method was specified in the configuration. Input method must be either a table or a file.");			
			}
		}
		finally
		{
			writer.flush();
			writer.close();
		}
	}	

	/**
	 * Grid output either writes to a table through a freshly built context or writes to files. For
	 * files, the path of the serialized configuration is passed instead; it is non-null here
	 * because isFileOut triggered serialization in generateSpecificDriverCode.
	 */
	private void gridOutputGenerateDriverCode(OutputStreamWriter writer) throws IOException
	{
		if (isTableOut)
		{
			generateSASContext(writer);
			// The format check runs after the context statements are written but before the write
			// call. A failure throws and aborts generation, leaving an incomplete source that is
			// never submitted.
			validateGridOutputFileFormat();
			writeScalaCode(writer, "gridOutputToTable(sasContext)");
		}
		else if (isFileOut)
		{
			writeScalaCode(writer, "gridOutputToFile(\""+escapeQuotes(jobConfFileName)+"\")");
		}
		else
			throw new IOException("Grid output mode generate driver: No output method was provided.");
	}

	/**
	 * Both accepted job groups emit the same read call. They differ only in validation: the
	 * accelerators also need an output channel, while grid input does not. jobConfFileName is
	 * non-null here because isFileIn triggered serialization.
	 */
	private void fileGenerateDriverScalaCode(OutputStreamWriter writer) throws IOException
	{
		switch (jobType) 
		{
		case SCORINGACCELERATOR:
		case DATASTEPACCELERATOR:
			if (isFileOut || isTableOut) 
			{
				writeScalaCode(writer, "readHadoopFileUsingStandardFramework(\""+escapeQuotes(jobConfFileName)+"\")");
			} 
			else
			{
				throw new IOException("Could not generate driver scala code due to " +
						"invalid parameters passed in the job configuration. Output method must be " +
						"either a table or a file.");
			}
			break;
		case HPAINPUT:
		case CASINPUT:
			writeScalaCode(writer, "readHadoopFileUsingStandardFramework(\""+escapeQuotes(jobConfFileName)+"\")");
			break;
		default:
			throw new IOException("Could not generate file based driver scala code. "+
					"Invalid job type ["+jobType.name()+"]");
		}			
	}

	/**
	 * Table input path. The steps must run in this order because each one declares Scala values
	 * used by the next: spark and sasContext, then df, then func and, for table output, result.
	 */
	private void sqlGenerateDriverScalaCode(OutputStreamWriter writer) throws IOException
	{
		generateSASContext(writer);
		sqlGenerateSQLStatement(writer);
		sqlGenerateCreateFunction(writer);
		sqlGenerateOutputTable(writer);	
	}

	private void sqlGenerateSQLStatement(OutputStreamWriter writer) throws IOException 
	{
		StringBuffer sqlBuffer = new StringBuffer();

		// For file output, the driver clears the output folder before running the query.
		if (isFileOut)
		{
			writeScalaCode(writer, "deleteOutputFolder(sasContext.getTaskContext)");
		}

		// An explicit SQL statement is used verbatim; otherwise a SELECT is built. For example, no
		// column list, schema "default", table "T" and options "WHERE x>1" give SELECT * FROM
		// `default`.`T` WHERE x>1.
		if (sparkSQLStmt != null)
		{ 
			sqlBuffer.append(sparkSQLStmt);
		}
		else 
		{ 
			sqlBuffer.append("SELECT");
			if (sparkSelectColumnList != null)
				sqlBuffer.append(" "+sparkSelectColumnList);
			else
				sqlBuffer.append(" *");

			sqlBuffer.append(" FROM `" + 
					inputSchemaName + "`"+ 
					".`"+inputTableName+"`");
			if (sparkSelectOptions != null)
				sqlBuffer.append(" " + sparkSelectOptions);
		}

		// Generate the SQL statement as an escaped Scala string literal
		if (isHiveLLAP)
			writeScalaCode(writer, "val df = hive.executeQuery(\"" +
					escapeQuotes(sqlBuffer.toString()) + 
					"\")");
		else			
			writeScalaCode(writer, "val df = spark.sql(\"" + 
					escapeQuotes(sqlBuffer.toString()) + 
					"\")");

		// The task count given to the context equals the DataFrame's partition count.
		writeScalaCode(writer, "sasContext.getTaskContext.setMapTaskCount(df.rdd.getNumPartitions)");
	}

	/**
	 * For accelerators writing files, each partition is written, output metadata is written, and
	 * the serialized configuration file is deleted at the end of the driver. For table output, the
	 * function maps partitions into result, which sqlGenerateOutputTable then writes. Grid input
	 * only writes files per partition and releases df.
	 */
	private void sqlGenerateCreateFunction(OutputStreamWriter writer) throws IOException
	{
		switch (jobType) 
		{
		case SCORINGACCELERATOR:
		case DATASTEPACCELERATOR:
			if (isFileOut) 
			{
				writeScalaCode(writer, "val func = sasContext.createDatasetToFileFunction(df)");
				writeScalaCode(writer, "writeOutputMetaData(sasContext.getTaskContext)");
				writeScalaCode(writer, "df.foreachPartition(func)");
				writeScalaCode(writer, "deleteFile(\""+escapeQuotes(jobConfFileName)+"\")");
			} 
			else 
			{
				// Output is a table
				writeScalaCode(writer, "val func = sasContext.createDatasetToDatasetFunction(df)");
				writeScalaCode(writer, "val result = df.mapPartitions(func, func.getRowEncoder)");
			}
			break;
		case HPAINPUT:
		case CASINPUT:
			writeScalaCode(writer, "val func = sasContext.createDatasetToFileFunction(df)");
			writeScalaCode(writer, "df.foreachPartition(func)");
			writeScalaCode(writer, "df.unpersist");
			break;
		default:
			throw new IOException("Could not generate SQL based driver scala code (Create Function phase). "+
					"Invalid job type ["+jobType.name()+"]");
		}
	}

	private void sqlGenerateOutputTable(OutputStreamWriter writer) throws IOException
	{
		// Only jobs that produced result by mapping partitions reach the table write. Grid input
		// never declares result.
		if (isTableOut && jobType != JobType.CASINPUT && jobType != JobType.HPAINPUT)
		{
			sqlCommonGenerateScalaOutputToTable(writer, "sasContext", "sasContext.getTaskContext", "result");
			writeScalaCode(writer, "result.unpersist");
		}
	}

	/**
	 * Declares the spark (and possibly hive) values first, because the context is built from
	 * spark. The item store file is used when isItemStore is set, otherwise the DS2 file, with the
	 * trailing boolean telling which one was passed.
	 */
	private void generateSASContext(OutputStreamWriter writer) throws IOException
	{
		commonGetSparkHiveSessionObject(writer);
		if (isItemStore) 
		{
			writeScalaCode(writer, "val sasContext = SASContextBuilder.createSASContext(spark, \"" + 
					escapeQuotes(itemStoreFile) + "\", true)");
		} 
		else 
		{
			writeScalaCode(writer, "val sasContext = SASContextBuilder.createSASContext(spark, \"" +
					escapeQuotes(ds2File) + "\", false)");
		}
		generateTaskContext(writer);
	}

	/**
	 * Emits one setter per configured value. Strings are emitted only when non-null and non-empty,
	 * and numbers only when positive, so 0 or a negative value means the setter is left out. The
	 * job type, overwrite flag, record format and client OS values are always emitted.
	 */
	private void generateTaskContext(OutputStreamWriter writer) throws IOException 
	{
		// Base context data. This portion is always needed
		// regardless if we are dealing with file or table
		writeScalaCode(writer, "sasContext.getTaskContext.setJobType("+jobType.getType()+")");

		if (traceLevel > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setTraceLevel("+traceLevel+")");

		if (userFormat != null && userFormat.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setUserFormatFileName(\""+escapeQuotes(userFormat)+"\")");
		
		if (keepListFile != null && keepListFile.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setKeepListFileName(\""+escapeQuotes(keepListFile)+"\")");

		// this is the point where we set up the keeplist columns
		if (keepListColumns != null && keepListColumns.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setKeepListColumns(\"" +
					escapeQuotes(keepListColumns)+"\")");
		
		if (outputFormatClass != null && outputFormatClass.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputFormatClass(\""+escapeQuotes(outputFormatClass)+"\")");

		writeScalaCode(writer, "sasContext.getTaskContext.setOverwrite("+isOverwrite+")");
		if (inputFileName != null && inputFileName.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setInputFileName(\""+escapeQuotes(inputFileName)+"\")");
		
		if (gridParmsFile != null && gridParmsFile.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setGridParmsFileName(\""+escapeQuotes(gridParmsFile)+"\")");
		// Skipped when a SQL statement is used, so the generated dummy table name never reaches
		// the driver.
		if (sparkSQLStmt == null && inputTableName != null && inputTableName.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setInputTable(\"" +
					escapeQuotes(inputTableName)+"\")");
		if (inputMetadataFileName != null && inputMetadataFileName.length() > 0 )
			writeScalaCode(writer, "sasContext.getTaskContext.setInputMetadataFileName(\"" +
					escapeQuotes(inputMetadataFileName)+"\")");
		if (templateInputMetadataFileName != null && templateInputMetadataFileName.length() > 0 )
			writeScalaCode(writer, "sasContext.getTaskContext.setTemplateMetadata(\"" +
					escapeQuotes(templateInputMetadataFileName)+"\")");
		if (templateOutputMetadataFileName != null && templateOutputMetadataFileName.length() > 0 )
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputTemplateMetadata(\"" +
					escapeQuotes(templateOutputMetadataFileName)+"\")");
		
		if (outputTableName != null && outputTableName.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputTable(\"" + 
					escapeQuotes(outputTableName)+"\")");
		
		if (outputTableOptions != null && outputTableOptions.length() > 0) 
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputTableOptions(\"" + 
					escapeQuotes(outputTableOptions)+"\")");
		if (outputFolder != null && outputFolder.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputFileName(\""+escapeQuotes(outputFolder)+"\")");
		if (outputMetadataFileName != null && outputMetadataFileName.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputMetadataFileName(\"" + escapeQuotes(outputMetadataFileName) + "\")");
		if (inputSchemaName != null && inputSchemaName.length() > 0)
		{
			writeScalaCode(writer, "sasContext.getTaskContext.setInputSchemaName(\"" + 
					escapeQuotes(inputSchemaName)+"\")");
		}
		if (outputSchemaName != null && outputSchemaName.length() > 0)
		{
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputSchemaName(\"" + 
					escapeQuotes(outputSchemaName)+"\")");
		}
		if (scratchSchemaName != null && scratchSchemaName.length() > 0)
		{
			writeScalaCode(writer, "sasContext.getTaskContext.setScratchSchemaName(\"" + 
					escapeQuotes(scratchSchemaName)+"\")");
		}
		if (gridWorkerNodesInt > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setGridWorkerNodes("+gridWorkerNodesInt+")");
		if (sasSessionCEIInt > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setSasSessionCEI("+sasSessionCEIInt+")");
		if (outputCEIInt > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputCEI("+outputCEIInt+")");
		if (language != null && language.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setLanguage(\""+escapeQuotes(language)+"\")");

		if (country != null && country.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setCountry(\""+escapeQuotes(country)+"\")");

		if (outputDelimiter != null && outputDelimiter.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputDelimiter(\""+escapeQuotes(outputDelimiter)+"\")");
		
		if (outputFileFormat != null && outputFileFormat.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputFileFormat(\""+escapeQuotes(outputFileFormat)+"\")");

		if (dbMaxTextInt > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setDbMaxText("+dbMaxTextInt+")");

		if (bytesPerCharacterInt > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setBytesPerCharacter("+bytesPerCharacterInt+")");

		// Renamed columns go through escapeNL rather than escapeQuotes so that embedded line
		// breaks become \n or \r escapes inside the Scala string literal.
		if (renamedColumns != null && renamedColumns.length() > 0)
			writeScalaCode(writer, "sasContext.getTaskContext.setRenamedColumns(\""+escapeNL(renamedColumns)+"\")");

		// Figure out what type of file output is required, if any
		if (jobConfFileName != null)
		{
			writeScalaCode(writer, "sasContext.getTaskContext.setJobConfFileName(\"" + 
					escapeQuotes(jobConfFileName)+"\")");
			writeScalaCode(writer, "sasContext.getTaskContext.setFileOutputMethod(true)");
		}
		// Handle GRID mode
		String gridMode = jobConfigHelper.getGridMode();
		if (gridMode != null)
			writeScalaCode(writer, "sasContext.getTaskContext.setGridMode(\"" + escapeQuotes(gridMode)+"\")");

		// This also updates the outputRecordFormat field. Table output forces NATIVE, while any
		// other output takes the configured format and switches off output metadata writing.
		if (this.isTableOut)
			outputRecordFormat = "NATIVE";
		else {
			writeScalaCode(writer, "sasContext.getTaskContext.setWriteOutputMetadata(false)");
			outputRecordFormat = jobConfigHelper.getOutputRecordFormat();
		}
		writeScalaCode(writer, "sasContext.getTaskContext.setOutputRecordFormat(\""+escapeQuotes(outputRecordFormat)+"\")");

		// Client OS information
		writeScalaCode(writer, "sasContext.getTaskContext.setClientOSName(\""+
				escapeQuotes(clientOSName)+"\")");
		writeScalaCode(writer, "sasContext.getTaskContext.setClientOSArchitecture(\""+
				escapeQuotes(clientOSArchitecture)+"\")");
		writeScalaCode(writer, "sasContext.getTaskContext.setClientOSByteOrder("+
				clientOSByteOrder+")");
	}

	private void writeScalaCode(OutputStreamWriter writer, String line) throws IOException
	{
		// Each call emits exactly one line ending in "\n". Generated statements carry no
		// indentation or separators beyond that.
		writer.write(line+"\n");
	}

	/**
	 * An empty or null input schema becomes "default". The output schema copies the
	 * already-defaulted input schema only when it is null, so an empty output schema stays empty.
	 * For example, input "" with output null gives both "default".
	 */
	private void resolveTableRelatedNames() 
	{
		// Input, Output and scratch Hive schema names
		if (inputSchemaName == null || inputSchemaName.length() == 0) inputSchemaName = "default";
		if (outputSchemaName == null) outputSchemaName = inputSchemaName;
		// outputTableName remains null if it was not specified
		if (outputTableOptions == null) outputTableOptions = "";
	}

	/**
	 * Cases 1 to 6 each have a table and a file variant; any other number throws. From the code: 1
	 * is one phase with no ordering; 2 is two phases with pairs coalesced to one partition; 3 is
	 * two phases with pairs sorted by key. Cases 4, 5 and 6 repeat 1, 2 and 3 with the thread
	 * partition/order-by columns applied in phase 1.
	 */
	private void generateCodeAcceleratorDriverProgram(OutputStreamWriter writer) throws IOException
	{
		codeAcceleratorCaseNumber = discoverCodeAcceleratorCaseNumber();
		switch (codeAcceleratorCaseNumber) 
		{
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
			throw new IOException("Code Accelerator job submission failed. There are missing or invalid "+
					"parameters in the configuration.");
		}
	}

	private void dispatchCACase1(OutputStreamWriter writer) throws IOException
	{
		// Single phase: the context includes output settings, the query has no BY columns, and the
		// dataset-to-dataset result is written directly to the output table.
		if (isTableIn) 
		{
			caTableCreateTaskContext(writer, 1, true);
			caTableCreateDatasetFromSQLStatement(writer, false);
			writeScalaCode(writer, "val func1 = sasCtxt1.createDatasetToDatasetFunction(tableDataset)");
			writeScalaCode(writer, "val resultds = tableDataset.mapPartitions(func1, func1.getRowEncoder)");
			// The result is persisted so the write step can reuse it;
			// caTablePersistResultAndFinish unpersists it afterwards.
			writeScalaCode(writer, "resultds.persist(StorageLevel.MEMORY_AND_DISK)");
			caTablePersistResultAndFinish(writer, 1);
		} 
		else if (isFileIn) 
		{
			// The file variant serializes its own configuration copy, carrying the thread DS2 file
			// and keep list, instead of the one from generateSpecificDriverCode. Phase 1 deletes
			// the output folder because it is also the phase that writes the output.
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File,
					caThreadKeepListColumns);
			caFileGenerateScalaCodeForPhase1(writer, true, 
					false, false, false, null, false, false);
			caFileCreateFilePairToFileFunctionAndFinish(writer, "pairedRDD", 1);
		}
		else
			throw new IOException("CA Case 1. No input method was specified in the configuration. "+
					"Input method must be either a table or a file.");
	}

	private void dispatchCACase2(OutputStreamWriter writer) throws IOException
	{
		if (isTableIn) 
		{
			// Phase 1 has no output settings and turns rows into pairs coalesced to one partition.
			// Phase 2 takes its input metadata from phase 1 and writes the table from those pairs.
			caTableCreateTaskContext(writer, 1, false);
			caTableCreateDatasetFromSQLStatement(writer, false);
			caTableCreateDatasetToPairFunctionAndApply(writer, false, false);
			caTableCreateTaskContext(writer, 2, true);
			caTableCreateFilePairToDatasetFunctionAndApply(writer, "pairRDDFromEP");
		}
		else if (isFileIn) 
		{
			// Each phase gets its own serialized configuration carrying its own DS2 file and keep
			// list. jobConfFileName must be assigned first, because phase 1 code generation reads
			// that field.
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File,
					caThreadKeepListColumns);
			String jobConfFileName2 = caFileSerializeJobConfiguration(caDataDS2File,
					caDataKeepListColumns); 
			caFileGenerateScalaCodeForPhase1(writer, false, 
					false, false, true, "pairedRDD", false, false);
			caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "pairRDDFromEP");
		}
		else
			throw new IOException("CA Case 2. No input method was specified in the configuration. "+
					"Input method must be either a table or a file.");
	}

	private void dispatchCACase3(OutputStreamWriter writer) throws IOException
	{
		if (isTableIn) 
		{
			caTableCreateTaskContext(writer, 1, false);
			caTableCreateDatasetFromSQLStatement(writer, false);

			// Hash Partition and sort
			caTableCreateDatasetToPairFunctionAndApply(writer, true, true);
			caTableCreateTaskContext(writer, 2, true);

			caTableCreateFilePairToDatasetFunctionAndApply(writer, "sortedByKeyRDD");
			// The finish step only releases the RDD it was given, here sortedByKeyRDD, so the
			// unsorted pairs are released separately.
			writeScalaCode(writer, "pairRDDFromEP.unpersist");
		}
		else if (isFileIn) 
		{
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File,
					caThreadKeepListColumns);
			String jobConfFileName2 = caFileSerializeJobConfiguration(caDataDS2File,
					caDataKeepListColumns); 
			caFileGenerateScalaCodeForPhase1(writer, false, 
					false, false, true, "pairedRDD", true, true);
			caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "sortedByKeyRDD");
		}
		else
			throw new IOException("CA Case 3. No input method was specified in the configuration. "+
					"Input method must be either a table or a file.");
	}

	private void dispatchCACase4(OutputStreamWriter writer) throws IOException
	{
		if (isTableIn) 
		{
			caTableCreateTaskContext(writer, 1, true);
			// The query includes the thread partition and order-by columns. Unlike case 1, the
			// result is not explicitly persisted before the write.
			caTableCreateDatasetFromSQLStatement(writer, true);
			writeScalaCode(writer, "val func1 = sasCtxt1.createDatasetToDatasetFunction(tableDataset)");
			writeScalaCode(writer, "val resultds = tableDataset.mapPartitions(func1, func1.getRowEncoder)");
			caTablePersistResultAndFinish(writer, 1);
		} 
		else if (isFileIn) 
		{
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File,
					caThreadKeepListColumns);
			// The file pairs are keyed by the thread order-by columns, repartitioned and sorted
			// within partitions, and phase 1 writes the output from sortedPartition.
			caFileGenerateScalaCodeForPhase1(writer, true, 
					true, true, false, null, false, false);
			caFileCreateFilePairToFileFunctionAndFinish(writer, "sortedPartition", 1);
		}
		else
			throw new IOException("Case 4. No input method was specified in the configuration. "+
					"Input method must be either a table or a file.");
	}

	private void dispatchCACase5(OutputStreamWriter writer) throws IOException
	{
		if (isTableIn) 
		{
			caTableCreateTaskContext(writer, 1, false);
			caTableCreateDatasetFromSQLStatement(writer, true);

			caTableCreateDatasetToPairFunctionAndApply(writer, false, false);
			caTableCreateTaskContext(writer, 2, true);

			caTableCreateFilePairToDatasetFunctionAndApply(writer, "pairRDDFromEP");
		} 
		else if (isFileIn) 
		{
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File,
					caThreadKeepListColumns);
			String jobConfFileName2 = caFileSerializeJobConfiguration(caDataDS2File,
					caDataKeepListColumns); 
			// Phase 1 keys, repartitions and sorts the file pairs. It then maps sortedPartition to
			// pairs coalesced to one partition for phase 2.
			caFileGenerateScalaCodeForPhase1(writer, false, 
					true, true, true, "sortedPartition", false, false);
			caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "pairRDDFromEP");
		}
		else
			throw new IOException("Cased 5. No input method was specified in the configuration. "+
					"Input method must be either a table or a file.");
	}

	private void dispatchCACase6(OutputStreamWriter writer) throws IOException
	{
		if (isTableIn) 
		{
			caTableCreateTaskContext(writer, 1, false);
			caTableCreateDatasetFromSQLStatement(writer, true);

			// Hash Partition and sort
			caTableCreateDatasetToPairFunctionAndApply(writer, true, true);
			caTableCreateTaskContext(writer, 2, true);

			caTableCreateFilePairToDatasetFunctionAndApply(writer, "sortedByKeyRDD");
			writeScalaCode(writer, "pairRDDFromEP.unpersist");
		}
		else if (isFileIn) 
		{
			jobConfFileName = caFileSerializeJobConfiguration(caThreadDS2File,
					caThreadKeepListColumns);
			String jobConfFileName2 = caFileSerializeJobConfiguration(caDataDS2File,
					caDataKeepListColumns); 
			// Combines both orderings: the thread order-by with repartition-and-sort in phase 1,
			// then data order-by pairs sorted by key into one partition for phase 2.
			caFileGenerateScalaCodeForPhase1(writer, false, 
					true, true, true, "sortedPartition", true, true);
			caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "sortedByKeyRDD");
		}
		else
			throw new IOException("Case 6. No input method was specified in the configuration. "+
					"Input method must be either a table or a file.");
	}

	/**
	 * Any phase other than 1 is treated as phase 2, using the data DS2 file and keep list. Only
	 * phase 1 emits the spark session values, so they are declared once, before sasCtxt1. With
	 * setupOutput, output settings are added, and phase 2 also inherits phase 1's output metadata
	 * as its input.
	 */
	private void caTableCreateTaskContext(OutputStreamWriter writer, int phase, boolean setupOutput) throws IOException
	{
		String strPhase;
		String ds2file;
		String keeplistcols;
		if (phase == 1) {
			strPhase = "1";
			ds2file = caThreadDS2File;
			keeplistcols = caThreadKeepListColumns;
			commonGetSparkHiveSessionObject(writer);
		} else {
			strPhase = "2";
			ds2file = caDataDS2File;
			keeplistcols = caDataKeepListColumns;
		}
		writeScalaCode(writer, "val sasCtxt"+strPhase+" = SASContextBuilder.createSASContext(spark, \"" + 
				escapeQuotes(ds2file)+"\", false)");
		writeScalaCode(writer, "val taskCtxt"+strPhase+" = sasCtxt"+strPhase+".getTaskContext");
		writeScalaCode(writer, "taskCtxt"+strPhase+".setJobType("+jobType.getType() + ")");
		writeScalaCode(writer, "taskCtxt"+strPhase+".setClientOSName(\""+escapeQuotes(clientOSName)+"\")");
		writeScalaCode(writer, "taskCtxt"+strPhase+".setClientOSArchitecture(\""+
				escapeQuotes(clientOSArchitecture)+"\")");
		writeScalaCode(writer, "taskCtxt"+strPhase+".setClientOSByteOrder("+clientOSByteOrder+")");
		if (sasSessionCEIInt > 0)
			writeScalaCode(writer, "taskCtxt"+strPhase+".setSasSessionCEI("+sasSessionCEIInt+")");
		if (outputCEIInt > 0)
			writeScalaCode(writer, "taskCtxt"+strPhase+".setOutputCEI("+outputCEIInt+")");
		if (traceLevel > 0)
			writeScalaCode(writer, "taskCtxt"+strPhase+".setTraceLevel("+traceLevel+")");
		if (dbMaxTextInt > 0)
			writeScalaCode(writer,"taskCtxt"+strPhase+".setDbMaxText("+dbMaxTextInt +")");
		if (keeplistcols != null)
			writeScalaCode(writer, "taskCtxt"+strPhase+".setKeepListColumns(\"" + 
					escapeQuotes(keeplistcols)+"\")");
		if (userFormat != null && userFormat.length() > 0)
			writeScalaCode(writer, "taskCtxt"+strPhase+".setUserFormatFileName(\""+escapeQuotes(userFormat)+"\")");

		if (setupOutput)
		{
			if (outputSchemaName != null && outputSchemaName.length() > 0)
				writeScalaCode(writer, "taskCtxt"+strPhase+".setOutputSchemaName(\""+ 
						escapeQuotes(outputSchemaName)+"\")");

			if (outputTableName != null && outputTableName.length() > 0)
				writeScalaCode(writer, "taskCtxt"+strPhase+".setOutputTable(\""+
						escapeQuotes(outputTableName)+"\")");
			if (outputTableOptions != null && outputTableOptions.length() > 0)
				writeScalaCode(writer, "taskCtxt"+strPhase+".setOutputTableOptions(\""+ 
						escapeQuotes(outputTableOptions)+"\")");
			if (renamedColumns != null && renamedColumns.length() > 0)
				writeScalaCode(writer, "taskCtxt"+strPhase+".setRenamedColumns(\""+ 
						escapeNL(renamedColumns)+"\")");

			writeScalaCode(writer, "taskCtxt"+strPhase+".setOverwrite(true)");
			
			if (phase == 2)
				writeScalaCode(writer, "taskCtxt2.setInputMetadataInfo(taskCtxt1.getOutputMetadataInfo)");
		} 

	}

	/**
	 * Always calls through sasCtxt1, so the phase 1 context must be emitted first. For example,
	 * schema "default", table "T", includeBy false and no template give: val sql =
	 * sasCtxt1.generateSQLStatement("default", "T", null, null, null).
	 */
	private void caTableCreateDatasetFromSQLStatement(OutputStreamWriter writer, boolean includeBy) throws IOException
	{
		// Generate the SQL statement
		StringBuffer scalaCode = new StringBuffer();
		scalaCode.append("val sql = sasCtxt1.generateSQLStatement(\"");
		scalaCode.append(escapeQuotes(inputSchemaName)+"\", \"");
		scalaCode.append(escapeQuotes(inputTableName)+"\", ");
		if (includeBy)
		{
			scalaCode.append("\""); 
			scalaCode.append(escapeQuotes(caThreadPartitionByColumns)+"\", \"");
			scalaCode.append(escapeQuotes(caThreadLocalOrderByColumns)+"\",");
		} else {
			scalaCode.append("null, null,");
		}
		if (templateInputMetadataFileName == null)
		{
			scalaCode.append(" null)");
		} else {
			scalaCode.append(" \"");
			scalaCode.append(escapeQuotes(templateInputMetadataFileName)+"\")");
		}
		writeScalaCode(writer, scalaCode.toString());

		if ( isHiveLLAP )
			writeScalaCode(writer, "val tableDataset = hive.executeQuery(sql)");
		else
			writeScalaCode(writer, "val tableDataset = spark.sql(sql)");	
	}

	/**
	 * Phase 2 maps the pair partitions back to rows, builds a dataset and writes it. Both the
	 * incoming RDD and the intermediate result are released after the write.
	 */
	private void caTableCreateFilePairToDatasetFunctionAndApply(
			OutputStreamWriter writer, String rddName) throws IOException
	{	
		writeScalaCode(writer, "val func2 = sasCtxt2.createFilePairToDatasetFunction");
		writeScalaCode(writer, "val result = " + rddName + ".mapPartitions(func2)");
		writeScalaCode(writer, "val resultds = sasCtxt2.createDataset(result)");
		caTablePersistResultAndFinish(writer, 2);
		writeScalaCode(writer, rddName + ".unpersist");
		writeScalaCode(writer, "result.unpersist");
	}

	/**
	 * Either branch leaves the pairs in a single partition for phase 2. Without sorting,
	 * coalesce(1) does it; with sorting, sortByKey(true, 1) produces one ascending partition.
	 * includeBy passes the data order-by columns to the pair function.
	 */
	private void caTableCreateDatasetToPairFunctionAndApply(OutputStreamWriter writer, 
			boolean includeBy, boolean sort) throws IOException
	{
		StringBuffer scalaCode = new StringBuffer();
		scalaCode.append("val func1 = sasCtxt1.createDatasetToPairFunction(tableDataset");
		if (includeBy)
		{	
			scalaCode.append(", \"");
			scalaCode.append(escapeQuotes(caDataLocalOrderByColumns)+"\"");
		}
		scalaCode.append(")");
		writeScalaCode(writer, scalaCode.toString());
		scalaCode.setLength(0);

		scalaCode.append("val pairRDDFromEP = tableDataset.javaRDD.mapPartitionsToPair(func1)");
		if (!sort)
			scalaCode.append(".coalesce(1)");
		writeScalaCode(writer, scalaCode.toString());
		if (sort)
		{
			writeScalaCode(writer, "val sortedByKeyRDD = pairRDDFromEP.sortByKey(true, 1)");
		}

	}

	/**
	 * Writes resultds to the output table through the given phase's contexts, then releases the
	 * source and result datasets.
	 */
	private void caTablePersistResultAndFinish(OutputStreamWriter writer, int phase) throws IOException 
	{
		// Post processing phase using the WRITE method of the DataFrame from Spark
		sqlCommonGenerateScalaOutputToTable(writer, "sasCtxt"+phase, "taskCtxt"+phase, "resultds");
		writeScalaCode(writer, "tableDataset.unpersist");
		writeScalaCode(writer, "resultds.unpersist");
	}

	private String caFileSerializeJobConfiguration(String confDS2File, String keepListCols) throws IOException
	{
		// The per-phase settings go into a copy made with JobConf's copy constructor, so the
		// shared jobConf is left unchanged for the other phase. The DS2 file is set only when
		// non-empty, and the keep list whenever it is non-null.
		JobConf caJobConf = new JobConf(jobConf);
		if (confDS2File != null && confDS2File.length() > 0) 
		{
			caJobConf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), confDS2File);
		}
		if (keepListCols != null) 
		{
			caJobConf.set(InputParms.SAS_EP_DS2_KEEP_COLUMNS.getConfigParm(), keepListCols);
		}
		return UtilityFunctions.serializeJobConf(caJobConf);
	}

	/**
	 * Builds the phase 1 file pipeline from the boolean flags. The context is read from the
	 * jobConfFileName field, which callers set just before. pairedRDD is always declared.
	 * sortedPartition and pairRDDFromEP depend on the flags, and addSortedByKey requires addFunc1.
	 * For example, case 3 passes (false, false, false, true, "pairedRDD", true, true): func1 uses
	 * the data order-by, there is no coalesce, and the result is sorted by key.
	 */
	private void caFileGenerateScalaCodeForPhase1(OutputStreamWriter writer, 
			boolean includeDelete, 
			boolean pairHasThreadOrderBy,
			boolean	addRepartitionAndSortWithinPartitions,
			boolean	addFunc1,
			String mapValName,
			boolean	func1OrderBy,
			boolean addSortedByKey) throws IOException
	{
		// Declares spark directly rather than through commonGetSparkHiveSessionObject, so
		// file-based accelerator drivers never declare the hive value.
		writeScalaCode(writer, "val spark = SparkSessionManager.getSparkSession");

		writeScalaCode(writer, "val sasCtxt1 = SASContextBuilder.createSASContext(spark, \"" + 
				escapeQuotes(jobConfFileName) +"\")");
		writeScalaCode(writer, "val taskCtxt1 = sasCtxt1.getTaskContext");
		if (includeDelete)
			writeScalaCode(writer, "deleteOutputFolder(taskCtxt1)");
		if (pairHasThreadOrderBy)
			writeScalaCode(writer, "val pairedRDD = createJavaPairRDDFromFile(sasCtxt1,\"" + 
					escapeQuotes(caThreadLocalOrderByColumns)+"\")");
		else
			writeScalaCode(writer, "val pairedRDD = createJavaPairRDDFromFile(sasCtxt1)");
		if (addRepartitionAndSortWithinPartitions)
			writeScalaCode(writer, "val sortedPartition = repartitionAndSortWithinPartitions(pairedRDD)");
		if (addFunc1) 
		{
			StringBuffer scalaCode = new StringBuffer();
			scalaCode.append("val func1 = sasCtxt1.createFilePairToPairFunction");
			if (func1OrderBy) 
				scalaCode.append("(\""+escapeQuotes(caDataLocalOrderByColumns)+"\")");
			writeScalaCode(writer, scalaCode.toString());
			scalaCode.setLength(0);
			scalaCode.append("val pairRDDFromEP = ");
			scalaCode.append(mapValName+".mapPartitionsToPair(func1)");
			if (!func1OrderBy)
				scalaCode.append(".coalesce(1)");
			writeScalaCode(writer, scalaCode.toString());
		}
		if (addSortedByKey)
			writeScalaCode(writer, "val sortedByKeyRDD = pairRDDFromEP.sortByKey(true, 1)");
	}

	/**
	 * Phase 2 reads its own serialized configuration and inherits phase 1's output metadata as
	 * input. It takes the record format from the job configuration and clears the output folder
	 * before writing.
	 */
	private void caFileGenerateScalaCodeForPhase2(OutputStreamWriter writer, 
			String jobConfFileName2, String rddName) throws IOException
	{
		writeScalaCode(writer, "val sasCtxt2 = SASContextBuilder.createSASContext(spark, \"" +
				escapeQuotes(jobConfFileName2)+"\")");
		writeScalaCode(writer, "val taskCtxt2 = sasCtxt2.getTaskContext");
		writeScalaCode(writer, "taskCtxt2.setInputMetadataInfo(taskCtxt1.getOutputMetadataInfo)");
		// The output record format comes from the job configuration
		writeScalaCode(writer, "taskCtxt2.setOutputRecordFormat(\""+escapeQuotes(jobConfigHelper.getOutputRecordFormat())+"\")");
		writeScalaCode(writer, "deleteOutputFolder(taskCtxt2)");
		caFileCreateFilePairToFileFunctionAndFinish(writer, rddName, 2);
	}

	/**
	 * The function value is named after the phase, e.g. func2 for phase 2. Output metadata is
	 * written only after every partition has been processed.
	 */
	private void caFileCreateFilePairToFileFunctionAndFinish(
			OutputStreamWriter writer, String rddName, int phase) throws IOException 
	{
		writeScalaCode(writer, "val func" + phase + " = sasCtxt" + phase +
				".createFilePairToFileFunction");
		writeScalaCode(writer, rddName + ".foreachPartition(func" + phase + ")");
		writeScalaCode(writer, "writeOutputMetaData(taskCtxt" + phase + ")");
		writeScalaCode(writer, rddName + ".unpersist");
	}


	private void commonGetSparkHiveSessionObject(OutputStreamWriter writer) throws IOException 
	{
		// The warehouse session imports and the hive value are emitted only for LLAP jobs with
		// table input or output; spark is always declared.
		if (isHiveLLAP && (isTableIn || isTableOut))
		{
			writeScalaCode(writer, "import com.hortonworks.hwc.HiveWarehouseSession");
			writeScalaCode(writer, "import com.hortonworks.hwc.HiveWarehouseSession._");
			writeScalaCode(writer, "val hive = SparkSessionManager.getHiveWarehouseSession");
		}
		writeScalaCode(writer, "val spark = SparkSessionManager.getSparkSession");
	}	

	/**
	 * Puts a backslash before every double quote and backslash, so the text can sit inside a Scala
	 * string literal. After an insert, the index skips the escaped character, so it is not escaped
	 * twice. Example: a"b\c becomes a\"b\\c. The argument must be non-null, because the
	 * StringBuffer constructor rejects null.
	 */
	private String escapeQuotes(String s) 
	{
		StringBuffer sb = new StringBuffer(s);

		int curChar = 0;
		while (curChar < sb.length()) {
			if (sb.charAt(curChar) == '"' || sb.charAt(curChar) == '\\')
			{
				sb.insert(curChar, '\\');
				curChar++;
			}
			curChar++;
		}
		return sb.toString();
	}

	/**
	 * Like escapeQuotes, but it also replaces real line feeds and carriage returns. The backslash
	 * is inserted at the break's position, and the break itself, now one position later, is
	 * overwritten with 'n' or 'r'. Example: "x", LF, "y" becomes x\ny with a literal backslash.
	 */
	private String escapeNL(String s) 
	{
		StringBuffer sb = new StringBuffer(s);

		int curChar = 0;
		while (curChar < sb.length()) {
			if (sb.charAt(curChar) == '\n') {
				sb.insert(curChar, '\\');
				curChar++;
				// Replace the NL with '\' and 'n' characters
				sb.setCharAt(curChar, 'n');
			}
			else if (sb.charAt(curChar) == '\r') {
				// Replace the CR with '\' and 'r' characters
				sb.insert(curChar, '\\');
				curChar++;
				sb.setCharAt(curChar, 'r');
			}
			else if (sb.charAt(curChar) == '\\' || sb.charAt(curChar) == '"') {
				sb.insert(curChar, '\\');
				curChar++;
			}
			curChar++;
		}

		return sb.toString();
	}	

	/**
	 * Empty options mean a plain non-partitioned table and pass. With LLAP, every format is
	 * checked (ORC only). Otherwise, only partitioned tables are checked (ORC or PARQUET), so a
	 * non-partitioned table accepts any stored format.
	 */
	private void validateGridOutputFileFormat() throws IOException
	{
		if (outputTableOptions == null || outputTableOptions.length() == 0)
		{
			// Allow write to HIVE non-partitioned table
			return;
		}	
		if (isHiveLLAP)
		{
			this.validateOutputTableFileFormat(outputTableOptions);
			return;
		} 
		// Check if this is partitioned table
		List<String> partitionedColumnsList = MetadataHelper.getPartitionedColumnsFromOutputTableOptions(outputTableOptions);
		if (partitionedColumnsList != null) {
			this.validateOutputTableFileFormat(outputTableOptions);
		} 
	}

	/**
	 * Extracts the file format from the output table options. The output 
	 * table options are in the form
	 * ([PARTITIONED BY (COL2 STRING, COL3 INT)] [ROW FORMAT DELIMITED FIELDS TERMINATED BY ','] [STORED AS FILEFORMAT])
	 * 
	 * @param outTableOptions The output options that were passed in the call to the signature
	 * @return The file format being used
	 * @throws IOException if unsupported Hive output file format is detected.
	 */
	private String validateOutputTableFileFormat(String outTableOptions) throws IOException
	{
		String format = null;
		if (outTableOptions != null)
		{
			format = MetadataHelper.getSparkOutputTableFileFormatFromOutputTableOptions(outTableOptions);
			// When the options name no file format, nothing is checked and null is returned;
			// callers then emit no format call.
			if (format == null) return null;
			logger.info("Output table file format: "+format);
			if (isHiveLLAP) 
			{
				if (!format.equalsIgnoreCase("ORC"))
				{
					throw new IOException("Unsupported LLAP output table file format: " + format.toUpperCase() + 
							". Output table file format must be ORC.");
				}
			} else {
				// ORC and PARQUET are accepted and fall through to the return.
				if (format.equalsIgnoreCase("ORC") || format.equalsIgnoreCase("PARQUET")) {
					// Supported format
				} else {
					throw new IOException("Unsupported output partitioned table file format:" + 
							format.toUpperCase() + ". Output table file format must be either ORC or PARQUET.");
				}
			}
		}
		return format;
	}

	/**
	 * Emits one of three ways to write resultDSName. LLAP checks for ORC, creates the table and
	 * appends through the warehouse connector. A non-partitioned table is created and then filled
	 * by insertInto. A partitioned table is validated and saved with overwrite mode. Schema and
	 * table names are resolved at run time from the task context.
	 */
	private void sqlCommonGenerateScalaOutputToTable(OutputStreamWriter writer, String sasCtxt, 
			String taskCtxt, String resultDSName) throws IOException
	{
		if (isHiveLLAP)
		{
			// Check if the output file format is supported ORC
			this.validateOutputTableFileFormat(outputTableOptions);
			
			// Create LLAP output table DDL
			writeScalaCode(writer, sasCtxt+".createOutputTable");
			// Write data set to HIVE output table
			writeScalaCode(writer, resultDSName + ".write.format(HIVE_WAREHOUSE_CONNECTOR).mode(SaveMode.Append)" +
					".option(\"database\", " + taskCtxt + ".getOutputSchemaName).option(\"table\", " +
					taskCtxt + ".getOutputSchemaName + \".\" + "+taskCtxt+".getOutputTable).save");
			return;
		} 
		
		List<String> partitionedColumnsList = null;
		if (outputTableOptions != null && outputTableOptions.length() > 0) {
			partitionedColumnsList = MetadataHelper.getPartitionedColumnsFromOutputTableOptions(outputTableOptions);
		}
			

		if (partitionedColumnsList == null) {
			// Not a partitioned table
			writeScalaCode(writer, sasCtxt+".createOutputTable");
			writeScalaCode(writer, resultDSName + ".write.insertInto(" +
					"\"`\" + " + taskCtxt + ".getOutputSchemaName + \"`.`\" + " +
					taskCtxt + ".getOutputTable + \"`\")");
			return;
		} 
		
		// It is partitioned spark table		
		// Check if the output file format is supported
		String format = this.validateOutputTableFileFormat(outputTableOptions);

		// Get comma separated string of partitioning columns
		String partitionByColumns = MetadataHelper.getPartitionColumnsAsStringSeparatedByComma(partitionedColumnsList);

		// Partitioned output emits no createOutputTable call. saveAsTable with overwrite mode
		// writes the table itself, and the format call is emitted only when the options name one.
		writeScalaCode(writer, "val writer = " + resultDSName +  ".write.mode(SaveMode.Overwrite)");
		// Set the file format and the partitioning columns
		if (format != null) {
			writeScalaCode(writer, "writer.format(\""+format+"\")");
		}
		// The comma-separated partition column string from MetadataHelper is placed as-is between
		// the parentheses, without added quoting.
		writeScalaCode(writer, "writer.partitionBy("+partitionByColumns+")");

		// Set the full table name
		writeScalaCode(writer, "writer.saveAsTable(\"`\" + " + taskCtxt + ".getOutputSchemaName + \"`.`\" + " +
				taskCtxt + ".getOutputTable + \"`\")");
		return;
	}
}
