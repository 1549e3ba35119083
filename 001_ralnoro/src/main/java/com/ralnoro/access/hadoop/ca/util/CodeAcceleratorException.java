package com.ralnoro.access.hadoop.ca.util;

/**
 * Represents an exception or error that occurred in the SAS Code Accelerator.
 * 
 */
public class CodeAcceleratorException extends RuntimeException {

	/**
	 * The serial version number
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Unchecked, so callers such as getInstances need not declare or catch it.
	 */
	public CodeAcceleratorException( Throwable cause) {
		super (cause);
	}

	public CodeAcceleratorException(String string) {
		super(string);
	}

	/**
	 * Carries both the user-facing detail text and the underlying cause.
	 */
	public CodeAcceleratorException(String msgDetail, Exception cause) {
		super(msgDetail, cause);
	}

}
