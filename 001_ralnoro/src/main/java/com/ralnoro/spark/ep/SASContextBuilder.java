/*
 * Static factories for SASContext; loading this class first calls ShutdownHookManager.getInstance.
 * The variant taking a file name reads a JobConf through UtilityFunctions, builds the context from
 * it, and records the file name in the context's task context.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.sql.SparkSession;

public class SASContextBuilder {
	
	static {
		// initialize the shutdown hook manager when this class is loaded
		ShutdownHookManager.getInstance();
	}
	
	/**
	 * No instances can be made; only the static factories are used.
	 */
	private SASContextBuilder() { }
	public static SASContext createSASContext(SparkSession spark) {
		return new SASContext(spark);
	}
	
	public static SASContext createSASContext(SparkSession spark, String ds2FileName, boolean isItemStore) 
			throws IOException {
		return new SASContext(spark, ds2FileName, isItemStore);
	}

	public static SASContext createSASContext(SparkSession spark, JobConf jobConf) throws IOException {
		return new SASContext(spark, jobConf);
	}
	
	public static SASContext createSASContext(SparkSession spark, String jobConfFileName) throws IOException {
		JobConf jobConf = UtilityFunctions.deserializeJobConf(jobConfFileName);
		SASContext sasCtxt = createSASContext(spark, jobConf);
		sasCtxt.getTaskContext().setJobConfFileName(jobConfFileName);
		return sasCtxt;
	}
}
