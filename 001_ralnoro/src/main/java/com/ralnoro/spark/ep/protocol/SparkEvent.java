package com.ralnoro.spark.ep.protocol;

/**
 * Spark event sent from the driver to the client to report the progress
 * of the application, its jobs, stages and tasks
 */
public class SparkEvent extends Protocol {

	/**
	 * Java serialization checks this value when the event is read, so driver and client must agree
	 * on it. A change breaks reading events across builds.
	 */
	private static final long serialVersionUID = 15000L;
	/**
	 * Null until set.
	 */
	private SparkEventType eventType;
	/**
	 * Fields that do not apply to an event's type keep their defaults: null for strings, 0 for
	 * numbers. Readers must expect these.
	 */
	private String id;
	private String name;
	private String applicationID;
	private String trackingURL;
	private long time;
	/**
	 * 0 for events that are not job events.
	 */
	private int stages;
	/**
	 * 0 for events that are not stage events.
	 */
	private int tasks;
	private String attemptId;
	private String executorId;
	private String hostName;
	private int taskIndex;
	/**
	 * In milliseconds. 0 unless a task event sets it.
	 */
	private long duration;
	private String statusMsg;
	
	
	/**
	 * Type of the Spark event
	 * @return type of the Spark event
	 */
	public SparkEventType getEventType() {
		return eventType;
	}
	
	/**
	 * Type of the Spark event
	 * @param value type of the Spark event
	 */
	public void setEventType(SparkEventType value) {
		this.eventType = value;
	}
	
	/**
	 * ID of the application, job, stage or task
	 * @return iD of the application, job, stage or task
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * ID of the application, job, stage or task
	 * @param value iD of the application, job, stage or task
	 */
	public void setId(String value) {
		this.id = value;
	}
	
	/**
	 * Name of the application or stage
	 * @return name of the application or stage
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Name of the application or stage
	 * @param value name of the application or stage
	 */
	public void setName(String value) {
		this.name = value;
	}
	
	/**
	 * Spark application ID
	 * @param value spark application ID
	 */
	public void setApplicationID(String value) {
		this.applicationID = value;
	}
	
	/**
	 * Application tracking URL
	 * @param value application tracking URL
	 */
	public void setTrackingURL(String value) {
		this.trackingURL = value;
	}
	
	/**
	 * Time of the event
	 * @param value time of the event
	 */
	public void setTime(long value) {
		this.time = value;
	}
	
	/**
	 * Number of stages of the job
	 * @return number of stages of the job
	 */
	public int getStages() {
		return stages;
	}
	
	/**
	 * Number of stages of the job
	 * @param value number of stages of the job
	 */
	public void setStages(int value) {
		this.stages = value;
	}
	
	/**
	 * Number of tasks of the stage
	 * @return number of tasks of the stage
	 */
	public int getTasks() {
		return tasks;
	}
	
	/**
	 * Number of tasks of the stage
	 * @param value number of tasks of the stage
	 */
	public void setTasks(int value) {
		this.tasks = value;
	}
	
	/**
	 * Attempt of the stage or task
	 * @return attempt of the stage or task
	 */
	public String getAttemptId() {
		return attemptId;
	}
	
	/**
	 * Attempt of the stage or task
	 * @param value attempt of the stage or task
	 */
	public void setAttemptId(String value) {
		this.attemptId = value;
	}
	
	/**
	 * Executor running the task
	 * @return executor running the task
	 */
	public String getExecutorId() {
		return executorId;
	}
	
	/**
	 * Executor running the task
	 * @param value executor running the task
	 */
	public void setExecutorId(String value) {
		this.executorId = value;
	}
	
	/**
	 * Host running the task
	 * @return host running the task
	 */
	public String getHostName() {
		return hostName;
	}
	
	/**
	 * Host running the task
	 * @param value host running the task
	 */
	public void setHostName(String value) {
		this.hostName = value;
	}
	
	/**
	 * Index of the task in its stage
	 * @param value index of the task in its stage
	 */
	public void setTaskIndex(int value) {
		this.taskIndex = value;
	}
	
	/**
	 * Duration of the task in millis
	 * @return duration of the task in millis
	 */
	public long getDuration() {
		return duration;
	}
	
	/**
	 * Duration of the task in millis
	 * @param value duration of the task in millis
	 */
	public void setDuration(long value) {
		this.duration = value;
	}
	
	/**
	 * Status of the stage or task
	 * @param value status of the stage or task
	 */
	public void setStatusMsg(String value) {
		this.statusMsg = value;
	}
}
