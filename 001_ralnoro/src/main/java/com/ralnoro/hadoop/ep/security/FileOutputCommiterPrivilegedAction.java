/*
 * Looks up a job by the ID in a JobContext and returns a Long as runAction's result: -1 when the
 * JobClient finds no such job, 0 when it does. An IOException from the lookup is wrapped in
 * PrivilegedActionException.
 */
package com.ralnoro.hadoop.ep.security;

import java.io.IOException;
import java.security.PrivilegedActionException;

import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.log4j.Logger;

public class FileOutputCommiterPrivilegedAction extends AbstractEPCodePrivilegedAction {
	
	private static Logger logger = Logger.getLogger(FileOutputCommiterPrivilegedAction.class);
	 private JobContext jobContext;

	 public FileOutputCommiterPrivilegedAction(JobContext jobContext, PrivilegedActionType actionType) {	 
	        this.jobContext = jobContext;
	        this.actionType = actionType;
	 }

	@Override
	public Object runAction() throws PrivilegedActionException {	
		return getLaunchedTasks();
	}
	 

	private Long getLaunchedTasks() throws PrivilegedActionException {
			RunningJob theJob = null;
			 long noOfLaunchedTasks = -1;
		    try {
		        JobConf jobConf = jobContext.getJobConf();
		        JobClient jobClient = new JobClient(jobConf);
		        // The ID is cast to the mapred JobID that JobClient.getJob takes, and any other
		        // JobID subtype fails with ClassCastException.
		        JobID jobId = (JobID)jobContext.getJobID();
		        
	            logger.debug("Retrieving counters for Job "+jobId.toString());
	            theJob = jobClient.getJob(jobId);
	            if (theJob != null){
	            	// The job counters are not read; a found job reports zero
	            	noOfLaunchedTasks = 0;
	            }
	        } catch (IOException ex) {
	        	throw new PrivilegedActionException(ex);
	        }
		    logger.debug("Retrieved counter = "+noOfLaunchedTasks);
		    // Only IOException is wrapped above, so runtime exceptions such as a failed cast
		    // propagate as they are.
		    return new Long(noOfLaunchedTasks);
	}
}
