package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperUtil;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.HiveHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.hadoop.ep.security.SecurityUtil;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionDatasetHolder;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.security.DelegationTokenIdentifier;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.log4j.Logger;

import org.apache.hive.jdbc.HiveConnection;

public class HdepClient extends Configured {
	private static final Logger logger = Logger.getLogger(HdepClient.class);

	private static HdepClient hdepClient = null;
	private MapRedDispatcher mapRedDispatcher;
	private SparkDispatcher sparkDispatcher;
	private String userName;
	private CipherInfo userPWDCipherInfo;
	private CipherInfo authTokenCipherInfo;
	private boolean isDatabricks;
	private String clusterId;

	static {
        logger.info("HDEPCLI JAR version: " + Version.SAS_EP_LOCAL_VERSION + "/" + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
        logger.info("SECURITY enabled: " + UserGroupInformation.isSecurityEnabled());

        if (UserGroupInformation.isSecurityEnabled()) {
            try {
                logger.info("  - Keytab based login: " + UserGroupInformation.isLoginKeytabBased());
                logger.info("  - Ticket based login: " + UserGroupInformation.isLoginTicketBased());
            } catch(IOException ex) { }
        }
    }

    /**
     * Get the HdepClient instance
     * @param userName 	user name used to access Hadoop cluster
	 * @param userPWD 	password of the Hadoop cluster user
	 * @param authToken Databricks authentication token
	 * @return HdepClient instance
     * @throws IOException
     */
    public static HdepClient getOrCreateHdepClient(String userName, String userPWD, String authToken) throws IOException {
        // Only the first call creates the instance. Later calls return it unchanged and ignore
        // their userName, userPWD and authToken arguments.
        if (hdepClient == null) {
            synchronized(HdepClient.class) {
                if (hdepClient == null)
                    hdepClient = new HdepClient(userName, userPWD, authToken);
            }
        }
        return hdepClient;
    }

	/**
	 * Constructor
	 * @param userName 	user name used to access Hadoop cluster
	 * @param userPWD 	password of the Hadoop cluster user
	 * @param authToken Databricks authentication token
	 */
	public HdepClient(String userName, String userPWD, String authToken) throws IOException {
		this.userName = userName;
		// The password and token are kept only inside CipherInfo wrappers; a null token (the
		// two-argument constructor) is wrapped the same way.
		this.userPWDCipherInfo = new CipherInfo(userPWD);
		this.authTokenCipherInfo = new CipherInfo(authToken);

		// Basic Hadoop cluster configuration
		setConf(new Configuration());

        UtilityFunctions.loadIntoConfigurationFromClasspath(getConf(), "hive-site.xml");
	}

	/**
	 * Constructor without an authentication token
	 * @param userName 	user name used to access Hadoop cluster
	 * @param userPWD 	password of the Hadoop cluster user
	 */
	public HdepClient(String userName, String userPWD) throws IOException {
		this(userName, userPWD, null);
	}

	public void setDatabricks() {
		isDatabricks = true;
	}
	
	public void resetDatabricks() {
		isDatabricks = false;
	}
	
	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}
	
	public String getClusterId() {
		return clusterId;
	}
	
	/**
	 * Set the user name used to access Hadoop cluster
	 * @param userName
	 */
	public void setUsername(String userName) throws IOException {
		this.userName = userName;
	}

	/**
	 * Set the password of the Hadoop cluster user (in clear text)
	 * @param userPWD Hadoop cluster user's password
	 */
	public void setPassword(String userPWD) throws IOException {
		this.userPWDCipherInfo = new CipherInfo(userPWD);
	}
	
	/**
	 * Set the Databricks authentication token
	 * @param authToken authentication token
	 */
	public void setAuthToken(String authToken) throws IOException {
		this.authTokenCipherInfo = new CipherInfo(authToken);
	}

	/**
	 * Get UserGroupInformation object used to log in to the Hadoop cluster
	 * @return UserGroupInformation object
	 */
	private UserGroupInformation getUserGroupInformation() throws IOException {
		return SecurityUtil.getUserGroupInformation(getConf(), userName);
	}

