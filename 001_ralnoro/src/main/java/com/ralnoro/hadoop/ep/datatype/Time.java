/*
 * Extends java.sql.Time with constructors taking epoch milliseconds or hour, minute and second
 * values.
 */
package com.ralnoro.hadoop.ep.datatype;

public class Time extends java.sql.Time {

	private static final long serialVersionUID = 7460750471365348935L;

	public Time(long millis) {
		super(millis);
	}

	public Time(int hour, int minute, int second) {
		super(hour, minute, second);
	}

}
