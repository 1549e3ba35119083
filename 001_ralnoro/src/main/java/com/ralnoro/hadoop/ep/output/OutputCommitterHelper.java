/*
 * Static helpers for the output side of a job that writes its results to a Hive table through a
 * native embedded process. createHCatalogOutputTable stores the native interface and a TaskContext
 * in two static fields, asks the native side for the output metadata and creates the needed tables
 * through HiveHelper. commitTaskHCatalog moves each task's committed part files into the EP output
 * folder, and commitJobHCatalog loads that folder into the table. commitJobHCatalog reuses the
 * static fields for the password, so createHCatalogOutputTable must have run first in the same
 * class loader. destroyEPNativeInterface releases the native core afterwards.
 */
package com.ralnoro.hadoop.ep.output;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.HiveHelper;
import com.ralnoro.access.hadoop.ep.utils.AdminUtil;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.bind.JAXBException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.security.DelegationTokenSelector;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.hadoop.security.token.TokenSelector;
import org.apache.log4j.Logger;

public class OutputCommitterHelper {
	private static Logger logger = Logger.getLogger(OutputCommitterHelper.class);
	/**
	 * Each counter file name carries this many dash-separated values, and the summed context file
	 * holds the same count.
	 */
	private static final int NUMBER_OF_GLOBAL_COUNTERS = 7;
	/**
	 * Set by getEPNativeInterface and cleared by destroyEPNativeInterface; the table-creation and
	 * job-commit steps share it.
	 */
	private static DynamicEmbeddedProcess epNativeInterface = null;
	/**
	 * Created together with the native interface and read again by commitJobHCatalog to decode the
	 * password.
	 */
	private static TaskContext taskContext = null;
	
	private OutputCommitterHelper() {
		
	}
	
