package com.ralnoro.access.hadoop.ep.config;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * KeepListConfiguration class in the com.ralnoro.access.hadoop.ep.config package is a
 * concrete class that extends the AbstractConfiguration class. It provides the
 * details required to identify the columns that will be included in the projection
 * list.
 *
 */
public class KeepListConfiguration extends AbstractConfiguration
{
	private InputStream inputXML = null;
	
	/**
	 * Constructor
	 * @param conf Configuration object representing the Hadoop Configuration for this job
	 * @throws IOException 
	 */
	public KeepListConfiguration (Configuration conf) throws IOException {
		loadIntoSelf(conf);
	}
	
	/**
	 * Constructor
	 * @param location A String representing the path to the keeplist config file 
	 * @throws IOException
	 */
	public KeepListConfiguration (String location) throws IOException
	{
		// A fresh Configuration carries only the default Hadoop resources, so the file system for
		// the location is resolved from those defaults.
		Configuration conf = new Configuration();
		conf.set(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), location);
		loadIntoSelf(conf);
	}
	
	/**
	 * Method to load the configuration file which specifies the list of columns 
	 * to keep/use in the projection list.
	 * @param mapred_job_config Hadoop Configuration object
	 * @throws IOException
	 */
	private void loadIntoSelf(Configuration mapred_job_config) throws IOException
	{
		// Get the keeplist config file.
		// If none is specified, there is nothing to load.
		String keepListConfigFile = mapred_job_config.get(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), null);
		// When no file is configured, the object stays empty and get() returns null.
		if (keepListConfigFile == null || keepListConfigFile.length() == 0){
			return;
		}	
		
		Path configPath = new Path(keepListConfigFile);
		FileSystem fs = configPath.getFileSystem(mapred_job_config);
		if (fs.exists(configPath)) {
			// Open the stream to the file in HDFS.
			inputXML = fs.open(configPath);
			
			// If input stream is null, then the file was not found.
			// Throw an exception indicating that the file was not found in HDFS.
			if (inputXML == null)	{
				// This message is formatted with the configuration object rather than the file
				// name used in the other branch.
				throw new IOException(
						MessageFormat.format(
								MapperUtil.getResourceBundle(mapred_job_config)
								.getString(
										"parser.keeplist.cannot.find.config.file." +
										"fmt.txt"), 
								mapred_job_config));	
			}
		}
		else{
			throw new IOException(
					MessageFormat.format(
							MapperUtil.getResourceBundle(mapred_job_config)
							.getString("parser.keeplist.cannot.find.config.file." +
							"fmt.txt"), 
							keepListConfigFile));	
		}
		
		// Add these resources to the Hadoop configuration object.
		addResource(inputXML);
	}

	 /**
	 * Method to get the keep list columns.
	 * @return String representing the keep columns, or the keep list value if no columns are set
	 */
	public String get() {
		String value = this.get(InputParms.SAS_EP_DS2_KEEP_COLUMNS.getConfigParm(), null);
		if (value == null || value.length() == 0)
		{
			// If no keep columns are set, the keep-list setting is returned instead. When loaded
			// from a file, that setting holds the file location, not a column list.
			value = this.get(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), null);
		}
		return value;
	}
	
	 /**
	 * Method to set the keep list columns.
	 * @param columns String stored as both the keep columns and the keep list value
	 */
	public void set(String columns) {
		set(InputParms.SAS_EP_DS2_KEEP_COLUMNS.getConfigParm(),columns);
		set(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), columns);		
	}

	 /**
	 * Method to close the Hadoop stream to the keeplist configuration file.
	 * @throws IOException
	 */
	public void close() throws IOException	{
		// All properties are cleared before the stream is closed, so the object is empty after
		// close().
		clear();
		if (inputXML != null) {
			inputXML.close();
		}
	}
}
