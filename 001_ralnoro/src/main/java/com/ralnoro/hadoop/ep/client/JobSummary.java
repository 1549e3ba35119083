package com.ralnoro.hadoop.ep.client;

/**
 * Plain holder of one job's status, counters and progress. Setters are protected, so only this
 * class, subclasses or code in com.ralnoro.hadoop.ep.client can fill it; other callers can only read.
 */
public class JobSummary {
	/**
	 * The String fields stay null until their setter is called.
	 */
	private String jobStatus;	
	private String jobId; 
    private String jobName;	
    private String trackingURL;    
    private String failureInfo;
    /**
     * Raw integer state with no mapping in this class; it is stored and returned unchanged.
     */
    private int jobState; 
    /**
     * Counters default to 0 until set, so a 0 can mean either nothing counted or never filled in.
     */
    private long fileSplits; 
    private long inputRecords;
    private long inputBytes;
    private long outputRecords;
    private long outputBytes;
    private long transcodeErrors;
    private long truncations;
    /**
     * Progress values are stored as given; nothing here limits their range.
     */
    private float mapProgress;
    private float reduceProgress;
    /**
	 * @return the jobStatus
	 */
	public String getJobStatus() {
		return jobStatus;
	}
	/**
	 * @param jobStatus the jobStatus to set
	 */
	protected void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}
	/**
	 * @return the jobId
	 */
	public String getJobId() {
		return jobId;
	}
	/**
	 * @param jobId the jobId to set
	 */
	protected void setJobId(String jobId) {
		this.jobId = jobId;
	}
	/**
	 * @return the jobName
	 */
	public String getJobName() {
		return jobName;
	}
	/**
	 * @param jobName the jobName to set
	 */
	protected void setJobName(String jobName) {
		this.jobName = jobName;
	}
	/**
	 * @return the trackingURL
	 */
	public String getTrackingURL() {
		return trackingURL;
	}
	/**
	 * @param trackingURL the trackingURL to set
	 */
	protected void setTrackingURL(String trackingURL) {
		this.trackingURL = trackingURL;
	}
	/**
	 * @return the failureInfo
	 */
	public String getFailureInfo() {
		return failureInfo;
	}
	/**
	 * @param failureInfo the failureInfo to set
	 */
	protected void setFailureInfo(String failureInfo) {
		this.failureInfo = failureInfo;
	}
	/**
	 * @return the fileSplits
	 */
	public long getFileSplits() {
		return fileSplits;
	}
	/**
	 * @param fileSplits the fileSplits to set
	 */
	protected void setFileSplits(long fileSplits) {
		this.fileSplits = fileSplits;
	}
	/**
	 * @return the inputRecords
	 */
	public long getInputRecords() {
		return inputRecords;
	}
	/**
	 * @param inputRecords the inputRecords to set
	 */
	protected void setInputRecords(long inputRecords) {
		this.inputRecords = inputRecords;
	}
	/**
	 * @return the inputBytes
	 */
	public long getInputBytes() {
		return inputBytes;
	}
	/**
	 * @param inputBytes the inputBytes to set
	 */
	protected void setInputBytes(long inputBytes) {
		this.inputBytes = inputBytes;
	}
	/**
	 * @return the outputRecords
	 */
	public long getOutputRecords() {
		return outputRecords;
	}
	/**
	 * @param outputRecords the outputRecords to set
	 */
	protected void setOutputRecords(long outputRecords) {
		this.outputRecords = outputRecords;
	}
	/**
	 * @return the outputBytes
	 */
	public long getOutputBytes() {
		return outputBytes;
	}
	/**
	 * @param outputBytes the outputBytes to set
	 */
	protected void setOutputBytes(long outputBytes) {
		this.outputBytes = outputBytes;
	}
	/**
	 * @return the transcodeErrors
	 */
	public long getTranscodeErrors() {
		return transcodeErrors;
	}
	/**
	 * @param transcodeErrors the transcodeErrors to set
	 */
	protected void setTranscodeErrors(long transcodeErrors) {
		this.transcodeErrors = transcodeErrors;
	}
	/**
	 * @return the truncations
	 */
	public long getTruncations() {
		return truncations;
	}
	/**
	 * @param truncations the truncations to set
	 */
	protected void setTruncations(long truncations) {
		this.truncations = truncations;
	}
	/**
	 * @return the jobState
	 */
	public int getJobState() {
		return jobState;
	}
	/**
	 * @param jobState the jobState to set
	 */
	protected void setJobState(int jobState) {
		this.jobState = jobState;
	}
	/**
	 * @return the mapProgress
	 */
	public float getMapProgress() {
		return mapProgress;
	}
	/**
	 * @param mapProgress the mapProgress to set
	 */
	protected void setMapProgress(float mapProgress) {
		this.mapProgress = mapProgress;
	}
	/**
	 * @return the reduceProgress
	 */
	public float getReduceProgress() {
		return reduceProgress;
	}
	/**
	 * @param reduceProgress the reduceProgress to set
	 */
	protected void setReduceProgress(float reduceProgress) {
		this.reduceProgress = reduceProgress;
	}
	
	
}