	/**
	 * Builds the output metadata through the native process, parses it, and creates the target
	 * table or tables over JDBC.
	 */
	public static void createHCatalogOutputTable(JobConf jobConf) throws IOException {
		HiveHelper hiveHelper = null;
		String hiveServer = jobConf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_BIND_HOST.varname, "localhost");
		String hivePort = jobConf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT.varname, "10000");
		// An empty or blank output database name counts as unset and falls back to the input
		// database name, then to "default".
		String outputSchemaName = jobConf.get(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), "").trim();
		if (outputSchemaName.length() == 0) {
			outputSchemaName = jobConf.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "default");
		}
		String outputTableName = jobConf.get(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm());
		// Without a final table name the plain output table name is used.
		String finalOutputTableName = jobConf.get(CodeAcceleratorParms.HCAT_TABLE_FINAL_OUT.getConfigParm(), outputTableName);
		String tempOutputTable = jobConf.get(CodeAcceleratorParms.HCAT_TABLE_TEMP_OUT.getConfigParm());
		String outputTableOptions = jobConf.get(InputParms.SAS_EP_OUTPUT_TABLE_OPTONS.getConfigParm());
		String jdbcCustomUri = jobConf.get(InputParms.SAS_EP_JDBC_CUSTOM_URI.getConfigParm());

		logger.info("HCATALOG OUTPUT TABLE INFO");
		logger.info("--------------------------");
		logger.info("  Hive Server             : " + hiveServer);
		logger.info("  Hive Port               : " + hivePort);
		logger.info("  Output Schema Name      : " + outputSchemaName);
		logger.info("  Output Table Name       : " + outputTableName);
		logger.info("  Output Table Options    : " + outputTableOptions);
		logger.info("  Final Output Table Name : " + finalOutputTableName);
		logger.info("  Temp Output Table Name  : " + tempOutputTable);
		logger.info("  Custom JDBC URI         : " + jdbcCustomUri);

		boolean isHiveLLAP = UtilityFunctions.isHiveLLAP(jobConf);
		// Must run before generateOutputMetadata, which uses both static fields that this call
		// assigns.
		epNativeInterface = getEPNativeInterface(jobConf);
	
		generateOutputMetadata(jobConf, taskContext);

		String userName=UserGroupInformation.getCurrentUser().getUserName();
		CipherInfo sasEncodedPasswordCipherInfo = new CipherInfo(taskContext.getEncodedPasword());
		// The native side turns the encoded password into the one passed to HiveHelper; both
		// cipher objects are destroyed in the finally block.
		CipherInfo passwordCipherInfo = epNativeInterface.decodePassword(sasEncodedPasswordCipherInfo);
		if(jdbcCustomUri == null) {
			hiveHelper = new HiveHelper(jobConf, hiveServer, hivePort, userName, passwordCipherInfo, null, true);
		}
		else {
			// A custom URI is rewritten so the connection uses a delegation token instead of a
			// Kerberos principal.
			jdbcCustomUri = getModifiedCustomJdbcUri(jdbcCustomUri);
			hiveHelper = new HiveHelper(jobConf, jdbcCustomUri, userName, passwordCipherInfo, true);
		}

		
		try {
			// The XML was stored in the task context by getOutputMetadataInfo during
			// generateOutputMetadata.
			ByteArrayInputStream hdmdStream = new ByteArrayInputStream(taskContext.getOutputMetadataXML());	
			boolean isOverwrite = jobConf.getBoolean(InputParms.SAS_EP_FORCE_OVERWRITE.getConfigParm(), false);		
			Hdmd outputHDMD = HdmdFactory.createHdmd(hdmdStream);
			// Hive declares partition columns in the PARTITIONED BY clause, so they are taken out
			// of the column list before CREATE TABLE.
			if(outputTableOptions != null && outputTableOptions.length() > 0) {
				removePartitionedColumnsFromHDMD(outputHDMD, outputTableOptions);
			}
			
			// With LLAP, a table is first created at the external location in the scratch
			// database, then the final table in the output database.
			if(isHiveLLAP) {
				String externalLocation = jobConf.get(InputParms.SAS_EP_OUTPUT_EXTERNAL_WAREHOUSE.getConfigParm());
				if(externalLocation == null) {
					throw new IOException("The external table location must be specified.");
				}
				String scratchSchema = jobConf.get(CodeAcceleratorParms.HCAT_SCRATCH_DBNAME.getConfigParm());
				hiveHelper.createTable(outputHDMD, scratchSchema, outputTableName, outputTableOptions, isOverwrite, externalLocation);
				outputTableName = finalOutputTableName;
				hiveHelper.createTable(outputHDMD, outputSchemaName, outputTableName, outputTableOptions, isOverwrite, null);
			}
			else {
				// Otherwise the final table is created, plus an ORC temp table, always
				// overwritten, when a temp name is configured.
				hiveHelper.createTable(outputHDMD, outputSchemaName, finalOutputTableName, outputTableOptions, isOverwrite, null);
				if(tempOutputTable != null)
					hiveHelper.createTable(outputHDMD, outputSchemaName, tempOutputTable, "STORED AS ORC", true, null);
			}
		} 
		catch (JAXBException e) {
			throw new IOException(e);
		}
		finally {
			sasEncodedPasswordCipherInfo.destroy();
			passwordCipherInfo.destroy();
		}
		// Closes the native connection and task environment; the core environment stays until
		// destroyEPNativeInterface.
		epNativeInterface.disconnect(taskContext);
		epNativeInterface.destroyTaskEnv(taskContext);
	}
	
	/**
	 * Looks up two Hive delegation tokens by service alias in the current user's credentials and
	 * logs only whether each exists, never its content.
	 */
	public static void showHiveDelegationTokens() throws IOException {
		UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
		TokenSelector<? extends TokenIdentifier> hiveTokenSelector = new DelegationTokenSelector();
		Token<? extends TokenIdentifier> hiveToken1 = hiveTokenSelector.selectToken(new Text("hiveserver2ClientToken"), ugi.getTokens());
		Token<? extends TokenIdentifier> hiveToken2 = hiveTokenSelector.selectToken(new Text("hive.server2.delegation.token"), ugi.getTokens());
		if(hiveToken1 != null)
			logger.info("HS2_CLIENT_TOKEN=<present>");
		if(hiveToken2 != null)
			logger.info("hive.server2.delegation.token=<present>");
	}
	
	/**
	 * Moves every non-empty file of the committed task directory into the EP output folder, then
	 * deletes the committed task directory; a failed rename or delete stops the commit with an
	 * IOException.
	 */
	public static void commitTaskHCatalog(TaskAttemptContext context) throws IOException {
		logger.info("Commit task HCatalog has been called.");
		long start = System.currentTimeMillis();

		JobConf jobConf = context.getJobConf();
    	Path outputPath = FileOutputFormat.getOutputPath(jobConf);
    	// The committed task path is where FileOutputCommitter left this task's files after its
    	// own task commit.
    	Path committedPath = FileOutputCommitter.getCommittedTaskPath(context, outputPath);
    	Path attemptPath = FileOutputCommitter.getTaskAttemptPath(context, outputPath);
    	Path jobAttemptPath = FileOutputCommitter.getJobAttemptPath(context, outputPath);
    	logger.info("Job output path          : " + outputPath);
    	logger.info("Committed output path    : " + committedPath);
    	logger.info("Job attempt output path  : " + jobAttemptPath);
    	logger.info("Task attempt output path : " + attemptPath);

    	FileSystem fs = committedPath.getFileSystem(jobConf);
    	// A task that committed nothing has no folder, so there is nothing to move or delete.
    	if (!fs.exists(committedPath)) {
    		return;
    	}
    	
		String epOutputFolder = jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm(), null);
    	Path epOutputPath = new Path(epOutputFolder);
    	logger.info("EP output path           : " + epOutputPath);

		// Non-recursive listing: only files directly in the folder are moved; nested folders go
		// away with the delete below.
		RemoteIterator<LocatedFileStatus> fileStatusListIterator = fs.listFiles(committedPath, false);
		while(fileStatusListIterator.hasNext()){
			LocatedFileStatus fileStatus = fileStatusListIterator.next();
			// Zero-length files are not moved and are removed with the committed folder.
			if(fileStatus.isFile() && fileStatus.getLen() > 0) {
				Path sourcePath = fileStatus.getPath();
				// The file keeps its base name, so part names from different tasks land side by
				// side in one folder.
				Path destPath = new Path(epOutputPath, sourcePath.getName());
				if (fs.rename(sourcePath, destPath)) {
					logger.info("Output part " + sourcePath.toString() + " moved to: " + destPath.toString());
				} else {
					throw new IOException("Failed to move " + sourcePath.toString() + " to " + destPath.toString());
				}				
			}
		}
		
		// remove the committed task folder
		boolean isDeleted = fs.delete(committedPath, true);
		if (isDeleted) {
			logger.info("Deleted " + committedPath.toUri().getPath());
		}
		else {
			throw new IOException("Failed to delete " + committedPath.toUri().getPath());
		}

	    logger.info("Time to commit task (HCAT) = " + (System.currentTimeMillis()-start));
		return;
	}
	
	/**
	 * Loads every file that the task commits gathered in the EP output folder into the output
	 * table in one step.
	 */
	public static void commitJobHCatalog(JobContext context) throws IOException {
		logger.info("Commit job HCatalog has been called.");
		long start = System.currentTimeMillis();
		HiveHelper hiveHelper = null;
		JobConf jobConf = context.getJobConf();

		String epOutputFolder = jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm(), null);
    	Path epOutputTemp = new Path(epOutputFolder);
    	FileSystem fs = epOutputTemp.getFileSystem(jobConf);
    	// listStatus reports a missing folder by throwing, while an empty folder returns an empty
    	// array.
    	FileStatus[] filestats = fs.listStatus(epOutputTemp);

    	logger.info("Number of output files under " + epOutputTemp.toUri().getPath() + " is ["+filestats.length+"]");
    	// With no files the job ends here, before any Hive connection is opened.
    	if(filestats.length == 0) {
    		logger.info("No output data was found under " + epOutputTemp.toUri().getPath());
    		return;
    	}
		
		// As in table creation, this falls back to the input database name when no output
		// database is set.
		String schemaName = jobConf.get(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), "").trim();
		if (schemaName.length() == 0) {
			schemaName = jobConf.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "default");
		}
		String outputTableName = jobConf.get(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm());
		String jdbcCustomUri = jobConf.get(InputParms.SAS_EP_JDBC_CUSTOM_URI.getConfigParm());
		String userName=UserGroupInformation.getCurrentUser().getUserName();
		// Reads the static task context and native interface left by createHCatalogOutputTable;
		// they are null if that has not run in this class loader.
		CipherInfo sasEncodedPasswordCipherInfo = new CipherInfo(taskContext.getEncodedPasword());
		CipherInfo passwordCipherInfo = epNativeInterface.decodePassword(sasEncodedPasswordCipherInfo);
		if(jdbcCustomUri == null) {
			String hiveServer = jobConf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_BIND_HOST.varname, "localhost");
			String hivePort = jobConf.get(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT.varname, "10000");
			hiveHelper = new HiveHelper(jobConf, hiveServer, hivePort, userName, passwordCipherInfo, null, true);
		}
		else {
			jdbcCustomUri = getModifiedCustomJdbcUri(jdbcCustomUri);
			hiveHelper = new HiveHelper(jobConf, jdbcCustomUri, userName, passwordCipherInfo, true);
		}
		
		// The whole folder is loaded, so files from all tasks must already have been moved there
		// by commitTaskHCatalog.
		hiveHelper.loadDataAtJobHCatalogCommit(epOutputTemp.toString(), schemaName, outputTableName, true);
		logger.info("Load data into table " + schemaName + "." + outputTableName + " is finished.");
		logger.info("Time to commit job (HCAT) = " + (System.currentTimeMillis()-start));
		sasEncodedPasswordCipherInfo.destroy();
		passwordCipherInfo.destroy();
	}

	/**
	 * Clears the field after releasing the core, so a second call does nothing and a later
	 * getEPNativeInterface fetches the instance again.
	 */
	public static void destroyEPNativeInterface() {
		if(epNativeInterface != null) {
			epNativeInterface.destroyCoreEnv();			
			epNativeInterface = null;
		}
	}

	/**
	 * Sums the counters from the per-task counter file names in the temp directory and writes them
	 * to epcontext_in or epcontext_out there.
	 */
	public static void createHPAContextFile(JobContext context) throws IOException {
		FSDataOutputStream out = null;
		String buffer = null;
		JobConf jobConf = context.getJobConf();

		try {
			boolean isHPAInputMode = MapperUtil.isGridInputMode(jobConf);
			String tempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
			// The suffix separates the grid input mode file from the output one.
			String fileExt = (isHPAInputMode) ? "_in" : "_out";
			Path outputPath = new Path(tempDir);
			FileSystem fs = outputPath.getFileSystem(jobConf);
			FileStatus outputPathFileStatus = fs.getFileStatus(outputPath);
			// When the temp path is a plain file, nothing is written; a missing path makes
			// getFileStatus throw.
			if(outputPathFileStatus.isDirectory()) {
				Path contextFilePath = new Path(outputPath + "/" + "epcontext" + fileExt);
				// Overwrite is on, so a context file from an earlier run is replaced.
				out = fs.create(contextFilePath, true);
				buffer = retrieveCountersFromFileName(jobConf);
				out.write(buffer.getBytes());
				out.flush();
			}
		}
		finally {
			// A failed close is only logged, so it never hides an exception from the try block.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("client.io.close.error.fmt.txt"), "FSDataOutputStream");
					logger.error(msgDetail);
				}
			}
		}
	}
	
	/**
	 * An empty string in either property counts as unset; only a non-empty value makes this true.
	 */
	public static boolean isOutputFormatSet(JobConf jobConf) {		
		String userOutputFormatClass = jobConf.get(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm());
		 // This method also reports true when an output format class is set in
		 // the job.
		 String mrOutputFormatClass = jobConf.get("mapred.output.format.class");
		 if ((userOutputFormatClass != null && userOutputFormatClass.length() > 0) ||
			 (mrOutputFormatClass != null && mrOutputFormatClass.length() > 0)) {
			 return true;
		 }
		 
		 return false;
	}

	// Switches kerberos authentication to delegation token and drops the principal parameter
	private static String getModifiedCustomJdbcUri(String jdbcCustomUri) {
		StringBuffer buffer = new StringBuffer();
		String[] parts = jdbcCustomUri.split("[?]");			
		String[] connParms = parts[0].split("[;]");
		buffer.append(connParms[0]);
		if(connParms.length > 1) {
			buffer.append(";");
			// Separators go only between entries: the loop adds ";" after an entry unless it was
			// the last one.
			for(int i=1; ; i++) {
				// The match is exact and case-sensitive, so any other spelling of the auth entry
				// is copied unchanged.
				if(connParms[i].equals("auth=kerberos")) {
					buffer.append("auth=delegationToken");
				}
				else if(!connParms[i].startsWith("principal=")){
					buffer.append(connParms[i]);
				}
				
				if(connParms.length == i+1) {
					break;
				}
				buffer.append(";");
			}
		}
				
		if(parts.length > 1) {
			buffer.append("?" + parts[1]);
		}
		return buffer.toString();
	}

	/**
	 * Turns the job settings into a single-task context and runs the native calls in order: create
	 * the environment, connect, prepare, then fetch the output metadata.
	 */
	private static void generateOutputMetadata(JobConf jobConf, TaskContext taskCtxt) throws IOException {
		// Level 10 or higher also dumps the class path, Hadoop configuration and process
		// environment to help diagnose setup problems.
		if(taskCtxt.getTraceLevel() >= 10) {			
			AdminUtil.dumpClassPath(OutputCommitterHelper.class.getClassLoader());
			AdminUtil.forceDumpHadoopConfiguration(jobConf);
			AdminUtil.forceDumpJVMProcessEnvironment();		
		}
		
		taskCtxt.setTaskType((short) 0);
		taskCtxt.setComputeTKThreads(1);
		taskCtxt.setMapTaskCount(1);
		taskCtxt.setOverwrite(true);
		String caMapDS2File = jobConf.get(CodeAcceleratorParms.MAP_CA_FILE.getConfigParm(), "");
		String caMapItemStore = jobConf.get(CodeAcceleratorParms.MAP_CA_ITEMSTORE_FILE.getConfigParm(), "");
		String caReduceDS2File = jobConf.get(CodeAcceleratorParms.REDUCE_CA_FILE.getConfigParm(), "");
		String caReduceItemStore = jobConf.get(CodeAcceleratorParms.REDUCE_CA_ITEMSTORE_FILE.getConfigParm(), "");

		// Only one DS2 source is set, by priority: reduce file, reduce item store, map file, map
		// item store; if all are empty, none is set.
		if(caReduceDS2File.length() > 0) {
			taskCtxt.setDs2FileName(caReduceDS2File);
		}
		else if (caReduceItemStore.length() > 0) {
			taskCtxt.setDs2ItemStoreFileName(caReduceItemStore);
		}
		else if(caMapDS2File.length() > 0) {
			taskCtxt.setDs2FileName(caMapDS2File);
		}
		else if (caMapItemStore.length() > 0) {
			taskCtxt.setDs2ItemStoreFileName(caMapItemStore);
		}
  		
		epNativeInterface.createTaskEnv(taskCtxt);
		epNativeInterface.connect(taskCtxt);
		epNativeInterface.prepare(taskCtxt);
		epNativeInterface.getOutputMetadataInfo(taskCtxt);
	}
	
	/**
	 * System properties are set from the job before the instance is fetched; each call also
	 * creates a new TaskContext.
	 */
	private static DynamicEmbeddedProcess getEPNativeInterface(JobConf jobConf) throws IOException {
		EpConfiguration.setSystemProperties(jobConf);
		epNativeInterface = DynamicEmbeddedProcess.getInstance();
		taskContext = new TaskContext(jobConf);
		return epNativeInterface;
	}

	/**
	 * Adds up the counters of every name containing ".epcontext." and deletes each such file, so a
	 * later call does not count it again.
	 */
	private static String retrieveCountersFromFileName(JobConf jobConf) throws IOException {
		long[] globalCounters = new long[NUMBER_OF_GLOBAL_COUNTERS];
		String tempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp");
		Path outputPath = new Path(tempDir);
		FileSystem fs = outputPath.getFileSystem(jobConf);
		FileStatus outputPathFileStatus = fs.getFileStatus(outputPath);
		if(fs.exists(outputPath) && outputPathFileStatus.isDirectory()) {
			FileStatus[] filestats = fs.listStatus(outputPath);
	        for(FileStatus filestat : filestats) {
	        	String fileName = filestat.getPath().getName();
	        	int indx = fileName.lastIndexOf(".epcontext.");
	        	if(indx > -1) {
	        		long[] theCounters = getCountersArray(fileName, indx);
	        		for(int i=0; i<NUMBER_OF_GLOBAL_COUNTERS; ++i) {
	        			globalCounters[i] += theCounters[i];
	        		}
	        		fs.delete(filestat.getPath(), true);
	        	}
	        }
		}
		// Each value is followed by one space, e.g. "3 0 5 0 0 0 1 " for seven counters.
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<NUMBER_OF_GLOBAL_COUNTERS; ++i) {
			buffer.append(globalCounters[i]).append(" ");
		}
		return buffer.toString();
	}
	
	/**
	 * The counters sit between the first two '~' after the marker, joined by '-', e.g.
	 * "a.epcontext.~1-2-3-4-5-6-7~" gives 1 to 7.
	 */
	private static long[] getCountersArray(String fileName, int indx) {
		long[] counterArray = new long[NUMBER_OF_GLOBAL_COUNTERS];
		int sindx = fileName.indexOf('~', indx);
		int eindx = fileName.indexOf('~', sindx+1);
		String theCounters = fileName.substring(sindx+1, eindx);
		StringTokenizer tokens = new StringTokenizer(theCounters, "-");
		// With a wrong count the array stays all zeros, so that file adds nothing to the sums.
		if(tokens.countTokens() != NUMBER_OF_GLOBAL_COUNTERS) {
			logger.error("Inconsistent number of EP global job counters. From file is " + tokens.countTokens() + ". Defined EP global counter is " + NUMBER_OF_GLOBAL_COUNTERS);
		} else {
			for (int i=0;i<NUMBER_OF_GLOBAL_COUNTERS;++i) {
				try {
					counterArray[i] = Long.valueOf(tokens.nextToken());
				}
				catch(java.lang.NumberFormatException nfe) {
					// A value that does not parse is stored as -1, which lowers the sum for that
					// counter by one.
					counterArray[i] = -1;
				}
			}
		}
		return counterArray;
	}

	
    /**
     * Removes from the HDMD column list every column named in the first PARTITIONED BY (...)
     * clause of the table options, matched case-insensitively.
     */
    private static void removePartitionedColumnsFromHDMD(Hdmd hdmd, String outputTableOptions) {
    	Set<String> set = new HashSet<String>();
    	String options = outputTableOptions.toLowerCase();
    	List<Hdmd.Columns.Column> hdmdColumns = hdmd.getColumns().getColumn();

		int pos, pos2, pos3;
		pos = pos2 = pos3 = 0;    	
    	pos = options.indexOf("'");
    	// Blanking the first quoted literal keeps text such as a location containing "partitioned
    	// by (" from being read as a clause.
    	if (pos != -1) {
    		// blank out the first quoted literal so its text is not parsed as keywords
    		char[] chars = new char[options.length()];
    		options.getChars(0, chars.length, chars, 0);
    		// Starts after the opening quote so the quote characters themselves are kept.
    		pos++;
			while(chars[pos] != '\'') {chars[pos] = ' '; pos++;}   			
    		options = new String(chars);
		}
    	
    	pos = 0;
		while ((pos = options.indexOf("partitioned", pos)) != -1) {
			// Without a following "by" or "(", the options have no usable clause and the columns
			// are left unchanged.
			if ((pos2 = options.indexOf("by", pos + "partitioned".length())) == -1)
				return;
			if ((pos3 = options.indexOf('(', pos2 + "by".length()))	== -1) {
				return;
			}
			// Only spaces are removed, so "partitioned by (" matches but words or other characters
			// between the keywords do not.
			String p = options.substring(pos, pos3 + 1).replaceAll(" ", "");
			if (p.equalsIgnoreCase("partitionedby(")) {
				int match = 1, i;
				int locStart, locEnd;

				i = locStart = pos3 + 1;
				// Counts nested parentheses to find the matching ")"; if none exists, the scan
				// stops at the end and takes the rest as the list.
				do {
					i++;
					if (i == options.length()) {
						break;
					}
					char c = options.charAt(i);
					if (c == '(')
						match++;
					if (c == ')')
						match--;
				} while (match != 0);

				locEnd = i;
				String partitionColumns = options.substring(locStart, locEnd);
				// The first word of each entry is the name, e.g. "yr int, mo string" gives yr and
				// mo.
				String[] cols = partitionColumns.split(",");
				for (i = 0; i < cols.length; i++) {
					set.add(cols[i].trim().split(" ")[0].toLowerCase());
				}
				for (i = 0; i < hdmdColumns.size(); i++) {
					Hdmd.Columns.Column column = hdmdColumns.get(i);
					String name = column.getName().toLowerCase();
					if (set.contains(name)) {
						// Decrementing i keeps the index on the element that shifted into the
						// removed slot.
						hdmdColumns.remove(i--);
					}
				}
				// Only the first matching clause is used.
				break;
			} 
			else {
				// Skips a "partitioned" that is not followed by "by (" and searches again after
				// it.
				pos += "partitioned".length();
			}
		}
    }
}
