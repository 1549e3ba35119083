/*
 * Serves rows taken from a PartitionContainer through JDBC-style typed getters that use 1-based
 * column indexes. Each successful call to next pulls one Object[] from the container and wraps it
 * with the schema to form the current row. The getters then read that row and convert Spark values
 * into java.sql types. Several getters record whether the value they read was null, so wasNull can
 * report it. Every getter except getFloat throws IOException when no row is current. The schema is
 * either passed to the constructor or taken lazily from the container the first time getSchema
 * runs.
 */
package com.ralnoro.spark.ep.channels.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.types.StructType;

public class ResultSet {
  /**
   * Set only by next. It stays null until next first returns true, and every getter checks it
   * before reading.
   */
  private GenericRowWithSchema currentRow;
  private final PartitionContainer container;
  private StructType schema;
  /**
   * Only getBigDecimal, getDate, getDouble, getString and getTimestamp update this flag. The other
   * getters leave it unchanged, so wasNull reflects the most recent call to one of those five.
   */
  private boolean lastColumnWasNull;

  /**
   * Creates its own empty container and leaves schema null, so the schema has to come from the
   * container through getSchema.
   */
  public ResultSet () {
    container = new PartitionContainer();
  }
  
  public ResultSet(PartitionContainer container, StructType schema) {
    this.container = container;
    this.schema = schema;
  }
  
  public PartitionContainer getPartitionContainer() {
    return this.container;
  }
  
  /**
   * Returns null for any value that is not a BigDecimal, including null, and sets wasNull to
   * match.
   */
  public BigDecimal getBigDecimal(int columnIndex) throws IOException {
    BigDecimal bd = null;
    if (currentRow != null) {
      Object o = currentRow.get(columnIndex - 1);
      if (o instanceof BigDecimal) {
        bd = currentRow.getDecimal(columnIndex - 1);
      }
      lastColumnWasNull = (bd == null);
      return bd;
    }
    throw new IOException("No current result in ResultSet.");
  }

  public InputStream getBinaryStream(int columnIndex) throws IOException {
    if (currentRow != null) {
      Object o = currentRow.get(columnIndex - 1);
      // The column value is cast to byte[] and wrapped directly, without copying, and
      // lastColumnWasNull is not touched.
      return new ByteArrayInputStream((byte[]) o);
    }
    throw new IOException("No current result in ResultSet.");
  }

  public boolean getBoolean(int columnIndex) throws IOException {
    if (currentRow != null) {
      return currentRow.getBoolean(columnIndex - 1);
    }
    throw new IOException("No current result in ResultSet.");
  }

  public Date getDate(int columnIndex) throws IOException {
    if (currentRow != null) {
      Object o = currentRow.get(columnIndex - 1);
      if (o == null) {
        lastColumnWasNull = true;
        return null;
      } else {
        lastColumnWasNull = false;
        // The value is read as a java.util.Date and rebuilt from its epoch milliseconds, so a
        // java.sql.Timestamp value, which is a Date subclass, converts as well.
        java.util.Date du = (java.util.Date) o;
        Date dt = new Date(du.getTime());
        return dt;
      }
    }
    throw new IOException("No current result in ResultSet.");
  }

  public double getDouble(int columnIndex) throws IOException {
    if (currentRow != null) {
      double colData;
      Object o = currentRow.get(columnIndex - 1);
      // A null column returns 0.0 with wasNull set to true, so callers must check wasNull to tell
      // it apart from a stored zero.
      if (o == null) {
        lastColumnWasNull = true;
        colData = 0.0;
      } else if (o instanceof Integer) {
        colData = currentRow.getInt(columnIndex - 1);
        lastColumnWasNull = false;
      } else if (o instanceof BigDecimal) {
        colData = currentRow.getDecimal(columnIndex - 1).doubleValue();
        lastColumnWasNull = false;
      } else if (o instanceof Float) {
        colData = currentRow.getFloat(columnIndex - 1);
        lastColumnWasNull = false;
      } else if (o instanceof Long) {
        colData = currentRow.getLong(columnIndex - 1);
        lastColumnWasNull = false;
      } else if (o instanceof Byte) {
        colData = currentRow.getByte(columnIndex - 1);
        lastColumnWasNull = false;
      } else if (o instanceof Short) {
        colData = currentRow.getShort(columnIndex - 1);
        lastColumnWasNull = false;
      } else {
        colData = currentRow.getDouble(columnIndex - 1);
        lastColumnWasNull = false;
      }
      return colData;
    }
    throw new IOException("No current result in ResultSet.");
  }

  public float getFloat(int columnIndex) {
    if (currentRow != null) {
      return currentRow.getFloat(columnIndex - 1);
    }
    // Unlike the other getters, this one returns 0.0f instead of throwing when no row is current.
    return 0.0f;
  }

  public int getInt(int columnIndex) throws IOException {
    if (currentRow != null) {
      return currentRow.getInt(columnIndex - 1);
    }
    throw new IOException("No current result in ResultSet.");
  }

  public ResultSetMetadata getMetaData() throws IOException {
    return new ResultSetMetadata(this);
  }

  public StructType getSchema() throws IOException {
    if (schema == null) {
      // schema not set yet; take it from the container
      Object o = container.getRowSchema();
      // The container supplies the schema as an Object. Anything that is not a StructType,
      // including null, raises an IOException with no message and leaves schema null, so the next
      // call tries again.
      if (o instanceof StructType) {
        schema = (StructType) o;
      } else {
        throw new IOException();
      }
    }
    return schema;
  }

  public String getString(int columnIndex) throws IOException {
    if (currentRow != null) {
      String colData;
      Object o = currentRow.get(columnIndex - 1);
      // A Boolean column becomes "true" or "false". Every other value goes through the row's
      // getString, and a null value returns null with wasNull set to true.
      if (o instanceof Boolean) {
        boolean b = currentRow.getBoolean(columnIndex - 1);
        colData = Boolean.toString(b);
      } else {
        colData = currentRow.getString(columnIndex - 1);
      }
      if (colData == null) {
        lastColumnWasNull = true;
      } else {
        lastColumnWasNull = false;
      }
      return colData;
    }
    throw new IOException("No current result in ResultSet.");
  }

  public Timestamp getTimestamp(int columnIndex) throws IOException {
    if (currentRow != null) {
      Object o = currentRow.get(columnIndex - 1);
      if (o == null) {
        lastColumnWasNull = true;
        return null;
      } else {
        lastColumnWasNull = false;
        java.util.Date du = (java.util.Date) o;
        // The Timestamp is built from epoch milliseconds, so any precision finer than a
        // millisecond in the source value is not carried over.
        Timestamp ts = new Timestamp(du.getTime());
        return ts;
      }
    }
    throw new IOException("No current result in ResultSet.");
  }

  public boolean next() throws IOException {
    Object currentResult = null;
    try {
      // An InterruptedException from the container is wrapped in an IOException, so callers handle
      // a single checked exception type.
      currentResult = container.getData();
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
    // A null result ends iteration: next returns false and the previous row stays current. The row
    // is wrapped with the schema field as it currently stands, and only getSchema fills that
    // field.
    if (currentResult != null) {
      currentRow = new GenericRowWithSchema((Object[]) currentResult, schema);
    }
    return (currentResult != null);
  }

  public boolean wasNull() {
    return lastColumnWasNull;
  }
}
