package com.ralnoro.spark.ep.protocol;

/**
 * Request to terminate a running task
 */
public class TaskTerminationRequest extends Protocol {
	/**
	 * This class adds no fields. Its meaning comes from its type alone.
	 */
	private static final long serialVersionUID = 15000L;
}
