/*
 * Breaks a date, time or timestamp into calendar fields and keeps the original value beside them.
 * Each constructor loads the value's instant into a calendar, either the caller's or a default
 * one. It then copies the year, month, day, hour, minute, second and millisecond out of that
 * calendar; only the timestamp form also records nanoseconds. Each constructor sets one of the
 * three typed fields, and rawDateTimeValue holds that same object.
 */
package com.ralnoro.hadoop.ep.datatype;

import java.util.Calendar;

public class TimeRepresentation {

  private Date dateValue;
  private Time timeValue;
  private Timestamp timeStampValue;
  private Object rawDateTimeValue;
  
  private int _YEAR;
  private int _MONTH;
  private int _DAY_OF_MONTH;
  private int _HOUR_OF_DAY;
  private int _MINUTES;
  private int _SECONDS;
  private int _MILLISECONDS;
  private int _NANOSECONDS;
  
   
  public TimeRepresentation(Date dateValue, Calendar calendar)
  {
	if (calendar == null) {
      calendar = Calendar.getInstance();
    }
    this.dateValue = dateValue;
    // A calendar supplied by the caller is changed here and keeps this instant after the
    // constructor returns, and its time zone decides which field values are extracted.
    calendar.setTime(this.dateValue);
    setAllValues(calendar,0);
    rawDateTimeValue = this.dateValue;
  }
  
  public TimeRepresentation(Time timeValue, Calendar calendar)
  {
    if (calendar == null) {
      calendar = Calendar.getInstance();
    }
    this.timeValue = timeValue;
    calendar.setTimeInMillis(this.timeValue.getTime());
    setAllValues(calendar,0);
    rawDateTimeValue = this.timeValue;
  }
  
  public TimeRepresentation(Timestamp timeStampValue, Calendar calendar)
  {
    if (calendar == null) {
      calendar = Calendar.getInstance();
    }
    this.timeStampValue = timeStampValue;
    calendar.setTimeInMillis(this.timeStampValue.getTime());
    // getNanos covers the whole fractional second, so .123456789 gives 123 in the millisecond
    // field and 123456789 in the nanosecond field.
    int xNanos = this.timeStampValue.getNanos();
    setAllValues(calendar, xNanos);
    rawDateTimeValue = this.timeStampValue;
  }
  
 private void setAllValues(Calendar calendar, int NanoSeconds)
  {
    _YEAR = calendar.get(calendar.YEAR);
    // Calendar months start at 0, so adding 1 stores March as 3.
    _MONTH = calendar.get(calendar.MONTH) + 1;
    _DAY_OF_MONTH = calendar.get(calendar.DAY_OF_MONTH);
    _HOUR_OF_DAY = calendar.get(calendar.HOUR_OF_DAY);
    _MINUTES = calendar.get(calendar.MINUTE);
    _SECONDS = calendar.get(calendar.SECOND);
    _MILLISECONDS = calendar.get(calendar.MILLISECOND);
    _NANOSECONDS = NanoSeconds;
  }
  
  public int get_YEAR() { return _YEAR; }
  
  public int get_MONTH() { return _MONTH;}
  
  public int get_DAY_OF_MONTH() { return _DAY_OF_MONTH;}
  
  public int get_HOUR_OF_DAY() { return _HOUR_OF_DAY;}

  public int get_MINUTES() { return _MINUTES;}
  
  public int get_SECONDS() { return _SECONDS;}
 
  public int get_MILLISECONDS() { return _MILLISECONDS;}

  public int get_NANOSECONDS() { return _NANOSECONDS;}
 
  public Date getDateValue() { return dateValue;}
  
  public Time getTimeValue() { return timeValue;}
  
  public Timestamp getTimeStampValue() { return timeStampValue;}
  
  public Object getRawDateTimeValue() { return rawDateTimeValue;}
  
}
