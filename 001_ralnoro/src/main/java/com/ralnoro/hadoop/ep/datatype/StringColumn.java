/*
 * Wraps a text value as a record column and converts it on demand to numbers, booleans and date or
 * time values. Each getter reads the shared data field under the object's lock and trims the text
 * before parsing. A parse failure becomes a RecordContainerException carrying the key
 * NumberFormatError.txt. The setters replace the value and flag the column as updated through
 * setUpdated, so a changed column can be told apart from one that was only read.
 */
package com.ralnoro.hadoop.ep.datatype;

import com.ralnoro.hadoop.ep.record.RecordContainerException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class StringColumn extends AbstractColumn {

  /**
   * Matched against the text after trimming and upper-casing, so "true", " y " and "1" all read as
   * true, while "YES", "0" or a null value read as false.
   */
  private static final String[] BOOLEAN_TRUE_CONSTANTS = { "T", "Y", "1",
      "TRUE" };

  public StringColumn(String value) {
    super.data = value;
  }

  public synchronized String getString() throws RecordContainerException {
    return (String) data;
  }

  public synchronized String getString(String charSet)
      throws RecordContainerException {
    if (data != null)
      try {
        // Encodes the text with the platform default charset and decodes those bytes as charSet.
        // An unsupported charset name is swallowed here, and the stored string comes back
        // unchanged, as it does for null.
        return new String(((String) data).getBytes(), charSet);
      } catch (UnsupportedEncodingException e) {
      }
    return (String) data;
  }

  public synchronized byte getByte() throws RecordContainerException {
    byte rval = 0;

    // Null or blank text yields 0 rather than an error; otherwise the trimmed text must parse, so
    // " 42 " gives 42, while "300" exceeds the byte range and raises the exception.
    if ((data != null) && (((String) data).trim().length() > 0))
      try {
        rval = Byte.parseByte(((String) data).trim());
      } catch (NumberFormatException nfe) {
        throw new RecordContainerException("NumberFormatError.txt");
    }
    return rval;
  }

  public synchronized short getShort() throws RecordContainerException {
    short rval = 0;
    if ((data != null) && (((String) data).trim().length() > 0))
      try {
        rval = Short.parseShort(((String) data).trim());
      } catch (NumberFormatException nfe) {
        throw new RecordContainerException("NumberFormatError.txt");
    }
    return rval;
  }

  public synchronized int getInt() throws RecordContainerException {
    int rval = 0;
    // Same rule as getByte: blank text means 0, so a missing value looks like a real zero here,
    // and isNull only detects null, not blank.
    if ((data != null) && (((String) data).trim().length() > 0))
      try {
        rval = Integer.parseInt(((String) data).trim());
      } catch (NumberFormatException nfe) {
        throw new RecordContainerException("NumberFormatError.txt");
    }
    return rval;
  }

  public synchronized long getLong() throws RecordContainerException {
    long rval = 0L;

    if ((data != null) && (((String) data).trim().length() > 0))
      try {
        rval = Long.parseLong(((String) data).trim());
      } catch (NumberFormatException nfe) {
        throw new RecordContainerException("NumberFormatError.txt");
    }
    return rval;
  }

  public synchronized float getFloat() throws RecordContainerException {
    float rval = 0f;

    if ((data != null) && (((String) data).trim().length() > 0))
      try {
        // Float.parseFloat also accepts forms such as "1e3" or "NaN", so these come back as
        // numbers rather than errors.
        rval = Float.parseFloat(((String) data).trim());
      } catch (NumberFormatException nfe) {
        throw new RecordContainerException("NumberFormatError.txt");
    }

    return rval;
  }

  public synchronized double getDouble() throws RecordContainerException {
    double rval = 0;

    if ((data != null) && (((String) data).trim().length() > 0))
      try {
        rval = Double.parseDouble(((String) data).trim());
      } catch (NumberFormatException nfe) {
        throw new RecordContainerException("NumberFormatError.txt");
    }
    return rval;
  }

  public synchronized BigDecimal getBigDecimal()
      throws RecordContainerException {
    BigDecimal rval = null;

    // Unlike the primitive getters, null or blank text gives null here, which keeps a missing
    // value distinct from zero.
    if ((data != null) && (((String) data).trim().length() > 0))
      try {
        rval = new BigDecimal(((String) data).trim());
      } catch (NumberFormatException nfe) {
        throw new RecordContainerException("NumberFormatError.txt");
    }
    return rval;
  }

  public synchronized boolean getBoolean() throws RecordContainerException {
    if (data == null) {
      return false;
    }

    String val = ((String) data).trim().toUpperCase();
    return (val.equals(StringColumn.BOOLEAN_TRUE_CONSTANTS[0])
        || val.equals(StringColumn.BOOLEAN_TRUE_CONSTANTS[1])
        || val.equals(StringColumn.BOOLEAN_TRUE_CONSTANTS[2])
        || val.equals(StringColumn.BOOLEAN_TRUE_CONSTANTS[3]));
  }

  public synchronized Timestamp getTimestamp() throws RecordContainerException {
    if (data == null) {
      return null;
    }

    Timestamp timestamp = null;
    try {
      // Null returns null, but empty or blank text is handed to the parser rather than treated as
      // missing.
      timestamp = Timestamp.valueOf(((String) data).trim());
    } catch (IllegalArgumentException iae) {
      throw new RecordContainerException("NumberFormatError.txt");
    }

    return timestamp;
  }

  public synchronized Time getTime() throws RecordContainerException {
    if (data == null) {
      return null;
    }

    Time time = null;
    try {
      // java.sql.Time.valueOf yields a plain java.sql.Time, so wrap its millis
      time = new Time(java.sql.Time.valueOf(((String) data).trim()).getTime());
    } catch (IllegalArgumentException iae) {
      // java.sql.Time.valueOf expects hh:mm:ss and throws IllegalArgumentException for any other
      // shape, including empty text, which lands here.
      throw new RecordContainerException("NumberFormatError.txt");
    }

    return time;
  }

  public synchronized Date getDate() throws RecordContainerException {
    if (data == null) {
      return null;
    }

    Date date = null;
    try {
      date = Date.valueOf(((String) data).trim());
    } catch (IllegalArgumentException iae) {
      throw new RecordContainerException("NumberFormatError.txt");
    }
    return date;
  }

  public synchronized Object getObject() throws RecordContainerException {
    return data;
  }

  /**
   * Only a null value counts; an empty or blank string is not null.
   */
  public synchronized boolean isNull() {
    return data == null;
  }

  public synchronized void setNull() {
    data = null;
    setUpdated(true);
  }

  public synchronized void setObject(Object value, int scale)
      throws RecordContainerException {
    // The scale has no meaning for text and is ignored; the value goes through the single-argument
    // setObject.
    setObject(value);
  }

  public synchronized void setString(String value) {
    data = value;
    setUpdated(true);
  }
}
