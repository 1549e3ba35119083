/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 */
package com.cloudera.recordservice.mr;

/**
 * A record value of the given schema.
 */
public class RecordServiceRecord {
  protected final Schema schema;

  public RecordServiceRecord(Schema schema) {
    this.schema = schema;
  }
}
