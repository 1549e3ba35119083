/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 */
package com.cloudera.recordservice.mr;

/**
 * The schema of a task's records as handed to record values.
 */
public class Schema {
  private final com.cloudera.recordservice.core.Schema schema;

  public Schema(com.cloudera.recordservice.core.Schema schema) {
    this.schema = schema;
  }
}
