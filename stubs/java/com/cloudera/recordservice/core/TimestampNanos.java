/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 */
package com.cloudera.recordservice.core;

import java.sql.Timestamp;

/**
 * A timestamp column value with nanosecond precision.
 */
public class TimestampNanos {
  private final Timestamp timestamp;

  TimestampNanos(Timestamp timestamp) {
    this.timestamp = timestamp;
  }

  /** The nanoseconds within the second. */
  public int getNanos() {
    return timestamp.getNanos();
  }

  public Timestamp toTimeStamp() {
    return timestamp;
  }
}
