/*
 * Column holding a java.sql.Date, readable as a string, a date, a timestamp or a SAS day count.
 * Setters and setNull replace the value and flag the column updated, and every accessor here
 * treats null as NULL.
 */
package com.ralnoro.hadoop.ep.datatype;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

public class DateColumn extends AbstractColumn {


    public DateColumn(Date date) {
        data = date;
    }


    public synchronized String getString() {
        if (data == null) {
            return null;
        }
        // Uses java.sql.Date.toString, which gives the yyyy-mm-dd form.
        return data.toString();
    }


    public synchronized Date getDate() {
        return (Date) data;

    }


    /**
     * Hands the stored object to UtilityFunctions.applyCalendar and returns that same instance,
     * not a copy.
     */
    public synchronized Date getDate(Calendar cal) {
        if (data != null) {
            UtilityFunctions.applyCalendar((Date) data, cal);
        }
        return (Date) data;

    }
    
    public synchronized Timestamp getTimestamp() {
        if (data == null) {
            return null;
        }

        // Builds this package's Timestamp type from the date's epoch milliseconds, so the time of
        // day is whatever the stored Date carries.
        return new com.ralnoro.hadoop.ep.datatype.Timestamp(((Date) data).getTime());

    }


    public synchronized Object getObject() {
        return data;
    }


    public synchronized void setNull() {
        data = null;
        setUpdated(true);
    }

    public synchronized boolean isNull() {
        return (data == null);
    }

    public synchronized void setDate(Date value) {
        data = value;
        setUpdated(true);
    }

    /**
     * Converts to SAS days using the JVM default zone. A NULL column returns NaN (SAS missing), as NumberColumn does.
     */
    public synchronized double getDouble() {
        if (data == null) {
            return Double.NaN;
        }
    	// SASDateTimeUtil shifts the millis by the zone offset and floors the day count plus 3653.
    	// With a UTC default zone, epoch millis 0 gives 3653.
    	return SASDateTimeUtil.javaDateToSASDate(((java.sql.Date) data).getTime(), TimeZone.getDefault());
	}
    

}
