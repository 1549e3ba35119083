package com.ralnoro.spark.ep.protocol;

/**
 * Spark task execution response
 *
 */
public class TaskTerminationResponse extends Protocol {

	private static final long serialVersionUID = 15000L;
	/**
	 * These counters start at 0. add() sums them and reset() sets them back to zero.
	 */
	private long blocksCount;
	private long inputBytesCount;
	private long inputRecords;
	private int numberOfTasks;
	private long outputBytesCount;
	private long outputRecords;
	private long splitCount;
	private long transcodeErrors;
	private long truncationCount;
	private long inputBufferReallocations;
	private long outputBufferReallocations;
	private String localHostName;
	
	/**
	 * Returns the Input/Output blocks transacted for the response
	 */
	public long getBlocksCount() {
		return blocksCount;
	}
	
	/**
	 * Sets the number of Input/Output blocks transacted for this response
	 */
	public void setBlocksCount(long blocksCount) {
		this.blocksCount = blocksCount;
	}
	
	/**
	 * Returns the number of input bytes transacted for this response
	 * @return
	 */
	public long getInputBytesCount() {
		return inputBytesCount;
	}
	
	/**
	 * Sets the number of input bytes transacted for this response
	 * @param sasInputBytesCount
	 */
	public void setInputBytesCount(long sasInputBytesCount) {
		this.inputBytesCount = sasInputBytesCount;
	}
	
	/**
	 * Returns the number of input records transacted for this response
	 * @return
	 */
	public long getInputRecords() {
		return inputRecords;
	}
	
	/**
	 * Sets the number of input records transacted for this response
	 * @param value Number of records
	 */
	public void setInputRecords(long value) {
		this.inputRecords = value;
	}
	/**
	 * Returns the number of tasks used by the response
	 * @return
	 */
	public int getNumberOfTasks() {
		return this.numberOfTasks;
	}
	
	/**
	 * Sets the number of tasks used by the response
	 * @param value Number of tasks
	 */
	public void setNumberOfTasks(int value) {
		this.numberOfTasks = value;
	}
	
	/**
	 * Returns the number of output bytes transfered via the response
	 * @return
	 */
	public long getOutputBytesCount() {
		return outputBytesCount;
	}
	
	/**
	 * Sets the the number of output bytes transfered via the response
	 * @param value number of bytes
	 */
	public void setOutputBytesCount(long value) {
		this.outputBytesCount = value;
	}
	
	/**
	 * Returns the number of output records transacted via the response
	 * @return
	 */
	public long getOutputRecords() {
		return outputRecords;
	}
	
	/**
	 * Sets the number of output records transacted via the response
	 * @param value Number of records
	 */
	public void setOutputRecords(long value) {
		this.outputRecords = value;
	}
	
	/**
	 * Returns the number of split used for this response
	 * @return
	 */
	public long getSplitCount() {
		return splitCount;
	}
	
	/**
	 * Sets the number of split used for this response
	 * @param value Number of splits
	 */
	public void setSplitCount(long value) {
		this.splitCount = value;
	}
	
	/**
	 * Increments the split count
	 */
	public void incrementSplitCount() {
		this.splitCount++;
	}
	
	/**
	 * Return the number of transcode errors
	 * @return
	 */
	public long getTranscodeErrors() {
		return transcodeErrors;
	}
	
	
	
	/**
	 * Sets the number of transcode errors
	 * @param value Number of errors
	 */
	public void setTranscodeErrors(long value) {
		this.transcodeErrors = value;
	}
	
	/**
	 * Returns the number of truncated strings
	 * @return
	 */
	public long getTruncationCount() {
		return truncationCount;
	}
	
	/**
	 * Returns the number of input buffer reallocations
	 * @return
	 */
	public long getInputBufferReallocations() {
		return this.inputBufferReallocations;
	}
	
	/**
	 * Sets the number of input buffer reallocations
	 * @param value 
	 */
	public void setInputBufferReallocations(long value) {
		this.inputBufferReallocations = value;
	}
	
	/**
	 * Returns the number of output buffer reallocations
	 * @return
	 */
	public long getOutputBufferReallocations() {
		return this.outputBufferReallocations;
	}
	
	/**
	 * Sets the number of output buffer reallocations
	 * @param value number of reallocation
	 */
	public void setOutputBufferReallocations(long value) {
		this.outputBufferReallocations = value;
	}
	
	
	/**
	 * Sets the local host name
	 * @param localHostName
	 */
	public void setLocalHostName(String localHostName) {
		this.localHostName =localHostName;
	}
	
	
	/**
	 * Returns the local host name
	 * @return
	 */
	public String getLocalHostName() {
		return this.localHostName;
	}
	
	
	/**
	 * Sets the number of truncated strings
	 * @param value Number of truncations
	 */
	public void setTruncationCount(long value) {
		this.truncationCount = value ;
	}

	/**
	 * Accumulates the counters of another response into this one
	 * @param value response to add
	 */
	public void add(TaskTerminationResponse value) {
		this.blocksCount 	+= value.blocksCount;
		this.inputBytesCount += value.inputBytesCount;
		this.inputRecords +=value.inputRecords;
		this.outputBytesCount +=value.outputBytesCount;
		this.outputRecords +=value.outputRecords;
		this.splitCount +=value.splitCount;
		this.transcodeErrors +=value.transcodeErrors;
		this.truncationCount +=value.truncationCount;
		this.inputBufferReallocations +=value.inputBufferReallocations;
		this.outputBufferReallocations +=value.outputBufferReallocations;
		
		// Task counts are summed, so aggregating N single-task responses gives N.
		this.numberOfTasks +=value.numberOfTasks;
	
		
		
	}

	/**
	 * This clears every counter along with the host name and sets the status to NOT_SET. The
	 * message, secret, request ID and elapsed time are kept.
	 */
	public void reset() {
		this.blocksCount 	= 0;
		this.inputBytesCount = 0;
		this.inputRecords  = 0;
		this.outputBytesCount = 0;
		this.outputRecords = 0;
		this.splitCount = 0;
		this.setStatus(Protocol.STATUS_NOT_SET);
		this.transcodeErrors = 0;
		this.truncationCount = 0;
		this.inputBufferReallocations = 0;
		this.outputBufferReallocations = 0;
		this.numberOfTasks  = 0;
		this.localHostName = null;
		
	}
	
	
	}
