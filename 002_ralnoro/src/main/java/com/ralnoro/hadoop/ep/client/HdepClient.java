package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperUtil;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.security.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * HdepClient provides facility for a client application to use Hadoop resource
 * and ease of configuring Hadoop cluster for SAS Embedded Process. It may also
 * be utilized to control and monitor the work of the SAS Embedded Process.
 * <p>
 * 
 * To start submitting jobs applications must create an HdepClient instance,
 * using the {@link HdepClient#HdepClient(String, String) constructor} that
 * specifies Hadoop user authentication parameters.
 * <p>
 * Along with {@link #dispatch(Vector) dispatch} method it provides a fast and
 * efficient way to submit jobs to Hadoop cluster. To manage job flow HdepClient
 * provides {@link #getTrackingURL()} and {@link #waitForCompletion()}. For
 * example, here is how one may submit a job and wait for a completion.
 * 
 * <pre>
 * <b><i>// create client object</i></b>
 * HdepClient client = <b>new</b> HdepClient(authUser, authPass);
 * System.out.println(<font color="brown">&quot;HDEP Library version: &quot;</font>
 * 		+ client.getVersion());
 * 
 * <b><i>// configure Hadoop configuration from the target cluster</i></b>
 * client.loadEPConfiguration();
 * 
 * <b><i>// check a path</i></b>
 * String srcMetadataPath = <font color="brown">&quot;hdfs:///user/cli/bigTable/_meta_data/1000rec.csv.hdmd&quot;</font>;
 * <b>boolean</b> exist = client.isExist(srcMetadataPath);
 * System.out.println(srcMetadataPath + <font color="brown">&quot; exists? &quot;</font>
 * 		+ exist);
 * srcMetadataPath = <font color="brown">&quot;hdfs:///user/cli/_meta_data/1000rec.csv.hdmd&quot;</font>;
 * exist = client.isExist(srcMetadataPath);
 * System.out.println(srcMetadataPath + <font color="brown">&quot; exists? &quot;</font>
 * 		+ exist);
 * 
 * String dbName = <font color="brown">&quot;default&quot;</font>;
 * String srcTableName = <font color="brown">&quot;t1_1000rec_csv&quot;</font>;
 * <b>byte</b>[] metadataURLBytes = client.getTableMetadata(dbName, srcTableName);
 * System.out.println(<font color="brown">&quot;Metadata xml: \n&quot;</font>
 * 		+ <b>new</b> String(metadataURLBytes));
 * <b><i>// setup HDMD file</i></b>
 * String hdmdFile = <font color="brown">&quot;target/&quot;</font> + <font color="brown">&quot;t1_1000rec.hdmd&quot;</font>;
 * client.copyToLocalFile(srcMetadataPath, hdmdFile);
 * <b>byte</b>[] bytes = Files.readAllBytes(Paths.get(hdmdFile));
 * Vector&lt;String&gt; vect = <b>new</b> Vector&lt;String&gt;();
 * <b>for</b> (<b>byte</b> b : bytes) {
 * 	vect.add(<i>&quot;-D&quot;</i> + InputParms.SAS_EP_HDMD_FOR_COMPILE.getConfigParm()
 * 			+ <i>&quot;=&quot;</i> + b);
 * }
 * 
 * <b><i>// use EP</i></b>
 * vect.add(<i>&quot;-D&quot;</i>+InputParms.SAS_EP_QUERY.getConfigParm()+<i>&quot;=&quot;</i>+<i>&quot;AMOUNT&gt;1200&quot;</i>);
 * vect.add(<i>&quot;-D&quot;</i>+InputParms.SAS_EP_TABLE_NAME.getConfigParm()+<i>&quot;=&quot;</i>+srcTableName);
 * vect.add(<i>&quot;-D&quot;</i>+InputParms.SAS_EP_CMD.getConfigParm()+<i>&quot;=&quot;</i>+<i>&quot;filter&quot;</i>);
 * vect.add(<i>&quot;-D&quot;</i>+InputParms.SAS_EP_FILTER_OUTPUT_LOC.getConfigParm()+<i>&quot;=&quot;</i>+<i>&quot;hdfs:///user/cli/bigTable/_sas_/1000rec.filtaronamt.sashdat&quot;</i>);
 * String srcDataPath = <i>&quot;hdfs:///user/cli/bigTable/t1_1000rec.csv&quot;</i>;
 * vect.add(<i>&quot;-D&quot;</i>+InputParms.SAS_EP_FILTER_INPUT_LOC.getConfigParm()+<i>&quot;=&quot;</i>+srcDataPath);
 * 
 * <b>if</b> (exist) {
 * 	vect.add(<i>&quot;-D&quot;</i> + InputParms.SAS_EP_NOMAPREDUCE.getConfigParm() + <i>&quot;=&quot;</i> + <i>&quot;true&quot;</i>);
 * }
 * 
 * client.dispatch(vect);
 * System.out.println(<font color="brown">&quot;trackingURL: &quot;</font> + client.getTrackingURL());
 * int rc = client.waitForCompletion();
 * </pre>
 * 
 */
public class HdepClient extends Configured {

	private static Logger logger = Logger.getLogger(HdepClient.class);

	private MapRedDispatcher mapRedDispatcher;

	private SparkDispatcher sparkDispatcher;

	private String userName;

	private String password;

	/**
	 * Constructor. It creates the instance of the HdepClient with a new
	 * Hadoop configuration.
	 * 
	 * @param username
	 *            User Name
	 * @param password
	 *            Password
	 */
	public HdepClient(String username, String password) {
		this.userName = username;
		this.password = password;
		// Each client starts from a fresh Hadoop configuration; loadEPConfiguration adds the EP
		// settings to it.
		setConf(new Configuration());
		logger.info("HDEPCLI JAR version: " + Version.SAS_EP_LOCAL_VERSION
				+ "/" + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
	}

	/**
	 * Every HDFS, Hive and job call below runs inside doAs with this user, so access is checked as
	 * userName rather than as the process user.
	 */
	private UserGroupInformation getUserGroupInformation() throws IOException {
		return SecurityUtil.getUserGroupInformation(getConf(), userName);
	}

	/**
	 * Sets the attribute value in the HadoopConfiguration
	 * 
	 * @param name
	 *            of the key
	 * @param value
	 */
	public void addConfigProperty(String name, String value) {
		getConf().set(name, value);
	}

	/**
	 * @return Major Version
	 */
	public int getVersionMajor() {
		// Returns -1 when the key is not set, which also holds for the minor and delta getters.
		return getConf().getInt(InputParms.SAS_EP_VERSION_MAJOR.getConfigParm(),
				-1);
	}

	/**
	 * @return Minor Version
	 */
	public int getVersionMinor() {
		return getConf().getInt(InputParms.SAS_EP_VERSION_MINOR.getConfigParm(),
				-1);
	}

	/**
	 * @return Delta Version
	 */
	public int getVersionDelta() {
		return getConf().getInt(InputParms.SAS_EP_VERSION_DELTA.getConfigParm(),
				-1);
	}

	/**
	 * @return SAS Implementation Version
	 */
	public String getVersionImplementation() {
		return getConf()
				.get(InputParms.SAS_EP_VERSION_IMPLEMENTATION.getConfigParm(), "NOT_SET");
	}

	/**
	 * @return Hadoop Distribution Version
	 */
	public String getHdpVersion() {
		return getConf().get(InputParms.SAS_EP_HDP_VERSION.getConfigParm());
	}

	/**
	 * @return Version
	 */
	public int getVersion() {
		// Packs the three parts as one decimal digit each, for example 9, 4, 1 gives 941; parts of
		// 10 or more overlap, and unset parts give -111.
		return ((getVersionMajor() * 10) + getVersionMinor()) * 10
				+ getVersionDelta();
	}

	/**
	 * @return SAS Embedded Process Installation Home
	 */
	public String getEPHome() {
		return getConf().get(InputParms.SAS_EP_HOME.getConfigParm(), "NOT_SET");
	}

	/**
	 * @return TKPATH
	 */
	public String getTKPath() {
		return getConf().get(InputParms.SAS_EP_TKPATH.getConfigParm(), "NOT_SET");
	}

	/**
	 * @return TK Playpen
	 */
	public String getTKPlaypen() {
		return getConf().get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "NOT_SET");
	}

	/**
	 * @return LD_PRELOAD
	 */
	public String getLDPreload() {
		return getConf().get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), "NOT_SET");
	}

	/**
	 * @return CLASSPATH
	 */
	public String getEPClassPath() {
		return getConf().get(InputParms.SAS_EP_CLASSPATH.getConfigParm(), "NOT_SET");
	}

	/**
	 * @return SAS ConfigTimestamp
	 */
	public String getEPConfigTimestamp() {
		return getConf().get(InputParms.SAS_EP_CONFIG_TIMESTAMP.getConfigParm(),
				"NOT_SET");
	}

	/**
	 * Loads Configuration required for SAS EP
	 * 
	 * @throws IOException
	 */
	public synchronized void loadEPConfiguration() throws IOException {
		try {
			getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<Object>() {
						public Object run() throws Exception {
							EpConfiguration.augment(getConf());
							return null;
						}
					});
		} catch (Exception e) {
			logger.error("Exception occurred",e);
			throw new IOException(e);
		}
	}

	/**
	 * Whether HDFS directory or file is present or not.
	 * 
	 * @param fileName
	 *            name of HDFS directory/file to be checked.
	 * @return true if present false otherwise.
	 * @throws IOException
	 */
	public boolean isExist(final String fileName) throws IOException {
		boolean isExist = false;
		try {
			isExist = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<Boolean>() {
						public Boolean run() throws Exception {
							return UtilityFunctions.isFileExist(getConf(), fileName);
						}
					});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return isExist;
	}

	/**
	 * Whether HDFS direcory is present or not.
	 * 
	 * @param fileName
	 *            name of HDFS directory to be checked.
	 * @return true if present false otherwise.
	 * @throws IOException
	 */
	public boolean isDirectory(final String fileName) throws IOException {
		boolean isDir = false;
		try {
			isDir = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<Boolean>() {
						public Boolean run() throws Exception {
							return UtilityFunctions.isDirectory(getConf(), fileName);
						}
					});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return isDir;
	}

	/**
	 * Deletes HDFS directory or files.
	 * 
	 * @param pathName name of the HDFS path.
	 * @return true if successful false otherwise.
	 * @throws IOException
	 */
	public boolean deleteFile(final String pathName) throws IOException {
		boolean isOk = false;
		try {
			isOk = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<Boolean>() {
						public Boolean run() throws Exception {
							// The path is removed recursively, so a directory is deleted with its
							// contents.
							return UtilityFunctions.deleteFolderRecursively(getConf(),
									pathName);
						}
					});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return isOk;
	}

	/**
	 * Creates HDFS directory.
	 * 
	 * @param pathName name of the HDFS path.
	 * @return true if successful false otherwise.
	 * @throws IOException
	 */
	public boolean makeDirectory(final String pathName) throws IOException {
		boolean isOk = false;
		try {
			isOk = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<Boolean>() {
						public Boolean run() throws Exception {
							return UtilityFunctions.makeDirectory(getConf(), pathName);
						}
					});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return isOk;
	}

	/**
	 * Copy local file to HDFS.
	 * 
	 * @param srcFile
	 *            name of the source file.
	 * @param destFile
	 *            name of the destination file.
	 */
	public void copyFromLocalFile(String srcFile, String destFile)
			throws IOException {
		hdfsCopyFile(srcFile, destFile, true);
	}

	/**
	 * Copy HDFS file to a local file system.
	 * 
	 * @param srcFile
	 *            name of the source file.
	 * @param destFile
	 *            name of the destination file.
	 */
	public void copyToLocalFile(String srcFile, String destFile)
			throws IOException {
		hdfsCopyFile(srcFile, destFile, false);
	}

	/**
	 * Is sentry record service installed on the cluster or not.
	 * 
	 * @return true if it is installed, false otherwise.
	 */
	public boolean isSentryRecordServiceInstalled() {
		return SecurityUtil.isSentryRecordServiceInstalled();
	}

	/**
	 * Creates HDFS file.
	 * 
	 * @param fileName name of the file.
	 * @return OutputStream of the file created.
	 * @throws IOException
	 */
	public OutputStream createFile(final String fileName) throws IOException {
		OutputStream os = null;
		try {
			os = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<OutputStream>() {
						public OutputStream run() throws Exception {
							Path path = new Path(fileName);
							FileSystem fs = path.getFileSystem(getConf());
							// The caller owns the returned stream and must close it.
							return fs.create(path);
						}
					});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return os;
	}

	/**
	 * Write the data to the file.
	 * 
	 * @param in
	 *            InputStream of the data.
	 * @param fileName
	 *            name of the file.
	 * @param bufferSize
	 *            size of the buffer used to read from input stream.
	 * @throws IOException
	 */
	public void writeToFile(final InputStream in, final String fileName,
			final int bufferSize) throws IOException {
		try {
			getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<OutputStream>() {
						public OutputStream run() throws Exception {
							Path path = new Path(fileName);
							FileSystem fs = path.getFileSystem(getConf());
							OutputStream out = fs.create(path);
							if (out != null) {
								// The final true closes both streams after copying, so the caller
								// must not reuse the input stream.
								IOUtils.copyBytes(in, out, bufferSize, true);
							}
							return null;
						}
					});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Opens HDFS file for reading.
	 * 
	 * @param fileName
	 *            name of HDFS file to be opened.
	 * @return InputStream of the opened file.
	 * @throws IOException
	 */
	public InputStream openFile(final String fileName) throws IOException {
		InputStream is = null;
		try {
			is = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<InputStream>() {
						public InputStream run() throws Exception {
							Path path = new Path(fileName);
							FileSystem fs = path.getFileSystem(getConf());
							// The caller owns the returned stream and must close it.
							return fs.open(path);
						}
					});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return is;
	}

	/**
	 * Get the HDFS file size.
	 * 
	 * @param fileName
	 *            name of HDFS file to be checked.
	 * @return file size -2 if file does not exist or -1 if it is a directory.
	 * @throws IOException
	 */
	public long getFileSize(final String fileName) throws IOException {
		long is = 0;
		try {
			is = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<Long>() {
						public Long run() throws Exception {
							Path path = new Path(fileName);
							FileSystem fs = path.getFileSystem(getConf());

							// The existence check comes first so a missing path gives -2 instead
							// of an exception; a directory gives -1.
							if (fs.exists(path)) {
								FileStatus fileStatus = fs.getFileStatus(path);
								if (fileStatus.isFile()) {
									return fileStatus.getLen();
								}
								return -1L;
							}
							return -2L;
						}
					});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return is;
	}

	/**
	 * Gets table information from Hive metastore, if it is available.
	 * 
	 * @param schema
	 *            name of the hive schema. If null {@code default} is used.
	 * @param tableName
	 *            name of the Hive table.
	 * @return {@code byte[]} HDMD bytes that defines table's schema, location
	 *         and format.
	 * @throws IOException
	 */
	public byte[] getTableMetadata(String schema, final String tableName)
			throws IOException {
		byte[] hdmdXMLBytes = null;
		// A null schema falls back to the Hive database "default".
		if (schema == null) {
			schema = "default";
		}
		// Copied into a final local so the anonymous action can capture it.
		final String fschemaName = schema;

		try {
			hdmdXMLBytes = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<byte[]>() {
						public byte[] run() throws Exception {
							// The metadata is read with a new JobConf holding the table and
							// database names, not with this client's configuration.
							JobConf conf = new JobConf();
							conf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(),
									tableName);
							conf.set(
									CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(),
									fschemaName);
							HCatWrapperUtil.configureHCatalog(conf, fschemaName,
									tableName);
							Hdmd inputHDMD = HCatWrapperUtil.getHdmd(conf);
							return HdmdFactory.createXml(inputHDMD);
						}
					});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return hdmdXMLBytes;
	}

	/**
	 * Checks whether table information exists in the Hive metastore.
	 * 
	 * @param schema
	 *            name of the hive schema. If null {@code default} is used.
	 * @param tableName
	 *            name of the Hive table.
	 * @return true if table exists, otherwise false.
	 * @throws IOException
	 */
	public boolean doesTableExist(String schema, final String tableName)
			throws IOException {
		boolean is = false;
		if (schema == null) {
			schema = "default";
		}
		final String fschemaName = schema;
		try {
			is = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<Boolean>() {
						public Boolean run() throws Exception {
							return MetadataHelper.doesTableExist(getConf(),
									fschemaName, tableName);
						}
					});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return is;
	}

	/**
	 * Start SAS EP job with the specified command-line arguments.
	 * 
	 * @param argsVector
	 *            command-line arguments.
	 * @throws Exception
	 */
	public void dispatch(Vector<String> argsVector) throws Exception {
		final String[] args = getStringArrayFromVector(argsVector);
		final Dispatcher dispatcher = new Dispatcher();

		// Failures are logged here and then rethrown to the caller.
		try {
			// The arguments decide whether the job goes to Spark or to MapReduce; the chosen
			// dispatcher field is set and the other cleared.
			if (!dispatcher.isSpark(args)) {
				sparkDispatcher = null;
				getUserGroupInformation().doAs(
						new PrivilegedExceptionAction<Void>() {
							public Void run() throws Exception {
								// The dispatcher is kept in a field so getTrackingURL,
								// getJobSummary and waitForCompletion can refer to the last
								// submitted job.
								mapRedDispatcher = new MapRedDispatcher(getConf(), args, userName, password);
								mapRedDispatcher.submit();
								return null;
							}
						});
			} else {
				mapRedDispatcher = null;
				getUserGroupInformation().doAs(
						new PrivilegedExceptionAction<Void>() {
							public Void run() throws Exception {
								sparkDispatcher = new SparkDispatcher(getConf(), args, userName, password);
								sparkDispatcher.submit();
								return null;
							}
						});
			}
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			throw e;
		}
	}

	/**
	 * Checks if SAS EP Spark Continuous Session is running.
	 * 
	 * @return true if running else false.
	 */
	public boolean isSparkEPCSRunning() {
		return SparkEPCSDispatcher.isSessionRunning();
	}

	/**
	 * Start SAS EP Spark Continuous Session.
	 * 
	 * @param argsVector
	 *            command-line arguments.
	 * @return string containing trackingURL of the Spark Yarn Cluster.
	 * @throws Exception
	 */
	public String startSparkEPCS(Vector<String> argsVector) throws Exception {
		final String[] args = getStringArrayFromVector(argsVector);

		try {
			// Returns the tracking URL of the session, whether it was already running or has just
			// been started.
			String result = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<String>() {
						public String run() throws Exception {
							SparkEPCSDispatcher epcsDispatcher = new SparkEPCSDispatcher(
									getConf(), args, userName, password);
							return epcsDispatcher.startSparkEPCS();
						}
					});
			return result;
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			throw e;
		}
	}

	/**
	 * Stop SAS EP Spark Continuous Session.
	 * 
	 * @throws Exception
	 */
	public void stopSparkEPCS() throws Exception {
		try {
			SparkEPCSDispatcher.stopSparkEPCS();
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			throw e;
		}
	}

	/**
	 * Execute scala program on SAS EP Spark Continuous Session with the
	 * specified command-line arguments.
	 * 
	 * @param argsVector
	 *            command-line arguments.
	 * @return 0 on success, -1 otherwise.
	 * @throws Exception
	 */
	public int executeScalaProgram(Vector<String> argsVector) throws Exception {
		final String[] args = getStringArrayFromVector(argsVector);

		try {
			Integer result = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<Integer>() {
						public Integer run() throws Exception {
							SparkEPCSDispatcher epcsDispatcher = new SparkEPCSDispatcher(
									getConf(), args, userName, password);
							// The boolean result is mapped to 0 for success and -1 for failure.
							if (epcsDispatcher.executeScalaProgram()) {
								return 0;
							}
							return -1;
						}
					});
			return result;
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			throw e;
		}
	}

	/**
	 * Provide trackingURL string which shows the progress of the SASEP job. It
	 * only shows progress of the last submitted job.
	 * 
	 * @return string containing trackingURL of the Hadoop Job.
	 */
	public String getTrackingURL() {
		// MapReduce takes priority over Spark, and the running session is used only when neither
		// dispatcher has been set.
		if (mapRedDispatcher != null) {
			return mapRedDispatcher.getTrackingURL();
		} else if (sparkDispatcher != null) {
			return sparkDispatcher.getTrackingURL();
		} else if (SparkEPCSDispatcher.isSessionRunning()) {
			return SparkEPCSDispatcher.getSessionTrackingURL();
		}

		return null;
	}

	/**
	 * Returns {@link com.ralnoro.hadoop.ep.client.JobSummary} for the last Job
	 * executed on the cluster.
	 * 
	 * @throws IOException
	 */

	public JobSummary getJobSummary() throws IOException {
		// Returns null when no job has been dispatched by this client.
		if (mapRedDispatcher != null) {
			return mapRedDispatcher.getJobSummary();
		} else if (sparkDispatcher != null) {
			return sparkDispatcher.getJobSummary();
		}
		return null;
	}

	/**
	 * Returns {@link com.ralnoro.hadoop.ep.client.JobSummary} for the specified Job
	 * number.
	 * 
	 * @param jobNumber
	 *            job number
	 */

	public JobSummary getJobSummary(int jobNumber) {
		// Only MapReduce jobs can be looked up by number; in every other case this returns null.
		if (mapRedDispatcher != null) {
			return mapRedDispatcher.getJobSummary(jobNumber);
		}
		return null;
	}

	/**
	 * Wait for the SAS EP job to complete its processing.
	 * 
	 * @return 0 on success, -1 if job is failed.
	 * @throws IOException
	 */
	public int waitForCompletion() throws IOException {
		try {
			Integer rc = getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<Integer>() {
						public Integer run() throws Exception {
							// MapReduce is checked before Spark here, as in
							// getTrackingURL; with no dispatched job the result is -1.
							if (mapRedDispatcher != null) {
								if (mapRedDispatcher.waitForCompletion())
									return 0;
							} else if (sparkDispatcher != null) {
								if (sparkDispatcher.waitForCompletion())
									return 0;
							}
							return -1;
						}
					});
			return rc;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private String[] getStringArrayFromVector(Vector<String> argsVector) {
		// Null or empty input gives an empty array, never null.
		if (argsVector == null || argsVector.size() == 0) {
			return new String[0];
		}

		int size = argsVector.size();
		String[] args = new String[size];
		for (int i = 0; i < size; i++) {
			args[i] = argsVector.get(i);
		}
		return args;
	}

	private void hdfsCopyFile(String srcFile, String destFile,
			final boolean isFromLocal) throws IOException {

		final String srcFileName = srcFile;
		final String destFileName = destFile;

		try {
			getUserGroupInformation().doAs(
					new PrivilegedExceptionAction<Object>() {
						public Object run() throws Exception {
							Path src = new Path(srcFileName);
							Path dest = new Path(destFileName);

							// The file system is taken from the HDFS side of the copy: the
							// destination when copying from local, the source when copying to
							// local.
							if (isFromLocal) {
								FileSystem fs = dest.getFileSystem(getConf());
								fs.copyFromLocalFile(src, dest);
							} else {
								FileSystem fs = src.getFileSystem(getConf());
								fs.copyToLocalFile(src, dest);
							}
							return null;
						}
					});
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