	/**
	 * Validate the security settings
	 * when the Hadoop cluster is secure and ticket based login mode is used, userName should not be specified
	 * @param userName
	 * @return false if a user name is given while ticket based login is used, otherwise true
	 */
	public boolean validateSecuritySettings(String userName) throws IOException {
		// The user-name check only applies when security is on and the login came from a ticket
		// cache. In every other mode any name is accepted.
		if ( !UserGroupInformation.isSecurityEnabled() || !UserGroupInformation.isLoginTicketBased() ) {
			return true;
		}

		if ( userName != null && userName.length() > 0 ) {
			logger.warn("Cluster is secured with ticket based login. User name should not be specified.");
			return false;
		} 

		return true;
	}

	/**
	 * Add extra Hadoop configuration property/value. If the property's name already exists in the configuration, its value will be overwritten.
	 * @param configPropertyName configuration property's name
	 * @param configPropertyValue configuration property's value
	 */
	public void addConfigProperty(String configPropertyName, String configPropertyValue) {
		this.getConf().set(configPropertyName, configPropertyValue);
	}

	/**
	 * Get extra Hadoop configuration property's value given the name
	 * @param configPropertyName configuration property's name
	 * @return configuration property's value or null
	 */
	public String getConfigProperty(String configPropertyName) {
		return this.getConf().get(configPropertyName, null);
	}

	public int getVersionMajor() {
		return this.getConf().getInt(InputParms.SAS_EP_VERSION_MAJOR.getConfigParm(), -1);
	}

	public int getVersionMinor() {
		return this.getConf().getInt(InputParms.SAS_EP_VERSION_MINOR.getConfigParm(), -1);
	}

	public int getVersionDelta() {
		return this.getConf().getInt(InputParms.SAS_EP_VERSION_DELTA.getConfigParm(), -1);
	}

	public String getVersionImplementation() {
		return this.getConf().get(InputParms.SAS_EP_VERSION_IMPLEMENTATION.getConfigParm(), "NOT_SET");
	}

	public String getHdpVersion() {
		return this.getConf().get(InputParms.SAS_EP_HDP_VERSION.getConfigParm());
	}

    public int getVersion() {
        // This packs the three parts as decimal digits, e.g. 1.2.3 gives (1*10+2)*10+3 = 123. The
        // result is only unambiguous while minor and delta stay in 0..9. When none are set, each
        // part is -1, giving (-10-1)*10-1 = -111.
        return (getVersionMajor() * 10 + getVersionMinor()) * 10 +getVersionDelta();
    }

	public String getEPHome() {
		return this.getConf().get(InputParms.SAS_EP_HOME.getConfigParm(), "NOT_SET");
	}

	public String getTKPath() {
		return this.getConf().get(InputParms.SAS_EP_TKPATH.getConfigParm(), "NOT_SET");
	}

