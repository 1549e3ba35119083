/*
 * Holds a timestamp as a record column and derives other views from it. getTime and getDate build
 * new objects from the epoch millis, so sub-millisecond nanos are dropped and the stored value is
 * left untouched. getTimestamp(Calendar), by contrast, hands the stored object itself to
 * applyCalendar. getDouble converts the value to a SAS datetime number.
 */
package com.ralnoro.hadoop.ep.datatype;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.record.RecordContainerException;

import java.util.Calendar;
import java.util.TimeZone;

public class TimestampColumn extends AbstractColumn {

  public TimestampColumn(Timestamp value) {
    super.data = value;
  }

  public synchronized String getString()
  {
    if (data == null) return null;
    else return ((Timestamp)data).toString();
  }

  public synchronized Timestamp getTimestamp()
  { return (Timestamp)data; }

  public synchronized Time getTime()
  {
    Time time = null;
    if (data != null)
    {
      long timeMilliseconds = ((Timestamp)data).getTime();
      // Only the millis are copied, so the result keeps the full instant, date part included, not
      // just the time of day.
      time = new Time(timeMilliseconds);
    }
    return time;
  }
  public Time getTime(Calendar calendar) throws RecordContainerException  {
    Time time = null;
    if (data != null)
    {
      long timeMilliseconds = ((Timestamp)data).getTime();
      time = new Time(timeMilliseconds);
      // The calendar is applied to the new copy, so the stored timestamp is not affected.
      UtilityFunctions.applyCalendar(time, calendar);
    }
    
    return time;
  }


  public synchronized Date getDate()
  {
    Date date = null;
    if (data != null)
    {
      long timeMilliseconds = ((Timestamp)data).getTime();
      date = new Date(timeMilliseconds);
    }
    return date;
  }

  public synchronized Date getDate(Calendar calendar) throws RecordContainerException {
    Date date = null;
    if (data != null)
    {
      long timeMilliseconds = ((Timestamp)data).getTime();
      date = new Date(timeMilliseconds);
      UtilityFunctions.applyCalendar(date, calendar);
    }
    return date;
  }

  public synchronized Timestamp getTimestamp(Calendar calendar)
  {
    // Unlike getTime(Calendar) and getDate(Calendar), this passes the stored object itself, so any
    // change applyCalendar makes persists in the column.
    if (data != null) UtilityFunctions.applyCalendar((Timestamp)data, calendar);
    return (Timestamp)data;
  }

  public synchronized Object getObject() { return data; }

  public synchronized boolean isNull() { return (data == null); }

  public synchronized void setNull()
  {
    data = null;
    setUpdated(true);
  }

  public synchronized void setTimestamp(Timestamp value)
  {
    data = value;
    setUpdated(true);
  }

  public synchronized double getDouble()
  { 	
    // Uses the default time zone and drops sub-millisecond nanos; a NULL column returns NaN (SAS
    // missing).
    if (data == null) return Double.NaN;
    return SASDateTimeUtil.javaDateToSASDateTime(((java.sql.Timestamp) data).getTime(), TimeZone.getDefault());
  }
}
