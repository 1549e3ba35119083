package com.ralnoro.spark.ep.protocol;

import java.io.Serializable;

/**
 * Protocol request to signal the end of file
 *
 */
public class EndOfFile implements Serializable {
	/**
	 * EndOfFile does not extend Protocol, so it carries no status, secret, message or request ID.
	 */
	private static final long serialVersionUID = 1L;

	
	/**
	 * Constructor
	 */
	public EndOfFile () {
	}
	
}
