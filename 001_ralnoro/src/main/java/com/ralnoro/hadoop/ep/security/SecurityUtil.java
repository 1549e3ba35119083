/*
 * Supplies Hadoop UserGroupInformation for a named user or the current user, and works out once
 * per JVM whether the record service class and its site files are present.
 */
package com.ralnoro.hadoop.ep.security;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.superreader.SuperInputFormat;

import java.io.IOException;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

public class SecurityUtil {

	/**
	 * Set once the first non-null Configuration is applied, after which configurations passed to
	 * the synchronized overload are ignored.
	 */
	private static boolean isConfigSet;
	private static boolean isRecordService;
	/**
	 * Its single element records that detection has already run.
	 */
	private static final boolean[] lock = new boolean[] { false };
	
	public synchronized static UserGroupInformation getUserGroupInformation(Configuration config, String userName) throws IOException
	{
		if ( config != null  && !isConfigSet ) {
			UserGroupInformation.setConfiguration(config);
			isConfigSet = true;
		}
		// A null or empty name falls back to the current user.
		if ( userName != null && userName.length() > 0 ) {
			return UserGroupInformation.createRemoteUser(userName);
		}
		return UserGroupInformation.getCurrentUser();
	}
	
	/**
	 * Unlike the overload above, this one never sets the Hadoop security configuration and is not
	 * synchronized.
	 */
	public static UserGroupInformation getUserGroupInformation(String userName) throws IOException
	{
		if ( userName != null && userName.length() > 0 ) {
			return UserGroupInformation.createRemoteUser(userName);
		}
		return UserGroupInformation.getCurrentUser();
	}
	
	/**
	 * Checks to see if the Sentry RecordService is installed as indicated by the presence of the following
	 * 1) The RecordServiceInputFormatBase class on the classpath
	 * 2) The recordservice-site.xml file is located
	 * 3) The sentry-site.xml file is located 
	 * 
	 * @return isAvailable
	 */
	public static boolean isSentryRecordServiceInstalled() {
		synchronized (lock) {
			if ( lock[0] ) {
				return isRecordService;
			}
			// The flag is set before the checks, so a failed check is cached too: isRecordService
			// stays false, and later calls return false without repeating the lookup.
			lock[0] = true;
			try {
			  ClassLoader classLoader = SuperInputFormat.class.getClassLoader();
			  classLoader.loadClass("com.cloudera.recordservice.mapred.RecordServiceInputFormatBase");
			  URL url = UtilityFunctions.loadConfigurationFileFromClasspath("recordservice-site.xml");
			  if ( url == null ) {
				  return false;
			  }
			  url = UtilityFunctions.loadConfigurationFileFromClasspath("sentry-site.xml");
			  if ( url == null ) {
				  return false;
			  }
			  
			} catch (ClassNotFoundException ex) {
				return false;
			}
		   isRecordService = true;
		   return true;
	    }
	}
}
