package com.ralnoro.spark.ep.protocol;

/**
 * Request to terminate connected clients
 *
 */
public class ServerTerminationRequest extends Protocol {
	/**
	 * This class has no fields of its own. Its meaning comes from its type alone.
	 */
	private static final long serialVersionUID = 15000L;
}
