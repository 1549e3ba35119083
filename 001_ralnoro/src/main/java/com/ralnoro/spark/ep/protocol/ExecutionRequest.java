package com.ralnoro.spark.ep.protocol;

import com.ralnoro.hadoop.ep.client.ScalaMode;

/**
 * Execution request protocol class.
 *
 * This class is sent from the client to the server to run Scala source code,
 * either interpreted in the shell or compiled into a driver class
 */
public class ExecutionRequest extends Protocol {

	/**
	 * Java serialization checks this value when the request is read, so client and server must
	 * agree on it.
	 */
	private static final long serialVersionUID = 15000L;
	/**
	 * The setter stores the array itself. Later changes by the caller show through.
	 */
	private byte[] sourceCode;
	/**
	 * UNKNOWN until set, so an unset mode stays distinguishable from SHELL and CLASS.
	 */
	private ScalaMode scalaMode = ScalaMode.UNKNOWN;
	/**
	 * Null unless set.
	 */
	private String[] args;
	
	
	/**
	 * Scala source code to execute
	 * @return source code bytes
	 */
	public byte[] getSourceCode() {
		return sourceCode;
	}
	
	/**
	 * Scala source code to execute
	 * @param sourceCode source code bytes
	 */
	public void setSourceCode(byte[] sourceCode) {
		this.sourceCode = sourceCode;
	}
	
	/**
	 * How the source code is run: SHELL (interpreted) or CLASS (compiled driver)
	 * @return Scala mode
	 */
	public ScalaMode getScalaMode() {
		return scalaMode;
	}
	
	/**
	 * How the source code is run
	 * @param scalaMode Scala mode
	 */
	public void setScalaMode(ScalaMode scalaMode) {
		this.scalaMode = scalaMode;
	}
	
	/**
	 * Arguments passed to the compiled driver program
	 * @return arguments
	 */
	public String[] getArgs() {
		return args;
	}
	
	/**
	 * Arguments passed to the compiled driver program
	 * @param args arguments
	 */
	public void setArgs(String[] args) {
		this.args = args;
	}
}
