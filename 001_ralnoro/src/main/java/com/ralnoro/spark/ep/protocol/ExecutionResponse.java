package com.ralnoro.spark.ep.protocol;

/**
 * Execution response protocol class.
 *
 * This class is sent from the server to the client as a response to an execution request
 */
public class ExecutionResponse extends Protocol {

	/**
	 * ExecutionResponse adds no fields and carries only the status, message and timing it inherits
	 * from Protocol.
	 */
	private static final long serialVersionUID = 15000L;

}
