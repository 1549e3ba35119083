/*
 * Lists the two privileged operations, each holding a private name string.
 */
package com.ralnoro.hadoop.ep.security;

public enum PrivilegedActionType  {
	GET_LAUNCHED_TASKS("getLaunchedTasks"),
	SUBMIT_JOB("submitJob");
	
	PrivilegedActionType(String type) {
		this.actionType=type;
	}
	private String actionType;
	
	
	

}
