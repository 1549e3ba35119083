package com.ralnoro.hadoop.ep.sequencefile;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.logging.AbstractLogger;
import com.ralnoro.hadoop.ep.logging.LoggerFactory;
import com.ralnoro.hadoop.ep.record.InputRecordContainer;
import com.ralnoro.hadoop.ep.record.OutputRecordContainer;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.compress.CompressionCodec;

/**
 * A static-only factory. Every method builds a fresh Hadoop Configuration with fs.defaultFS set to
 * the given server, then sets the user on the new container.
 */
public class SASSequenceFileFactory {

	static private AbstractLogger logger = LoggerFactory.getLogger(SASSequenceFileFactory.class);

	private SASSequenceFileFactory() {
	}

	/**
	 * Method to create an OutputRecordContainer given the HDFS server and
	 * job properties.
	 * 
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param jobProperties
	 *            Properties necessary to open the file for writing.
	 * @param compressionType
	 *            The Compression Type
	 * @param codec
	 *            if applicable, the code class
	 * @return The OutputRecordContainer
	 * @throws IOException
	 *             if an IO error occurs
	 */
	private static OutputRecordContainer createOutputRecordContainerWithProperties(String hdfsServer,
			String userID, String password, Properties jobProperties,
			SequenceFile.CompressionType compressionType, CompressionCodec codec) throws IOException {
		final String method = "createOutputRecordContainerWithProperties";

		if (logger.isTrace)
			logger.entry(method);

		// HDFS config
		Configuration config = new Configuration();
		// The hdfsServer value becomes the default filesystem URI. Configuration.set rejects a
		// null value, so the server must not be null.
		config.set("fs.defaultFS", hdfsServer);
		
		// The password parameter is accepted but never passed to output containers; only the user
		// is, so the file is opened as that user.
		OutputRecordContainer outputContainer = new OutputRecordContainer(jobProperties, config, compressionType, codec, userID);
		
		if (logger.isTrace)
			logger.exit(method);

		return outputContainer;
	}

