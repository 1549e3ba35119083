package com.ralnoro.spark.ep.protocol;

import java.io.Serializable;

/**
 * Base class for all protocol between client and server
 */
public class Protocol implements Serializable {

	
	
	/**
	 * This has package access rather than private, but serialization still uses it. Subclasses
	 * declare their own value.
	 */
	static final long serialVersionUID = 15000L;

	/**
	 * Execution status : not set
	 */
	public static final int STATUS_NOT_SET = 0;
	
	/**
	 * Execution status : successful
	 */
	public static final int STATUS_SUCCESSFUL = 1;
	
	/**
	 * Execution status : not successful
	 */
	public static final int STATUS_NOT_SUCCESSFUL = 2;
	
	/**
	 * Execution status : compilation error 
	 */
	public static final int STATUS_COMPILATION_ERROR = 3;
	
	/**
	 * Status defaults to STATUS_NOT_SET (0). RowMetadata adds the value 4 outside this set of
	 * constants.
	 */
	private int status = STATUS_NOT_SET;
	private int secret;
	private String message;
	private long requestId;
	private long elapsedTime;
	
	
	/**
	 * Get a string meaningful of the current protocol status
	 * @return
	 */
	public String getStatusString() {
		
		switch(status) {
		case STATUS_NOT_SET:
			return "NOT_SET";
		case STATUS_COMPILATION_ERROR:
			return "COMPILATION_ERROR";
		case STATUS_SUCCESSFUL:
			return "SUCCESSFUL";
		case STATUS_NOT_SUCCESSFUL:
			return "NOT_SUCCESSFUL";
		default:
			return "NOT_SET";
		}
		
	}
	/**
	 * Get the status code of the current protocol instance
	 * @return status code
	 */
	public int getStatus () {
		return status;
	}
	
	/**
	 * Sets the status code of the current protocol instance
	 * @param value Status code number
	 */
	public void setStatus(int value) {
		this.status =value; 
	}
	
	/**
	 * Get the secret code.
	 * @return secret code
	 */
	public int getSecret() {
		return secret;
	}
	
	/**
	 * Sets the secret code.
	 * @param value of the code
	 */
	public void setSecret(int value) {
	
		this.secret = value;
	}
	
	/**
	 * Gets the inner message associated with the protocol instance
	 * @return inner message string
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Sets the inner message associated with the protocol instance,
	 * appending it on a new line if a message is already present
	 * @param value message string 
	 */
	public void setMessage(String value) {
		if(message == null) {
			this.message = value;
		} else {
			this.message += "\n"+value;
		}
	}
	
	/**
	 * The elapsed time of the operation on the server side
	 * @return Elapsed time in millis
	 */
	public long getElapsedTime() {
		return elapsedTime;
	}
	
	/**
	 * The elapsed time of the operation on the server side
	 * @param value Elapsed time in millis
	 */
	public void setElapsedTime(long value) {
		this.elapsedTime = value;
	}

	
	
	/**
	 * The ID of the request associated with this protocol
	 * @return request ID
	 */
	public long getRequestId() {
		return requestId;
	}
	
	/**
	 * The ID of the request associated with this protocol
	 * @param value requestID
	 */
	public void setRequestId(long value) {
		this.requestId = value;
	}

	/**
	 * Estimates the expected size of the protocol when serialized on the wire
	 * @return
	 */
	public int getEstimatedSize() {
		int size = 24;
		if (message != null) size+=message.length();
		return size;
	}
}
