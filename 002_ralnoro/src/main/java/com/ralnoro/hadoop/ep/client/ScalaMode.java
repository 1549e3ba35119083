package com.ralnoro.hadoop.ep.client;

/** Scala mode can be one of the following:
 * 
 *  <ul>
 *	  <li>Shell Mode &mdash; Ships the Scala program file to the SAS EP Spark Continuous Session for execution.</li>
 *	  <li>Class Mode &mdash; Ships the object file to the SAS EP Spark Continuous session for execution.</li>
 *  </ul>
 */

public enum ScalaMode {

	UNKNOWN(0),
	SHELL(1),
	CLASS(2);

	private int scalaMode;
	ScalaMode(int mode) {
		this.scalaMode = mode;
	}

	public int getMode() {
		return scalaMode;
	}

	public static boolean isValid(int value)
	{
		// Returns true only for values that map to a defined mode (SHELL or CLASS).
		return getScalaMode(value) != UNKNOWN;
	}

	/**
	 * Any value other than 1 or 2 maps to UNKNOWN.
	 */
	public static ScalaMode getScalaMode(int value)
	{
		switch (value)
		{
			case 1:
				return SHELL;

			case 2:
				return CLASS;

			default:
				return UNKNOWN;
		}
	}
}
