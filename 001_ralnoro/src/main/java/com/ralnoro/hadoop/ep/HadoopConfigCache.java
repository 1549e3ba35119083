package com.ralnoro.hadoop.ep;

import org.apache.hadoop.conf.Configuration;

/**
 * The HadoopConfigCache class maintains a static reference to the Hadoop Configuration class.
 * The Configuration class contains information that allow the EP to interact with the Hadoop framework 
 * such access Hadoop files.
 * 
 * 
 */
public class HadoopConfigCache 
{
	/**
	 * Not volatile or synchronized, so a value set on one thread is not guaranteed visible on
	 * another.
	 */
	private static Configuration config;

	private HadoopConfigCache() {}
	
	/**
	 * Get the Hadoop Configuration object
	 * 
	 * @return The Hadoop configuration object
	 */
	public static Configuration  getHadoopConf()
	{
		return config;
	}

	
	/**
	 * Set the Hadoop Configuration obpject
	 * 
	 * @param conf - configuration object
	 */
	public static void setHadoopConf(Configuration conf)
	{
		// A null argument clears the cache and makes createTaskEnv build a new Configuration.
		config = conf;
	}



}
