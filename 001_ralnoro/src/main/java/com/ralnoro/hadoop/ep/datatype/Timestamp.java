package com.ralnoro.hadoop.ep.datatype;

/**
 * Package-specific subtype of java.sql.Timestamp, so column getters can return this type.
 */
public class Timestamp extends java.sql.Timestamp {

	private static final long serialVersionUID = 2745179027874758502L;

	public Timestamp(long millis) {
		super(millis);
	}

	/**
	 * Parses the JDBC escape form as java.sql.Timestamp does, keeping the nanos, but yields this type.
	 */
	public static Timestamp valueOf(String s) {
		java.sql.Timestamp parsed = java.sql.Timestamp.valueOf(s);
		// The millis constructor keeps only whole milliseconds. The nanos are copied next, so
		// "2020-01-01 00:00:00.123456789" keeps 123456789.
		Timestamp timestamp = new Timestamp(parsed.getTime());
		timestamp.setNanos(parsed.getNanos());
		return timestamp;
	}

}
