/*
 * Submits a Hadoop job for the JobConf given at construction. runAction, reached through run or
 * runWithoutCredentials, returns the RunningJob.
 */
package com.ralnoro.hadoop.ep.security;

import java.security.PrivilegedActionException;

import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RunningJob;

public class EPJobClientPrivilegedAction extends AbstractEPCodePrivilegedAction {
		
	 private JobConf jobConf;

	 public EPJobClientPrivilegedAction(JobConf jobConf, PrivilegedActionType actionType) {	 
	        this.jobConf = jobConf;
	        this.actionType = actionType;
	 }

	@Override
	public Object runAction() throws PrivilegedActionException {	
		return submitJob();
	}
	 

	/**
	 * A new JobClient is built from the same JobConf that it submits, and any exception is wrapped
	 * in PrivilegedActionException.
	 */
	private RunningJob submitJob() throws PrivilegedActionException {
	        RunningJob runningJob = null;
	        try { 
	        JobClient jobClient = new JobClient(jobConf);
	        runningJob = jobClient.submitJob(jobConf);    
	        }
	        catch(Exception e) {	        	
	        	throw new PrivilegedActionException(e);
	        }
	       return runningJob;
	  }
}
