package com.ralnoro.hadoop.ep.datatype;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Conversions between Java epoch milliseconds (UTC) and SAS values. SAS values are local
 * wall-clock times counted from 01Jan1960. 3653 is the number of days from 1960-01-01 to
 * 1970-01-01, and 3.156192e8 is 3653 times 86400 seconds.
 */
public class SASDateTimeUtil {
	private static final double SECONDSINTHESIXTIES = 3.156192e8;

	/**
	 * convert the java date in milliseconds to sas number of days
	 * @param date			the java date value in milliseconds
	 * @param tz			if null, the default system TimeZone will be used
	 * @return				Sas number of days
	 */
	public static double javaDateToSASDate(long date, TimeZone tz) {
		if (tz == null) tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(date);
		// Shifts the UTC milliseconds to local wall-clock time, using the DST offset in effect at
		// that instant.
		date += tz.getRawOffset() + cal.get(Calendar.DST_OFFSET);

		// Example: 0 ms in UTC gives floor(0 + 3653) = 3653, which is 01Jan1970. floor keeps
		// instants before 1970 on the correct day.
		return Math.floor((date / 86400000.0) + 3653);
	}

	/**
	 * convert the java date in milliseconds to sas datetime (seconds since 01Jan1960 00:00:00)
	 * @param date			the java date value in milliseconds
	 * @param tz			if null, the default system TimeZone will be used
	 * @return				Sas number seconds
	 */
	public static double javaDateToSASDateTime(long date, TimeZone tz) {
		if (tz == null) tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(date);
		date += tz.getRawOffset() + cal.get(Calendar.DST_OFFSET);
		
		return (date / 1000.0) + SECONDSINTHESIXTIES;
	}
	
	/**
	 * convert the java time value in milliseconds to sas time (seconds since 01Jan1960 00:00:00)
	 * @param date			the java date value in milliseconds
	 * @param tz			if null, the default system TimeZone will be used
	 * @return				Sas number seconds
	 */
	public static double javaDateToSASTime(long date, TimeZone tz) {
		if (tz == null) tz = TimeZone.getDefault();
		// Applies only the raw offset and no DST, unlike the date and datetime conversions, so
		// summer times differ by the DST amount.
		return (date + (SECONDSINTHESIXTIES * 1000) + tz.getRawOffset()) / 1000.0;
	}
	
	/**
	 * Convert a SAS date (number of days since 01Jan1960) to a java date in milliseconds
	 * @param date			The SAS date value
	 * @param tz			if null, the default system TimeZone will be used
	 * @return				the java number milliseconds
	 */
	public static long SASDateToJavaDate(double date, TimeZone tz) {
		if (tz == null) tz = TimeZone.getDefault();
		
		// Reverses javaDateToSASDate. Any fraction of a day is dropped, and the result is local
		// midnight.
		long javaDate = (((long)Math.floor(date) - 3653L) * 86400L * 1000) - tz.getRawOffset();
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(javaDate);
		// The DST offset is looked up at a moment already shifted by the raw offset, so near a DST
		// change the result can be off by the DST amount.
		javaDate -= cal.get(Calendar.DST_OFFSET);
		
		return javaDate;
	}
	
	/**
	 * Convert a SAS datetime (number of seconds since 01Jan1960) to a java date in milliseconds
	 * @param datetime	The SAS datetime value
	 * @param tz		if null, the default system TimeZone will be used
	 * @return			the java number milliseconds
	 */
	public static long SASDateTimeToJavaDate(double datetime, TimeZone tz) {
		if (tz == null) tz = TimeZone.getDefault();
		
		long javaDate = (long)( (datetime - SECONDSINTHESIXTIES) * 1000.0 - tz.getRawOffset());
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(javaDate);
		javaDate -= cal.get(Calendar.DST_OFFSET);
		
		return javaDate;
	}
	
	/**
	 * Convert a SAS Time (number of seconds since 01Jan1960) to a java date in milliseconds
	 * @param time		The SAS time value
	 * @param tz		if null, the default system TimeZone will be used
	 * @return			the java number milliseconds
	 */
	public static long SASTimeToJavaDate(double time, TimeZone tz) {
		if (tz == null) tz = TimeZone.getDefault();

		Calendar cal = Calendar.getInstance(tz);
		// The cast binds before the multiply, so whole seconds are truncated and sub-second parts
		// are lost.
		long date = (long) (time - SECONDSINTHESIXTIES) * 1000L; 
		cal.setTimeInMillis(date);
		long javaDate = date - (tz.getRawOffset() + cal.get(Calendar.DST_OFFSET));

		return javaDate;
	}
	
	/**
	 * return the sas datetime value given a java date value
	 * @param rawValue		java date
	 * @param dataType		java.sql.Types value
	 * @return				SAS datetime value
	 */
	public static double getSASDateTimeValue(Object rawValue, int dataType) {
		// Stays NaN for a non-Date value or for any type code other than DATE, TIME or TIMESTAMP.
		double sasValue = Double.NaN;
		java.util.TimeZone timezone = java.util.TimeZone.getDefault();
		
		if (rawValue instanceof java.util.Date) {
			switch(dataType) {
			case java.sql.Types.DATE:
				if (rawValue instanceof java.sql.Date)
					sasValue = SASDateTimeUtil.javaDateToSASDate(((java.sql.Date) rawValue).getTime(), timezone);
 				else
					sasValue = SASDateTimeUtil.javaDateToSASDate(((java.util.Date) rawValue).getTime(), timezone);
				break;
				
			case java.sql.Types.TIME:
				if (rawValue instanceof java.sql.Time)
					sasValue = SASDateTimeUtil.javaDateToSASTime(((java.sql.Time) rawValue).getTime(), timezone);
				else
					sasValue = SASDateTimeUtil.javaDateToSASTime(((java.util.Date) rawValue).getTime(), timezone);
				break;
				
			case java.sql.Types.TIMESTAMP:
				if (rawValue instanceof java.sql.Timestamp)
					sasValue =  SASDateTimeUtil.javaDateToSASDateTime(((java.sql.Timestamp) rawValue).getTime(), timezone);
				else
					sasValue = SASDateTimeUtil.javaDateToSASDateTime(((java.util.Date) rawValue).getTime(), timezone);
				break;
			}
		}
		
		return sasValue;
	}
	
}
