/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 */
package com.cloudera.recordservice.core;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

/**
 * The rows of one task, fetched one at a time from a row source. Each row holds the column values
 * as Java objects in schema order; a null object is a null column.
 */
public class Records {

  /** Where the rows come from: returns the next row's values, or null at the end. */
  public interface RowSource {
    Object[] nextRow() throws IOException, RecordServiceException;
  }

  public static class Record {
    private final Schema schema;
    private final Object[] values;

    Record(Schema schema, Object[] values) {
      this.schema = schema;
      this.values = values;
    }

    public Schema getSchema() {
      return schema;
    }

    public boolean isNull(int i) {
      return values[i] == null;
    }

    public boolean nextBoolean(int i) {
      return (Boolean) values[i];
    }

    public byte nextByte(int i) {
      return ((Number) values[i]).byteValue();
    }

    public short nextShort(int i) {
      return ((Number) values[i]).shortValue();
    }

    public int nextInt(int i) {
      return ((Number) values[i]).intValue();
    }

    public long nextLong(int i) {
      return ((Number) values[i]).longValue();
    }

    public float nextFloat(int i) {
      return ((Number) values[i]).floatValue();
    }

    public double nextDouble(int i) {
      return ((Number) values[i]).doubleValue();
    }

    public ByteArray nextByteArray(int i) {
      byte[] bytes = values[i].toString().getBytes(StandardCharsets.UTF_8);
      return new ByteArray(bytes, 0, bytes.length);
    }

    public Decimal nextDecimal(int i) {
      return new Decimal(new BigDecimal(values[i].toString()));
    }

    public TimestampNanos nextTimestampNanos(int i) {
      Object v = values[i];
      return new TimestampNanos(v instanceof Timestamp ? (Timestamp) v : Timestamp.valueOf(v.toString()));
    }
  }

  private final Schema schema;
  private final RowSource source;
  private Record next;
  private boolean done;

  public Records(Schema schema, RowSource source) {
    this.schema = schema;
    this.source = source;
  }

  public boolean hasNext() throws IOException, RecordServiceException {
    if (next == null && !done) {
      Object[] row = source.nextRow();
      if (row == null) {
        done = true;
      } else {
        next = new Record(schema, row);
      }
    }
    return next != null;
  }

  public Record next() throws IOException {
    try {
      if (!hasNext()) {
        throw new IOException("No more records.");
      }
    } catch (RecordServiceException e) {
      throw new IOException(e.getMessage(), e);
    }
    Record record = next;
    next = null;
    return record;
  }
}