	public String getTKPlaypen() {
		return this.getConf().get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "NOT_SET");
	}

	public String getLDPreload() {
		return this.getConf().get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), "NOT_SET");
	}

	public String getEPClassPath() {
		return this.getConf().get(InputParms.SAS_EP_CLASSPATH.getConfigParm(), "NOT_SET");
	}

	public String getEPConfigTimestamp() {
		return this.getConf().get(InputParms.SAS_EP_CONFIG_TIMESTAMP.getConfigParm(), "NOT_SET");
	}

	public String getOsName() {
		return OSInformation.getOsName();
	}

	public String getOsArchitecture() {
		return OSInformation.getOsArchitecture();
	}

	/**
	 * Refresh the SAS EP configurations from the cluster
	 */
	public synchronized void loadEPConfiguration() throws IOException {
		try {
			// The configuration is read from the cluster as the resolved user. Any failure,
			// checked or not, is logged and rethrown wrapped in an IOException.
			getUserGroupInformation().doAs((PrivilegedExceptionAction<Void>) () -> {
				EpConfiguration.augment(this.getConf());
				return null;
			});
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			throw new IOException(e);
		}

		// set the environment variable when HDP_VERSION is retrieved from the cluster
        String hdpVersion = this.getConf().get(InputParms.SAS_EP_HDP_VERSION.getConfigParm());
        // HDP_VERSION is exported to the JVM environment only when the cluster supplied a value.
        // An earlier value is left in place otherwise.
        if ( hdpVersion != null ) {
            UtilityFunctions.setJVMEnvironmentVariable("HDP_VERSION", hdpVersion);
        }
	}

	/**
	 * Performs the same function as the File.exists() but works on the remote Hadoop server
	 * @param fileName The fully qualified file (or directory) to test on the Hadoop server
	 * @return Whether the file exists
	 */
	public boolean isExist(String fileName) throws IOException {
		try {
			return (boolean) getUserGroupInformation().doAs((PrivilegedExceptionAction<Boolean>) () -> UtilityFunctions.isFileExist(getConf(), fileName));
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Performs the same function as the File.isDirectory() but works on the remote Hadoop server
	 * @param fileName The fully qualited directory to test on the Hadoop server
	 * @return Whether the directory exists
	 */
	public boolean isDirectory(String fileName) throws IOException {
		try {
			return (boolean) getUserGroupInformation().doAs((PrivilegedExceptionAction<Boolean>) () -> UtilityFunctions.isDirectory(getConf(), fileName));
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Delete a remote directory recursively, this method can be used to delete a file too.
	 * @param pathName The fully qualified name of the directory to be deleted
	 * @return Whether the directory was deleted
	 */
	public boolean deleteFile(String pathName) throws IOException {
		try {
			return (boolean) getUserGroupInformation().doAs((PrivilegedExceptionAction<Boolean>) () -> UtilityFunctions.deleteFolderRecursively(getConf(), pathName));
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Create a remote path including any parent directories if they do not exist
	 * @param folderName The fully qualified path of the remote folder to be created
	 * @return Whether the path was created
	 */
	public boolean makeDirectory(String folderName) throws IOException {
		try {
			return (boolean) getUserGroupInformation().doAs((PrivilegedExceptionAction<Boolean>) () -> UtilityFunctions.makeDirectory(getConf(), folderName));
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Copy a file from the local disk to HDFS
	 * @param source The fully qualified file path on the local disk
	 * @param target The fully qualified file path of the target in HDFS 
	 * @throws IOException
	 */
	public void copyFromLocalFile(String source, String target) throws IOException {
		hdfsCopyFile(source, target, true);
	}

	/**
	 * Copy a file from HDFS to  the local disk 
	 * @param source The fully qualified file path in HDFS
	 * @param target The fully qualified file path of the target on the local disk
	 * @throws IOException
	 */
	public void copyToLocalFile(String source, String target) throws IOException {
		hdfsCopyFile(source, target, false);
	}

	/**
	 * Checks if sentry record service is installed
	 * @return true if sentry record service is installed otherwise false
	 */
	public boolean isSentryRecordServiceInstalled() {
		return SecurityUtil.isSentryRecordServiceInstalled();
	}
	
	/**
	 * Checks if Hive LLAP is enabled
	 * @return true if Hive LLAP is enabled. Otherwise return false
	 */
    public boolean isHiveLLAP() {
        return UtilityFunctions.isHiveLLAP(this.getConf());
    }

	/**
	 * Returns the Endianness of the native OS
	 * @return the native byte order
	 */
	public int getNativeByteOrder() { 
		return OSInformation.getNativeByteOrder();
	}

	/**
	 * Creates a file on the Hadoop cluster
	 * @param fileName The name of the file that will be created on the remote Hadoop server
	 * @return An OutputStream that can be used to transfer the data to the remote server
	 */
	public OutputStream createFile(String fileName) throws IOException {
		try {
			return getUserGroupInformation().doAs((PrivilegedExceptionAction<OutputStream>) () -> {
				Path pathName = new Path(fileName);
				FileSystem fileSystem = pathName.getFileSystem(getConf());
				return fileSystem.create(pathName);
			});	
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Copies the contents of an InputStream to the Hadoop server 
	 * @param inputStream An InputStream, usually from a local file to be copied to the server
	 * @param fileName The fully qualified file pathname that will be used to create the remote file on the server
	 * @param bufferSize This is the buffer size used to copy the data, this can be tuned to achieve better throughput
	 */
	public void writeToFile(InputStream inputStream, String fileName, int bufferSize) throws IOException {
		try {
			getUserGroupInformation().doAs((PrivilegedExceptionAction<Void>) () -> {
				Path pathName = new Path(fileName);
				FileSystem fileSystem = pathName.getFileSystem(getConf());
				OutputStream outputStream = fileSystem.create(pathName);
				if ( outputStream != null ) { 
					// Passing true makes IOUtils.copyBytes close both streams when it finishes, so
					// the caller's inputStream is closed by this call.
					IOUtils.copyBytes(inputStream, outputStream, bufferSize, true);
				}

				return null;
			});		
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Reads a file from HDFS 
	 * @param fileName Fully qualified file name to be opened on the remote Hadoop server
	 * @return An InputStream which can be used to read from this file
	 */
	public InputStream openFile(String fileName) throws IOException {
		try {
			return getUserGroupInformation().doAs((PrivilegedExceptionAction<InputStream>) () -> {
				Path pathName = new Path(fileName);
				FileSystem fileSystem = pathName.getFileSystem(getConf());
				return fileSystem.open(pathName);
			});
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Return the length of the file
	 * @param fileName Fully qualified file name to be inspected on the remote Hadoop server
	 * @return The length of the file, there are two special vaules:
	 *         -1L: This file is not a real file, it may be a folder
	 *         -2L: This file does not exist in HDFS
	 */
	public long getFileSize(String fileName) throws IOException {
		try {
			return (long)  getUserGroupInformation().doAs((PrivilegedExceptionAction<Long>) () -> {
				long fileLength;
				Path pathName = new Path(fileName);
				FileSystem fileSystem = pathName.getFileSystem(getConf());
				// A path that exists but is not a plain file (e.g. a directory) yields -1. A
				// missing path yields -2. Only a real file returns its length, which may be 0.
				if (fileSystem.exists(pathName)) {
					FileStatus fileStatus = fileSystem.getFileStatus(pathName);
					if (fileStatus.isFile()) {
						fileLength = fileStatus.getLen();
					}
					else {
						fileLength = -1;
					}
				} else {
					fileLength = -2;
				}
				return fileLength;
			});
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Get table metadata into XML format
	 * @param schemaName Hive database name, please check Hive documentation for this term
	 * @param tableName Hive table name
	 * @return byte array in XML format containing the table schema
	 */
	public byte[] getTableMetadata(String schemaName, String tableName) throws IOException {
	    // A null database name means the Hive database "default". The final copy is needed because
	    // the lambda can only capture effectively final variables.
	    if (schemaName == null)
	        schemaName = "default";

	    final String fschemaName = schemaName;
		try {
			return  getUserGroupInformation().doAs((PrivilegedExceptionAction<byte[]>) () -> {
				JobConf jobConf = new JobConf();
				jobConf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), tableName);
				jobConf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), fschemaName);
				HCatWrapperUtil.configureHCatalog(jobConf, fschemaName, tableName);
				Hdmd inputHDMD = HCatWrapperUtil.getHdmd(jobConf);
				return HdmdFactory.createXml(inputHDMD);
			});
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Check Hive table existence
	 * @param schemaName Hive database name, please check Hive documentation for this term
	 * @param tableName Hive table name
	 * @return true if the table exists in the specified Hive database, otherwise false
	 */
    public boolean doesTableExist(String schemaName, String tableName) throws IOException {
        // Same defaulting as getTableMetadata: a null database name means "default".
        if (schemaName == null)
            schemaName = "default";

        final String fschemaName = schemaName;
        try {
            return (boolean) getUserGroupInformation().doAs((PrivilegedExceptionAction<Boolean>) () -> {
                return MetadataHelper.doesTableExist(this.getConf(), fschemaName, tableName);
            });
        }
        catch (InterruptedException ie) {
            throw new IOException(ie);
        }
    }

	/**
	 * Serialize and write argument vector to file, and return a Java command string
	 * 
	 * @param argsVector the argument vector
	 * @param tempFolder the temporary folder on the landing page
	 * @return String a java command dispatch prepared to run on the real Hadoop node and calls Dispatcher with -oozie flag to pickup this file
	 * @throws IOException
	 */
	public String serializeArgumentsVectorToFile(Vector<String> argsVector, String tempFolder) throws IOException
	{
		// A random UUID gives each argument file a unique name, so concurrent dispatches into the
		// same temp folder do not overwrite each other.
		String fileName = tempFolder + "/" + UUID.randomUUID().toString() + ".args";
		
		ByteArrayOutputStream bufferOS = new ByteArrayOutputStream();
		ObjectOutputStream objectOS = new ObjectOutputStream(bufferOS);
		objectOS.writeObject(argsVector);
		// Flush before toByteArray, otherwise serialized bytes still held in the
		// ObjectOutputStream's block buffer would be missing from the array.
		objectOS.flush();
		byte[] buffer = bufferOS.toByteArray();
		objectOS.close();
		bufferOS.close();
		
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		// The whole serialized vector is copied in a single buffer of its own length. writeToFile
		// closes the byte stream once it is done.
		writeToFile(bais, fileName, buffer.length);
			
		StringBuilder dispatchCommand = new StringBuilder();
		// <Dispatcher class name> -oozie <fileName>
		dispatchCommand.append(Dispatcher.class.getName());
        
		dispatchCommand.append(" -oozie ");
		dispatchCommand.append(fileName);

		logger.info("Oozie Java command: [" + dispatchCommand.toString() + "]");
        
		return dispatchCommand.toString();
	}
	
	/**
	 * Launch SASEP Map/Reduce job with given program arguments given the arguments in String vector
	 * 
	 * @param argsVector vector containing program arguments
	 */
	public void dispatch(Vector<String> argsVector) throws Exception {
        String[] args = UtilityFunctions.getStringArrayFromVector(argsVector);
        try {
            // Either option routes to the Spark dispatcher; any other arguments go to Map/Reduce.
            // The unused dispatcher is cleared first, so getTrackingURL, getJobSummary and
            // waitForCompletion only ever find the one submitted last.
            if ( Dispatcher.isOptionSet(args, "-spark") || Dispatcher.isOptionSet(args, "-databricks") ) {
                mapRedDispatcher = null;
                getUserGroupInformation().doAs((PrivilegedExceptionAction<Void>) () -> {
                    sparkDispatcher = new SparkDispatcher(this.getConf(), args, userName, userPWDCipherInfo, authTokenCipherInfo);
                    sparkDispatcher.submit();

                    return null;
                });
            } else {
                sparkDispatcher = null;
                getUserGroupInformation().doAs((PrivilegedExceptionAction<Void>) () -> {
                    mapRedDispatcher = new MapRedDispatcher(this.getConf(), args, userName, userPWDCipherInfo, authTokenCipherInfo);
                    mapRedDispatcher.submit();

                    return null;
                });
            }
        } catch (Exception e) {
            logger.error("Exception occurred", e);
            sparkDispatcher = null;
            mapRedDispatcher = null;
            throw e;
        }
	}
	
	/**
	 * Check if the SAS Embedded Process Continuous Server(EPCS) is currently running
	 * @return true if EPCS is running otherwise false
	 */
	public boolean isSparkEPCSRunning() {
		return SessionManager.isSessionRunning();
	}

	/**
	 * Start the SAS Embedded Process Continuous Server(EPCS)
	 * @param argsVector vector containing program arguments
	 * @return tracking URL
	 */
	public String startSparkEPCS(Vector<String> argsVector) throws Exception {
		// When a session is already running, its tracking URL is returned and argsVector is not
		// used at all.
		if (SessionManager.isSessionRunning()) {
			logger.info("The SAS Embedded Process is already started.");
			return SessionManager.getRunningSession().getTrackingURL();
		}
		
        String[] args = UtilityFunctions.getStringArrayFromVector(argsVector);

        EPCSDispatcher epcsDispatcher = new EPCSDispatcher(args, userName, userPWDCipherInfo, authTokenCipherInfo);

        // The Databricks and Livy (-resturl) sessions are started without doAs. Only the legacy
        // session is started as the cluster user.
        if (isDatabricks)
            return epcsDispatcher.startEPContinuousSession("databricks");
        else {
            if (Dispatcher.isOptionSet(args, "-resturl"))
                return epcsDispatcher.startEPContinuousSession("livy");
            else {
                try {
                    return getUserGroupInformation().doAs(
                        (PrivilegedExceptionAction<String>) () -> epcsDispatcher.startEPContinuousSession("legacy"));
                } catch (Exception e) {
                    logger.error("Exception occurred", e);
                    throw e;
                }
            }
        }
	}

	/**
	 * Stop the SAS Embedded Process Continuous Server(EPCS) by closing the running session
	 */
	public void stopSparkEPCS() throws Exception {
		logger.info("Stopping SAS Embedded Process.");

		if ( SessionManager.isSessionRunning() ) {
			SessionManager.closeSession();
		}
	}
	
	/**
	 * Get Spark Dataset metadata (StructType) as byte array
	 * @param datasetName Spark Dataset name (spark session must be active) 
	 * @param dbMaxText longest length of an individual character strings (VARCHAR) in a table
	 * @return HDMD (Hadoop Descriptor Metadata) data as bytes in XML format
	 */
	public byte[] getDatasetMetadata(String datasetName, int dbMaxText) throws IOException {
		if ( !SessionManager.isSessionRunning() ) {
			String message = "The SAS Embedded Process is not started.";
			logger.error(message);
			throw new IOException(message);
		}

		// use the default dbMaxText if the value is not valid
		if ( dbMaxText <= 0 ) {
			dbMaxText = 1024;
		}
		
		if ( SessionManager.isLegacySessionRunning() ) {
			RowMetadataRequest request = new RowMetadataRequest();
			request.setDatasetName(datasetName);

			Session session = SessionManager.getRunningSession();
			RowMetadata rowMetadata = session.requestDatasetMetadata(request);
			// If the legacy session does not confirm the metadata, the failure is logged and an
			// empty array is returned instead of an exception.
			if (rowMetadata.getStatus() != RowMetadata.STATUS_ROW_METADATA_RECEIVED) {
				logger.info("Failed to retrieve metadata for dataset " + datasetName + ":\n" + rowMetadata.getMessage());
				return (new byte[0]);
			}
			
			return SessionDatasetHolder.convertStructTypeToHDMDBytes(rowMetadata.getSchema(), Integer.valueOf(dbMaxText).intValue());
		} else if ( SessionManager.isLivySessionRunning() || SessionManager.isDatabricksSessionRunning() ) {
			Session session = SessionManager.getRunningSession();
			
			String hdmd = "";
			// The dataset name and length are inlined into Scala source that runs in the remote
			// shell. datasetName must therefore be a valid Scala identifier bound in that session.
			String program = "print(SessionDatasetHolder.convertStructTypeToHDMDString(" + datasetName + ".schema, " + dbMaxText +"));";
            ExecutionRequest request = new ExecutionRequest();
            request.setSourceCode(program.getBytes());
            request.setScalaMode(ScalaMode.SHELL);
			if ( session.execute(request, "SCALA") ) {
                hdmd = request.getMessage();
                if ( hdmd != null && hdmd.length() > 0 ) 
                	return hdmd.getBytes();
			}
		}
			
		// An empty array means no metadata: the remote call failed, it printed nothing, or the
		// running session is of none of the three known kinds.
		return (new byte[0]);
	}
	
	/**
	 * Return the last execution message
	 * @return the last execution message of the running session, or a generic message if none is running
	 */
	public String getLastExecutionMessage() {
		if (SessionManager.isSessionRunning()) {
			return SessionManager.getRunningSession().getLastExecutionMesage();
		}

		// otherwise return generic message
		return "The SAS Embedded Process is not started.";
	}
		
	/**
	 * Launch Scala Program with given program arguments given the arguments in String vector
	 * @param argsVector vector containing program arguments
	 */
	public int executeScalaProgram(Vector<String> argsVector) throws Exception {
		// Scala programs can only run inside an already started session; this method never starts
		// one.
		if ( !SessionManager.isSessionRunning() ) {
			throw new IOException("SAS Embedded Process is not started.");
		}
		
        String[] args = UtilityFunctions.getStringArrayFromVector(argsVector);

		EPCSDispatcher epcsDispatcher = new EPCSDispatcher(args, userName, userPWDCipherInfo, authTokenCipherInfo);
		// A boolean result from the dispatcher is mapped to the usual exit code: 0 for success, -1
		// for failure.
		if (epcsDispatcher.executeScalaProgram()) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Get the tracking URL
	 */
	public String getTrackingURL() {
		// The Map/Reduce dispatcher is checked before Spark and before any running session. This
		// method returns null only when none of the three is active.
		if (mapRedDispatcher != null) {
			return mapRedDispatcher.getTrackingURL();
		}
		else if (sparkDispatcher != null) {
			return sparkDispatcher.getTrackingURL();
		}
		else if ( SessionManager.isSessionRunning() ) {
			return SessionManager.getRunningSession().getTrackingURL();			
		}

		// otherwise return null
		return null;
    }

	/**
	 * Get the job summary, all jobs are going to modify the metrics stored in this JobSummary object
	 * @return JobSummary can be null
	 */
	public JobSummary getJobSummary() throws IOException {
		if (mapRedDispatcher != null) {
			return mapRedDispatcher.getJobSummary();
		}
		else if (sparkDispatcher != null) {
			return sparkDispatcher.getJobSummary();
		}
		else {
		    return null;
        }
	}

	/**
	 * Get the job summary for specific job
	 * @param jobIndex job index
	 * @return JobSummary can be null
	 */
	public JobSummary getJobSummary(int jobIndex) {
		// Per-job summaries exist only for Map/Reduce. After a Spark dispatch this always returns
		// null.
		if (mapRedDispatcher != null) {
			return mapRedDispatcher.getJobSummary(jobIndex);
		}
		else {
			return null;
		}
	}

	/**
	 * Wait for the current job(s) to complete
	 * @return 0 if the job completed successfully, otherwise -1
	 */
	public int waitForCompletion() throws IOException {
		try {
			return (int) getUserGroupInformation().doAs((PrivilegedExceptionAction<Integer>) () -> {
				// Stays -1 when no job was dispatched or the active dispatcher reports failure.
				int exitCode = -1;
				if (sparkDispatcher != null) {
					if (sparkDispatcher.waitForCompletion()) {
						exitCode = 0;
					}
				}
				else if (mapRedDispatcher != null && mapRedDispatcher.waitForCompletion()) {
					exitCode = 0;
				}
				return exitCode;
			});
		} catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Destroy cached password
	 */
	public void destroyPasswordCipherInfo() {
        if ( userPWDCipherInfo != null ) {
        	userPWDCipherInfo.destroy();
        	// Clearing the field makes repeated calls no-ops. Dispatchers created afterwards
        	// receive a null password.
        	userPWDCipherInfo = null;
        }
    }

	/**
	 * Destroy authentication token
	 */
	public void destroyAuthTokenCipherInfo() {
		if ( authTokenCipherInfo != null ) {
			authTokenCipherInfo.destroy();
			// Like the password, the token is cleared so it is destroyed at most once; later
			// dispatchers get null.
			authTokenCipherInfo = null;
		}
	}

	/**
	 * Returns the location of a serialized file on the landing page if Hive Delegation Token is required
	 * Otherwise return null
	 * @param hiveServer HiveServer2 hostname
	 * @param hivePort HiveServer2 port
	 * @param schemaName Hive database name
	 * @param tempFolder temporary folder to store the serialized Hive token
	 */
	public synchronized String handleHiveDelegationToken(final String hiveServer, final int hivePort, final String schemaName, final String tempFolder) throws IOException {
		// Without Hadoop security no token file is written and null is returned. The JDBC
		// connection is not opened at all.
		if ( !UserGroupInformation.isSecurityEnabled() ) {
			// Hive Delegation Token is not required
			return null;
		}

		try {
			return getUserGroupInformation().doAs((PrivilegedExceptionAction<String>) () -> {
				String portString = null;
				// A port of zero or below is passed on as null.
				if ( hivePort > 0 ) {
					portString = Integer.toString(hivePort);
				}

				return extractHiveDelegationToken(hiveServer, portString, schemaName, tempFolder);
			});
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	/**
	 * Returns the location of a serialized file on the landing page if Hive Metastore Delegation Token is required
	 * Otherwise return null
	 * @param tempFolder temporary folder to store the serialized Hive Metastore token
	 */
	public synchronized String handleHiveMetastoreDelegationToken(final String tempFolder) throws IOException {
		// As with the HiveServer2 token, nothing is fetched or written when security is off.
		if ( !UserGroupInformation.isSecurityEnabled() ) {
			// Hive MetaStore Delegation Token is not required
			return null;
		}

		try {
			return getUserGroupInformation().doAs((PrivilegedExceptionAction<String>) () -> extractHiveMetastoreDelegationToken(tempFolder));
		}
		catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}

	private String extractHiveDelegationToken(final String hiveServer, final String hivePort, final String schemaName, String tempFolder) throws IOException {
		Configuration configuration = getConf();
		// The token is requested for the short name of the user the caller is running as inside
		// doAs. That user need not be the configured userName.
		String realUser = UserGroupInformation.getCurrentUser().getShortUserName();
		String principal = configuration.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());

		logger.info("Extracting Hive delegation token from JDBC connection: [" + principal + "]");

		// Only the password is passed to HiveHelper; the Databricks token is not used for
		// HiveServer2.
		HiveHelper hiveHelper = new HiveHelper(configuration, hiveServer, hivePort, realUser, userPWDCipherInfo, null, false);
		Connection connection = null;
		try {
			connection = hiveHelper.getConnection(schemaName, false);
            String tokenStr;
            // A connection from the shaded Hive driver is a different class from
            // org.apache.hive.jdbc.HiveConnection, so casting it would throw ClassCastException.
            // It is matched by class name and getDelegationToken is invoked by reflection instead.
            if (connection.getClass().getName().equals("shadehive.org.apache.hive.jdbc.HiveConnection"))
                tokenStr = (String) connection.getClass().getMethod("getDelegationToken", String.class, String.class).invoke(connection, realUser, principal);
            else
                tokenStr = ((org.apache.hive.jdbc.HiveConnection) connection).getDelegationToken(realUser, principal);
			Token<DelegationTokenIdentifier> token = new Token<>();
			// The JDBC driver returns the token URL-encoded; it is decoded into a Hadoop Token
			// before being serialized to the landing page.
			token.decodeFromUrlString(tokenStr);

			return UtilityFunctions.writeTokenToFile(configuration, tempFolder, token);
		} catch (SQLException se) {
			logger.error("Exception occurred", se);
			throw new IOException(se);
		} catch (ReflectiveOperationException re) {
			logger.error("Exception occurred", re);
			throw new IOException(re);
		} finally {
			// An SQLException from close is rethrown as an IOException. Java then discards any
			// exception already leaving the try block.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException se) {
					logger.error("Exception occurred", se);
					throw new IOException(se);
				}
			}
		}
	}

	private String extractHiveMetastoreDelegationToken(String tempFolder) throws IOException {
		Configuration configuration = getConf();
		String realUser = UserGroupInformation.getCurrentUser().getShortUserName();
		String principal = configuration.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());
		HiveMetaStoreClient hiveMetaStoreClient = null;

		try {
			logger.info("Extracting HiveMetaStore delegation token from HiveMetaStoreClient: [" + principal + "]");
			hiveMetaStoreClient = MetadataHelper.getHiveMetaStoreClient(configuration);
			String tokenStr = hiveMetaStoreClient.getDelegationToken(realUser, principal);
			Token<DelegationTokenIdentifier> token = new Token<>();
			token.decodeFromUrlString(tokenStr);

			return UtilityFunctions.writeTokenToFile(configuration, tempFolder, token);
		}
		catch (Exception e) {
			logger.error("Exception occurred", e);
			throw new IOException(e);
		}
		finally {
			// Closing happens only if a client was actually obtained. It is done through
			// MetadataHelper rather than on the local reference.
			if ( hiveMetaStoreClient != null ) {
				MetadataHelper.closeHiveMetaStoreClient();
			}
		}
	}

	/**
	 * Internal function which performs the hdfsCopy
	 * @param source The fully qualified source file path
	 * @param target The fully qualified target file path
	 * @param fromLocal if true, the source is the local disk, otherwise it is HDFS
	 * @throws IOException
	 */
	private void hdfsCopyFile(String source, String target, boolean fromLocal) throws IOException {
		try {
			getUserGroupInformation().doAs((PrivilegedExceptionAction<Void>) () -> {
				UtilityFunctions.hdfsCopyFile(getConf(), source, target, fromLocal);
				return null;
			});
		} catch (Exception e) {
			logger.error("Exception occured", e);
			throw new IOException(e);
		}
	}
}