	/**
	 * Method to create an OutputRecordContainer for a file and metadata file name.
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param fileName
	 *            simple file name w/o extension
	 * @param metadataFileName
	 *            The physical name of the Meta Data file name.
	 * @param isOverwrite
	 *            True if file can be overwritten false file an error if file
	 *            exists
	 * 
	 * @param compressionType The Compression Type for the SequenceFile
	 * 
	 * @return the Output Data Container
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	private static OutputRecordContainer createOutputRecordContainerFlat(String hdfsServer, 
			String userID, String password, String fileName, String metadataFileName, boolean isOverwrite, SequenceFile.CompressionType compressionType, CompressionCodec codec)
			throws IOException
	{
		// The trace name differs from this method's own name, so trace entries appear under
		// createCommonOutputRecordContainer.
		final String method = "createCommonOutputRecordContainer";
		
		if (logger.isTrace)
			logger.entry(method);
		
		// HDFS config
		Configuration config = new Configuration();
		config.set("fs.defaultFS", hdfsServer);
		
		OutputRecordContainer outputContainer = new OutputRecordContainer(config, fileName, metadataFileName, isOverwrite, compressionType, codec, userID);
	
		if (logger.isTrace)
			logger.exit(method);

		return outputContainer;

	}

	/**
	 * Method to create OutputRecordContainer from job properties.
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param userID
	 *            User ID to access HDFS
	 * @param password
	 *            Password to access HDFS
	 * @param jobProperties
	 *            Properties required to write HDFS
	 * @param compressionType
	 *            The Compression Type for the SequenceFile
	 * @param codec
	 * 			  if applicable, then this is the codec that is to be used to store the data records
	 * 
	 * @return The OutputRecordContainer
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static OutputRecordContainer createOutputRecordContainer(String hdfsServer,
			String userID, String password, Properties jobProperties, SequenceFile.CompressionType compressionType, CompressionCodec codec)
					throws IOException {
		// Same as the properties-file overload, except that the properties are supplied already
		// loaded.
		return createOutputRecordContainerWithProperties(hdfsServer, userID, password,
				jobProperties, compressionType, codec);
	}

	/**
	 * Method to create OutputRecordContainer from job properties.
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param jobProperties
	 *            Properties required for creating output
	 * @param compressionType
	 *            The Compression Type for the SequenceFile
	 * @param codec
	 * 			  if applicable, then this is the codec that is to be used to store the data records		             
	 * @return The OutputRecordContainer
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static OutputRecordContainer createOutputRecordContainer(String hdfsServer,
			Properties jobProperties, SequenceFile.CompressionType compressionType, CompressionCodec codec)	throws IOException {
		// Null user and password leave the container with no explicit user.
		return createOutputRecordContainerWithProperties(hdfsServer, null, null,
				jobProperties, compressionType, codec);
	}

	/**
	 * Method to create OutputRecordContainer from a job properties file.
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param userID
	 *            User ID to access HDFS
	 * @param password
	 *            Password to access HDFS
	 * @param jobPropertiesFileName
	 *            Properties file name of the properties required to write to
	 *            HDFS
	 * @param compressionType
	 *            The Compression Type for the SequenceFile
	 * @param codec
	 * 			  if applicable, then this is the codec that is to be used to store the data records	
	 * @return The OutputRecordContainer
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static OutputRecordContainer createOutputRecordContainer(String hdfsServer,
			String userID, String password, String jobPropertiesFileName, SequenceFile.CompressionType compressionType, CompressionCodec codec)
					throws IOException {
		// The file is loaded before any Configuration is built, so a loading failure surfaces
		// before the container is created.
		Properties jobProperties = UtilityFunctions.loadProperties(jobPropertiesFileName);

		return createOutputRecordContainerWithProperties(hdfsServer, userID, password,
				jobProperties, compressionType, codec);
	}

	/**
	 * Method to create output record container from a job properties file.
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param jobPropertiesFileName
	 *            The properties file name of properties required for creating output
	 * @param compressionType
	 *            The Compression Type for the SequenceFile
	 * @param codec
	 * 			  if applicable, then this is the codec that is to be used to store the data records	
	 * @return The OutputRecordContainer
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static OutputRecordContainer createOutputRecordContainer(String hdfsServer,
			String jobPropertiesFileName, SequenceFile.CompressionType compressionType, CompressionCodec codec) throws IOException {
		Properties jobProperties = UtilityFunctions.loadProperties(jobPropertiesFileName);
		return createOutputRecordContainerWithProperties(hdfsServer, null, null,
				jobProperties, compressionType, codec);
	}

	
	/**
	 * Method to create an OutputRecordContainer for a file and metadata file name.
	 *
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param fileName
	 *            simple file name w/o extension
	 * @param metadataFileName
	 *            The physical name of the Meta Data file name.
	 * @param isOverwrite
	 *            True if file can be overwritten false file an error if file
	 *            exists
     * @param compressionType The Compression Type for the SequenceFile
	 * @param codec
	 * 			  if applicable, then this is the codec that is to be used to store the data records	
	 *
	 * @return the Output Data Container
	 *
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static OutputRecordContainer createOutputRecordContainer(String hdfsServer,
			String fileName, String metadataFileName, boolean isOverwrite, SequenceFile.CompressionType compressionType, CompressionCodec codec)
			throws IOException {
		// The flat path takes explicit data and metadata file names instead of job properties. No
		// user is set.
		return createOutputRecordContainerFlat(hdfsServer, null, null,
				fileName, metadataFileName, isOverwrite,	compressionType, codec);
	}

	/**
	 * Method to create an OutputRecordContainer for a file and metadata file name.
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param userID
	 *            The User ID
	 * @param password
	 *            The Password
	 * @param fileName
	 *            simple file name w/o extension
	 * @param metadataFileName
	 *            The physical name of the Meta Data file name.
	 * @param isOverwrite
	 *            True if file can be overwritten false file an error if file
	 *            exists
	 * @param type
	 *            The Compression Type for the SequenceFile
	 * @param codec
	 * 			  if applicable, then this is the codec that is to be used to store the data records				  
	 * @return The OutputRecordContainer
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static OutputRecordContainer createOutputRecordContainer(String hdfsServer,
			String userID, String password, String fileName, String metadataFileName, 
			boolean isOverwrite, SequenceFile.CompressionType type, CompressionCodec codec)
					throws IOException {
		// This differs from the overload above only in passing the user; the password is still
		// dropped by createOutputRecordContainerFlat.
		return createOutputRecordContainerFlat(hdfsServer, userID, password,
				fileName, metadataFileName, isOverwrite, type, codec);
	}

	
	/**
	 * Common Input Data container creation routine.
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param userID
	 *            The User ID
	 * @param password
	 *            The Password
	 * @param jobProperties
	 *            Properties required for reading input
	 * @return The input data container
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	private static InputRecordContainer commonCreateInputRecordContainerWithProperties(String hdfsServer,
			String userID, String password, Properties jobProperties)
					throws IOException {

		// The trace name is that of the public wrapper, not of this private method.
		final String method = "createInputRecordContainerWithProperties";
		if (logger.isTrace)
			logger.entry(method);

		// HDFS Config
		Configuration config = new Configuration();
		config.set("fs.defaultFS", hdfsServer);

		InputRecordContainer outputContainer = new InputRecordContainer(jobProperties, config);

		// Unlike the output paths, input containers receive both the user and the password.
		outputContainer.setUser(userID);
		outputContainer.setPassword(password);

		if (logger.isTrace)
			logger.exit(method);

		return outputContainer;
	}


	/**
	 * Common Input Data container creation routine that will create an input data container given the HDFS Server and and metadata file name
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param fileName
	 *            The file name of to open 
	 * @param metaDataFileName
	 *            The meta data file name to use to create rows from the data file.
		 * @return The input data container
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	private static InputRecordContainer createInputRecordContainerFlat(String hdfsServer,
			String userID, String password, String fileName, String metaDataFileName)
					throws IOException {

		final String method = "createInputRecordContainerFlat";
		if (logger.isTrace)
			logger.entry(method);

		// HDFS Config
		Configuration config = new Configuration();
		config.set("fs.defaultFS", hdfsServer);

		// A null metadata file name is passed through as is; the two-argument
		// createInputRecordContainer relies on this.
		InputRecordContainer outputContainer = new InputRecordContainer(config, fileName, metaDataFileName);

		outputContainer.setUser(userID);
		outputContainer.setPassword(password);

		if (logger.isTrace)
			logger.exit(method);

		return outputContainer;
	}

	/**
	 * Create Data Input container given the server and job properties.
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param userID
	 *            The User ID
	 * @param password
	 *            The Password
	 * @param jobProperties
	 *            Properties required for reading input
	 * @return The input data container
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static InputRecordContainer createInputRecordContainerWithProperties(String hdfsServer,
			String userID, String password, Properties jobProperties)
					throws IOException {

		// no TRACE
		return commonCreateInputRecordContainerWithProperties(hdfsServer, userID,
				password, jobProperties);

	}

	/**
	 * Create Data Input container given the server and job properties.
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param jobProperties
	 *            Properties required for reading input
	 * @return The input data container
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static InputRecordContainer createInputRecordContainerWithProperties(String hdfsServer,
			Properties jobProperties) throws IOException {
		// no TRACE
		return commonCreateInputRecordContainerWithProperties(hdfsServer, null, null,
				jobProperties);
	}

	/**
	 * Create Data Input container given the server and a job properties file.
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param userID
	 *            The User ID
	 * @param password
	 *            The Password
	 * @param jobPropertiesFileName
	 *            Properties file name of properties required to read HDFS
	 * @return The input data container
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static InputRecordContainer createInputRecordContainerWithPropertiesFile(String hdfsServer,
			String userID, String password, String jobPropertiesFileName)
					throws IOException {
		// no TRACE
		Properties jobProperties = UtilityFunctions.loadProperties(jobPropertiesFileName);
		// Delegates after loading properties from the named file; loading errors propagate as
		// IOException.
		return commonCreateInputRecordContainerWithProperties(hdfsServer, userID,
				password, jobProperties);

	}

	/**
	 * Create Data Input container given the server and a job properties file.
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param jobPropertiesFileName
	 *            Properties file name of properties required to read HDFS
	 * @return The input data container
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static InputRecordContainer createInputRecordContainerWithPropertiesFile(String hdfsServer,
			String jobPropertiesFileName) throws IOException {
		// no TRACE
		Properties jobProperties = UtilityFunctions.loadProperties(jobPropertiesFileName);
		// Same as above with no user or password.
		return commonCreateInputRecordContainerWithProperties(hdfsServer, null, null,
				jobProperties);
	}

	
	/**
	 * Create Data Input container given the server and file to open. The
	 * meta-data file passed explicitly 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param fileName
	 *            The sequence file name.
	 * @param metaDataFileName
	 * 			  The meta-data file that describes the file records of the sequence file.
	 * @return The input data container
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static InputRecordContainer createInputRecordContainer(String hdfsServer,
			String fileName, String metaDataFileName) throws IOException {
		// No credentials are passed, so the container's user and password are set to null.
		return createInputRecordContainerFlat(hdfsServer, null, null,
				fileName, metaDataFileName);
	}

	


	
	/**
	 * Create Data Input container given the server and file to open. The
	 * meta-data file passed explicitly 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param userID
	 *            The User ID
	 * @param password
	 *            The Password	
	 * @param fileName
	 *            The sequence file name.
	 * @param metaDataFileName
	 * 			  The meta-data file that describes the file records of the sequence file.
	 * @return The input data container
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static InputRecordContainer createInputRecordContainer(String hdfsServer,
			String userID, String password, String fileName, String metaDataFileName) throws IOException {
		// Credentialed variant of the explicit-metadata input container.
		return createInputRecordContainerFlat(hdfsServer, userID, password,
				fileName, metaDataFileName);
	}

	
	/**
	 * Create Input Data container given the hdfsServer and fileName, without
	 * a meta-data file name.
	 * 
	 * @param hdfsServer
	 *            The hdfs server name
	 * @param fileName
	 *            The sequence file to open.
	 * @return The input data container
	 * 
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static InputRecordContainer createInputRecordContainer(String hdfsServer, String fileName) throws IOException {
		// The metadata file name is null here, so the container must find or infer the metadata
		// without it.
		return createInputRecordContainerFlat(hdfsServer, null, null,
				fileName, null);
	}

	
}
