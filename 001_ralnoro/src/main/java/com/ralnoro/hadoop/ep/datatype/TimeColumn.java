/*
 * Holds a time-of-day value as a record column, returning it as text, as the stored Time, or as a
 * SAS time number.
 */
package com.ralnoro.hadoop.ep.datatype;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeColumn extends AbstractColumn {
 
  public TimeColumn(Time value)
  {
    super.data = value;
  }
  
  public synchronized String getString()
  { if (data == null) return null; else return data.toString(); }

  public synchronized Time getTime()
  { return (Time)data; }
  
  public synchronized Time getTime(Calendar cal)
  { if (data != null) UtilityFunctions.applyCalendar((Time)data, cal);
    return (Time)data; 
  }

  public synchronized Object getObject() { return data; }
  
  public synchronized boolean isNull() { return (data == null); }
  
  public synchronized void setNull()
  { data = null;
    setUpdated(true);
  }
  
  public synchronized void setTime(Time value) {
	    data = value;
	    setUpdated(true);
  }

  public synchronized double getDouble()
  { if (data == null) return Double.NaN;
    return SASDateTimeUtil.javaDateToSASTime(((java.sql.Time) data).getTime(), TimeZone.getDefault());
  }
}
