package com.ralnoro.spark.ep.protocol;

/**
 * Spark event types
 */
public enum SparkEventType {
	/**
	 * Each numeric type from 1 to 8 is used once. getType must stay unique if constants are added.
	 */
	APPLICATIONSTARTED("Application started",1),
	APPLICATIONENDED("Application ended",2),
	JOBSTARTED("Job started",3),
	JOBENDED("Job ended",4),
	STAGESTARTED("Stage started",5),
	STAGEENDED("Stage ended",6),
	/**
	 * This display name reads "Task stated" and does not match TASKSTARTED.
	 */
	TASKSTARTED("Task stated",7),
	TASKENDED("Task ended",8);
	
	private final String name;
	private final int type;
	
	private SparkEventType(String name,int type) {
		this.name = name;
		this.type = type;
	}
	
	/**
	 * Returns the name of the event
	 * @return
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the numeric type of the event
	 * @return
	 */
	public int getType() {
		return this.type;
	}
};
