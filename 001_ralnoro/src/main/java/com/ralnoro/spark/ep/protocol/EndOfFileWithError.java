package com.ralnoro.spark.ep.protocol;

import java.io.Serializable;

/**
 * Protocol request to signal the end of file after an error
 *
 */
public class EndOfFileWithError implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until setMessage is called.
	 */
	private String message;

	
	/**
	 * Constructor
	 */
	public EndOfFileWithError () {
	}
	
	/**
	 * The error message
	 * @return message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * The error message
	 * @param message error message
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
