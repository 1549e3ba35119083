/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 */
package com.cloudera.recordservice.mr;

import org.apache.hadoop.conf.Configuration;

/**
 * Request settings carried in the job configuration.
 */
public class RecordServiceConfig {
  /** The SQL request: "select <columns> from <db>.<table>". */
  public static final String QUERY_CONF = "recordservice.query";

  private RecordServiceConfig() {}

  public static void setInputQuery(Configuration conf, String query) {
    conf.set(QUERY_CONF, query);
  }
}
