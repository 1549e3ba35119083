package com.ralnoro.hadoop.ep.datatype;

/**
 * Package-specific subtype of java.sql.Date, so column getters can return this type.
 */
public class Date extends java.sql.Date {

	private static final long serialVersionUID = -3410727390442291563L;

	public Date(long millis) {
		super(millis);
	}

	/**
	 * Parses "yyyy-mm-dd" as java.sql.Date does, but yields this type.
	 */
	public static Date valueOf(String s) {
		// Throws IllegalArgumentException when s is not "yyyy-mm-dd", as java.sql.Date.valueOf
		// does.
		return new Date(java.sql.Date.valueOf(s).getTime());
	}

}
